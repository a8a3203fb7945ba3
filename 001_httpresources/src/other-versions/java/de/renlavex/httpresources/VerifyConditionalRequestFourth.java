/*
 * Verifies that exactly one execute call reached the mocked client and that the captured request
 * carried both conditional headers with the literal entity tag and date asserted below. The URI is
 * left unchecked.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyConditionalRequestFourth extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyConditionalRequestFourth(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    final HttpUriRequest request;
    test.client.execute(
      request = withCapture(),
      withInstanceOf(HttpContext.class));
    times = 1;

    // Asserting non-null before reading the value turns a missing header into a clear assertion
    // failure rather than a NullPointerException.
    Assert.assertNotNull(request.getLastHeader("If-None-Match"));
    Assert.assertEquals(
      "F345AB884",
      request.getLastHeader("If-None-Match").getValue());
    Assert.assertNotNull(request.getLastHeader("If-Modified-Since"));
    Assert.assertEquals(
      "Sat, 29 Oct 1994 19:43:31 GMT",
      request.getLastHeader("If-Modified-Since").getValue());
  }
}
