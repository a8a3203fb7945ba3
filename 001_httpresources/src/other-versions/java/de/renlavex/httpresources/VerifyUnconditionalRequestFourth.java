/*
 * Checks that the mocked client executed exactly one request to the converted test URI. That
 * request must lack both If-None-Match and If-Modified-Since, so it was sent without any
 * conditional validators.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyUnconditionalRequestFourth extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyUnconditionalRequestFourth(final HttpResourcesHttpResourceTest test)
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
    // Null for both headers means the request could not be answered with a 304.
    Assert.assertNull(request.getLastHeader("If-None-Match"));
    Assert.assertNull(request.getLastHeader("If-Modified-Since"));
  }
}
