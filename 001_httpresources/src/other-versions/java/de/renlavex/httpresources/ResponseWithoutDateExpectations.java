/*
 * Records a successful exchange whose header array leaves out Date but keeps content type,
 * Last-Modified, ETag and the max-age Cache-Control constant, so the code must handle a response
 * without a Date header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ResponseWithoutDateExpectations extends Expectations
{
  final HttpResourcesHttpResourceTest test;
  
  
  ResponseWithoutDateExpectations(final HttpResourcesHttpResourceTest test) throws IOException
  {
    this.test = test;

    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    // Each result assignment belongs to the call recorded just before it.
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[] {
        TestUtil.CONTENT_TYPE_HTML,
        TestUtil.LAST_MODIFIED,
        TestUtil.ETAG,
        TestUtil.CACHE_CONTROL_MAX_AGE,
    };
    test.response.getEntity();
    result = TestUtil.BODY;
    // close is still a recorded expectation, so the response must be closed even without a Date
    // header.
    test.response.close();
  }
}
