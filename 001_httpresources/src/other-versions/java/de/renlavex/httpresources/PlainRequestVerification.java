/*
 * Verifies that the mocked client executed exactly one request, aimed at the URI convert makes of
 * http:/foo/bar and carrying neither conditional header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class PlainRequestVerification extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  PlainRequestVerification(final HttpResourcesHttpResourceTest test) throws IOException
  {
    this.test = test;

    HttpUriRequest request;
    test.client.execute(
        request = withCapture(),
        withInstanceOf(HttpContext.class));
    times = 1;
    // The expected URI is computed with convert, so the check follows its normalisation instead of
    // a literal.
    Assert.assertEquals(HttpResources.convert("http:/foo/bar"), request.getURI());
    Assert.assertNull(request.getLastHeader("If-None-Match"));
    Assert.assertNull(request.getLastHeader("If-Modified-Since"));
  }
}
