/*
 * An empty verification block: every call on the given mocks must already be expected.
 */
package de.renlavex.httpresources;

import mockit.FullVerifications;

class HttpResourcesTest$21 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$21(HttpResourcesTest test, Object... mocks)
  {
    super(mocks);
    this.test = test;
  }
}
