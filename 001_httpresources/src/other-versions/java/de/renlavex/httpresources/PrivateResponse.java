/*
 * Records JMockit expectations in which any execute call on the test's mocked client yields its
 * mocked response with status OK, HTML content type, Date, Last-Modified, ETag, a valid Expires
 * header and a private Cache-Control header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class PrivateResponse extends Expectations
{
  PrivateResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    // Both Expires and Cache-Control appear here, so the same response carries two kinds of expiry
    // information.
    result = new Header[]{
      TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG, TestUtil.EXPIRES_VALID,
      TestUtil.CACHE_CONTROL_PRIVATE};
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
