/*
 * Records JMockit expectations that make any execute call on the test's mocked client return its
 * mocked response, reporting status OK and an empty header array, and that expect the response to
 * be closed.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

// Response without any headers and without a body
class EmptyHeadersResponse extends Expectations
{
  EmptyHeadersResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.OK;
    test.response.getAllHeaders();
    result = new Header[]{};
    test.response.getEntity();
    // The entity is recorded as null rather than an empty entity, so this response carries no body
    // object.
    result = null;
    test.response.close();
  }
}
