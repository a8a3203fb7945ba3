/*
 * Verifies with an empty body, so any call on the given mocks not already expected fails.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class HttpResourcesTest$12 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$12(HttpResourcesTest test, Object... mocks)
  {
    super(mocks);
    this.test = test;
  }
}
