/*
 * Scripts a 404 answer with no header list recorded. Only execute, the status line and close are
 * scripted on the test's mocked client and response.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectNotFoundSecond extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectNotFoundSecond(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;

    test.response.getStatusLine();
    result = TestUtil.NOT_FOUND;

    test.response.close();
  }
}
