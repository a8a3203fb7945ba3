/*
 * Confirms that the mocked client executed a single request aimed at the URI that convert produces
 * for the test path. The captured request must hold If-None-Match and If-Modified-Since headers
 * whose values equal the literals asserted here.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyConditionalRequestSecond extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyConditionalRequestSecond(final HttpResourcesHttpResourceTest test)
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
    // Presence is asserted before getValue, so a missing header is reported as a failed assertion
    // and not as a NullPointerException.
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
