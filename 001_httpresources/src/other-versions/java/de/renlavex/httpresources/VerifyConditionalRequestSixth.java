/*
 * Verifies that the captured request carried If-None-Match and If-Modified-Since with the fixed
 * values below. No times is set, so JMockit requires at least one matching execute call rather
 * than exactly one.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class VerifyConditionalRequestSixth extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyConditionalRequestSixth(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    final HttpUriRequest request;
    test.client.execute(
      request = withCapture(),
      withInstanceOf(HttpContext.class));

    // The non-null check precedes getValue so that an absent header fails as an assertion, not
    // with a NullPointerException.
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
