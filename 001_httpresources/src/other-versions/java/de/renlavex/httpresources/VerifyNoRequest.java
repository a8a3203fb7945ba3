/*
 * Verifies that no execute call with any request and context reached the test's mocked client.
 * Setting times to zero turns the recorded call into a check that it never happened.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class VerifyNoRequest extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyNoRequest(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    times = 0;
  }
}
