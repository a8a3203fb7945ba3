/*
 * Full verification with nothing verified, so any invocation it covers fails the test.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class VerifyNoCalls8 extends FullVerifications
{
  final HttpResourcesTest test;


  VerifyNoCalls8(HttpResourcesTest test, Object... excluded)
  {
    super(excluded);
    this.test = test;
  }
}
