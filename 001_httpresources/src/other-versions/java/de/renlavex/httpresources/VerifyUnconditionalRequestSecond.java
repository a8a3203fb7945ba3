/*
 * Confirms that a single execute call reached the mocked client with the URI convert produces for
 * the test path. The captured request must carry no If-None-Match or If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyUnconditionalRequestSecond extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyUnconditionalRequestSecond(final HttpResourcesHttpResourceTest test)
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
    // Both conditional headers must be absent, so the server is asked for a full response.
    Assert.assertNull(request.getLastHeader("If-None-Match"));
    Assert.assertNull(request.getLastHeader("If-Modified-Since"));
  }
}
