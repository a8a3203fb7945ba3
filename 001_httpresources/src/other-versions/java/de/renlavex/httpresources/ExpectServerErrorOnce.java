/*
 * Scripts a server-error answer in which the mocked response reports a server-error status and is
 * closed. No headers or body are recorded.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectServerErrorOnce extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectServerErrorOnce(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;
    // Fixes execute at exactly one call, so a second request in the same test fails the JMockit
    // check.
    times = 1;

    test.response.getStatusLine();
    result = TestUtil.SERVER_ERROR;

    test.response.close();
  }
}
