/*
 * Records JMockit expectations that make the test's mocked client return its mocked response for
 * any request and context, with status OK, HTML content type, Date, Last-Modified and the valid
 * Expires header, and TestUtil.BODY as the entity.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpiresValidResponse extends Expectations
{
  ExpiresValidResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED,
        TestUtil.EXPIRES_VALID};
    test.response.getEntity();
    result = TestUtil.BODY;
    // close returns nothing, so no result follows; recording it makes closing the response part of
    // the expected calls.
    test.response.close();
  }
}
