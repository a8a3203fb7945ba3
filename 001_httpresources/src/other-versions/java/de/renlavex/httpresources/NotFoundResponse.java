/*
 * Records JMockit expectations that make any request to the test's mocked client return its mocked
 * response with status TestUtil.NOT_FOUND.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class NotFoundResponse extends Expectations
{
  NotFoundResponse(HttpResourcesHttpResourceTest test) throws IOException
  {
    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    result = test.response;
    test.response.getStatusLine();
    result = TestUtil.NOT_FOUND;
    test.response.getAllHeaders();
    // Only a Date header is returned, and no getEntity call is recorded before close.
    result = new Header[]{TestUtil.DATE};
    test.response.close();
  }
}
