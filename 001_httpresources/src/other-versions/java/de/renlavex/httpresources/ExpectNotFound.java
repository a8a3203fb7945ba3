/*
 * Scripts a 404 answer. Execute returns the test's mocked response, which reports a not-found
 * status and carries only a date header. No entity is recorded, and the response close is recorded
 * with the other calls.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectNotFound extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectNotFound(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;

    test.response.getStatusLine();
    result = TestUtil.NOT_FOUND;

    test.response.getAllHeaders();
    result = new Header[] { TestUtil.DATE };

    test.response.close();
  }
}
