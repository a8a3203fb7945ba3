/*
 * Verifies that the mocked client ran one request to the converted test URI without conditional
 * headers. Neither If-None-Match nor If-Modified-Since may appear on the captured request.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyUnconditionalRequestThird extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyUnconditionalRequestThird(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    final HttpUriRequest request;
    test.client.execute(
      request = withCapture(),
      withInstanceOf(HttpContext.class));
    times = 1;

    Assert.assertEquals(
      HttpResources.convert("http:/foo/bar"),
      request.getURI());
    // Requiring both headers to be null marks the request as an unconditional full fetch.
    Assert.assertNull(request.getLastHeader("If-None-Match"));
    Assert.assertNull(request.getLastHeader("If-Modified-Since"));
  }
}
