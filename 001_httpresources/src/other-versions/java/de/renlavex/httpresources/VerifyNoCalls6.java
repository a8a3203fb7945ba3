/*
 * Full verification with nothing verified, so any invocation it covers fails the test.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class VerifyNoCalls6 extends FullVerifications
{
  final HttpResourcesTest test;


  VerifyNoCalls6(HttpResourcesTest test, Object... excluded)
  {
    super(excluded);
    this.test = test;
  }
}
