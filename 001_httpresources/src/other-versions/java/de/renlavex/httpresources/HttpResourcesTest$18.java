/*
 * No block body, so unexpected calls on the listed mocks fail verification.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class HttpResourcesTest$18 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$18(HttpResourcesTest test, Object... mocks)
  {
    super(mocks);
    this.test = test;
  }
}
