/*
 * Records a successful exchange: executing any request returns the mocked response, whose status,
 * headers and entity come from TestUtil constants, and the response is then expected to be closed.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class FullResponseExpectations extends Expectations
{
  final HttpResourcesHttpResourceTest test;
  
  
  FullResponseExpectations(final HttpResourcesHttpResourceTest test) throws IOException
  {
    this.test = test;

    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    // Each result assignment applies to the call recorded just before it.
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[] {
        TestUtil.CONTENT_TYPE_HTML,
        TestUtil.DATE,
        TestUtil.LAST_MODIFIED,
        TestUtil.ETAG,
        TestUtil.CACHE_CONTROL_MAX_AGE,
    };
    test.response.getEntity();
    result = TestUtil.BODY;
    // close is recorded as an expectation, so the code under test has to close the response or the
    // test fails.
    test.response.close();
  }
}
