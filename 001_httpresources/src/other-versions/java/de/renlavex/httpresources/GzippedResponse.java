/*
 * Records JMockit expectations in which any execute call on the test's mocked client yields its
 * mocked response with status OK, a Content-Encoding header, Date, Last-Modified, ETag and max-age
 * Cache-Control.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class GzippedResponse extends Expectations
{
  GzippedResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.CONTENT_ENCODING, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG,
        TestUtil.CACHE_CONTROL_MAX_AGE};
    test.response.getEntity();
    // The entity is TestUtil.BODY_GZIPPED, which pairs with the Content-Encoding header listed
    // above.
    result = TestUtil.BODY_GZIPPED;
    test.response.close();
  }
}
