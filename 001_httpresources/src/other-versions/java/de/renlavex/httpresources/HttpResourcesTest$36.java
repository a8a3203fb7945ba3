/*
 * Verifies with no block body, so any call on the given mocks that was not expected fails.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class HttpResourcesTest$36 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$36(HttpResourcesTest test, Object... mocks)
  {
    super(mocks);
    this.test = test;
  }
}
