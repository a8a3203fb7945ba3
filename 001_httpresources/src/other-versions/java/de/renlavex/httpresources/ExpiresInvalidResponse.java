/*
 * Records JMockit expectations so that executing any request with any context on the test's mocked
 * client returns its mocked response, which has status OK, an HTML content type, Date,
 * Last-Modified and the invalid Expires header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpiresInvalidResponse extends Expectations
{
  ExpiresInvalidResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    // Each result assignment gives the return value of the call recorded just before it, so every
    // call and its result must stay adjacent.
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED,
        TestUtil.EXPIRES_INVALID};
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
