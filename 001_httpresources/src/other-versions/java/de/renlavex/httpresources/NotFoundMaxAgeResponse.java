/*
 * Records JMockit expectations so that any execute call on the test's mocked client returns its
 * mocked response, with status TestUtil.NOT_FOUND and Date, Last-Modified, ETag and max-age
 * Cache-Control headers.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class NotFoundMaxAgeResponse extends Expectations
{
  NotFoundMaxAgeResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.NOT_FOUND;
    test.response.getAllHeaders();
    // No content type appears here and no getEntity call is recorded, unlike the OK responses.
    result = new Header[]{TestUtil.DATE, TestUtil.LAST_MODIFIED, TestUtil.ETAG, TestUtil.CACHE_CONTROL_MAX_AGE};
    test.response.close();
  }
}
