/*
 * Verifies that the mocked client ran exactly one request carrying an If-None-Match and an
 * If-Modified-Since header with the fixed values below. The target URI is not checked here.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyConditionalRequestFifth extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyConditionalRequestFifth(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    final HttpUriRequest request;
    test.client.execute(
      request = withCapture(),
      withInstanceOf(HttpContext.class));
    times = 1;

    // The null check comes first so that an absent header gives an assertion failure instead of a
    // NullPointerException on getValue.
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
