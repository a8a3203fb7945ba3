/*
 * Records JMockit expectations so that the test's mocked client answers any request and context
 * with its mocked response: status OK, HTML content type, Date, Last-Modified, ETag and the
 * revalidate Cache-Control header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class RevalidateResponse extends Expectations
{
  RevalidateResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    // Every recorded call runs on the test's mocks, so the test must have set up client and
    // response before this block.
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG,
      TestUtil.CACHE_CONTROL_REVALIDATE};
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
