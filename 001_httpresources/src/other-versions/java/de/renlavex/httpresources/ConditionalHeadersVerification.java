/*
 * Checks, once the test has run, that the mocked client executed exactly one request and that this
 * request carried both conditional headers with the fixed values asserted here.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class ConditionalHeadersVerification extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  ConditionalHeadersVerification(final HttpResourcesHttpResourceTest test) throws IOException
  {
    this.test = test;

    // Filled by withCapture with the one request matched by the execute call below.
    HttpUriRequest request;
    test.client.execute(
        request = withCapture(),
        withInstanceOf(HttpContext.class));
    times = 1;
    // assertNotNull runs first, so a missing header fails as an assertion rather than as a
    // NullPointerException on getValue.
    Assert.assertNotNull(request.getLastHeader("If-None-Match"));
    Assert.assertEquals("F345AB884", request.getLastHeader("If-None-Match").getValue());
    Assert.assertNotNull(request.getLastHeader("If-Modified-Since"));
    Assert.assertEquals("Sat, 29 Oct 1994 19:43:31 GMT", request.getLastHeader("If-Modified-Since").getValue());
  }
}
