/*
 * Records JMockit expectations so that any request sent through the test's mocked client returns
 * its mocked response, with status OK, HTML content type, Date, Last-Modified, ETag and a max-age
 * Cache-Control header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class MaxAgeResponse extends Expectations
{
  MaxAgeResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    // withInstanceOf matches any HttpUriRequest and any HttpContext, so the expectation holds
    // whatever URI is requested.
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{TestUtil.CONTENT_TYPE_HTML, TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG,
        TestUtil.CACHE_CONTROL_MAX_AGE};
    test.response.getEntity();
    result = TestUtil.BODY;
    test.response.close();
  }
}
