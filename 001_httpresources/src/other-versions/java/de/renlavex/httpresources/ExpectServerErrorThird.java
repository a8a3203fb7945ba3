/*
 * Scripts a server-error answer. Execute on the mocked client returns the test's response with a
 * server-error status line. The response close is recorded, but no headers or entity are.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectServerErrorThird extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectServerErrorThird(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;

    test.response.getStatusLine();
    result = TestUtil.SERVER_ERROR;

    test.response.close();
  }
}
