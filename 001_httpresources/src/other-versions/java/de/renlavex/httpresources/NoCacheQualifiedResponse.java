/*
 * Records JMockit expectations that make any execute call on the test's mocked client return its
 * mocked response with status OK, HTML content type, Date, Last-Modified, ETag and the qualified
 * no-cache Cache-Control header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class NoCacheQualifiedResponse extends Expectations
{
  NoCacheQualifiedResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG,
      TestUtil.CACHE_CONTROL_NO_CACHE_QUALIFIED};
    // The body is TestUtil.BODY, and closing the response is expected after it.
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
