/*
 * Scripts a server-error answer. Execute on the test's mocked client returns the mocked response,
 * whose status line reports a server error. No headers or entity are recorded, only the status and
 * close.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectServerError extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectServerError(final HttpResourcesHttpResourceTest test)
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
