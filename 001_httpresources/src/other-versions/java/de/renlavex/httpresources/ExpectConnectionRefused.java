/*
 * Records a JMockit expectation on the test's mocked client so that any execute call with a
 * request and a context throws a connection-refused exception instead of returning a response.
 * This simulates a host that cannot be reached.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.InetAddress;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.protocol.HttpContext;

class ExpectConnectionRefused extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectConnectionRefused(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    // Assigning an exception to result makes the recorded execute call throw it.
    result = new HttpHostConnectException(
      null,
      null,
      new InetAddress[]{null});
  }
}
