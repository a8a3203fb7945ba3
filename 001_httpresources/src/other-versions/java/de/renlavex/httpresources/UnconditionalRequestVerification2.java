/*
 * Checks that the test's mocked client received one execute call whose request, captured by
 * JMockit, targets the converted URI and has no If-None-Match or If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;

class UnconditionalRequestVerification2 extends Verifications
{
  UnconditionalRequestVerification2(HttpResourcesHttpResourceTest test) throws IOException
  {
    HttpUriRequest request;
    test.client.execute(
        request = withCapture(),
        withInstanceOf(HttpContext.class));
    // times = 1 demands exactly one matching execute call; zero or two calls fail the check.
    times = 1;
    Assert.assertEquals(HttpResources.convert("http:/foo/bar"), request.getURI());
    Assert.assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    Assert.assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
