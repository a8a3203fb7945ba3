/*
 * Checks after the test has run that the mocked client executed exactly one request. The request
 * must go to the URI that convert yields for the test path and carry If-None-Match and
 * If-Modified-Since validators with fixed values.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyConditionalRequest extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyConditionalRequest(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    final HttpUriRequest request;
    // withCapture binds the request actually passed to execute, so its URI and headers can be
    // asserted below.
    test.client.execute(
      request = withCapture(),
      withInstanceOf(HttpContext.class));
    times = 1;

    Assert.assertEquals(
      HttpResources.convert("http:/foo/bar"),
      request.getURI());
    // Checking presence first makes a missing header fail as an assertion rather than as a
    // NullPointerException from getValue.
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
