/*
 * Verifies that one execute call was made to the URI that convert yields for the test path. The
 * captured request must carry neither If-None-Match nor If-Modified-Since, making it a plain fetch
 * without cache validators.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyUnconditionalRequest extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyUnconditionalRequest(final HttpResourcesHttpResourceTest test)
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
    // Absence of both headers shows that no stored validator was attached to this request.
    Assert.assertNull(request.getLastHeader("If-None-Match"));
    Assert.assertNull(request.getLastHeader("If-Modified-Since"));
  }
}
