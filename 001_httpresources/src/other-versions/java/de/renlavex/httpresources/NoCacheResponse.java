/*
 * Records JMockit expectations in which the test's mocked client answers any request and context
 * with its mocked response: status OK, HTML content type, Date, Last-Modified, ETag and a plain
 * no-cache Cache-Control header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class NoCacheResponse extends Expectations
{
  NoCacheResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    // The returned response is the test's shared mock, so its later calls are recorded on that
    // same object.
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG,
        TestUtil.CACHE_CONTROL_NO_CACHE};
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
