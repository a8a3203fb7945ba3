/*
 * Full verification with nothing verified, so any invocation it covers fails the test.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class VerifyNoCalls2 extends FullVerifications
{
  final HttpResourcesTest test;


  VerifyNoCalls2(HttpResourcesTest test, Object... excluded)
  {
    super(excluded);
    this.test = test;
  }
}
