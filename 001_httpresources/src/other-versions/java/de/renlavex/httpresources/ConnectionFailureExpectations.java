/*
 * Records that any execute call on the mocked client with a request and a context throws
 * HttpHostConnectException, simulating a refused connection.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.InetAddress;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.protocol.HttpContext;

class ConnectionFailureExpectations extends Expectations
{
  final HttpResourcesHttpResourceTest test;
  
  
  ConnectionFailureExpectations(final HttpResourcesHttpResourceTest test) throws IOException
  {
    this.test = test;

    test.client.execute(
        withInstanceOf(HttpUriRequest.class),
        withInstanceOf(HttpContext.class));
    // Assigning a Throwable to result makes the recorded call throw it instead of returning it.
    result = new HttpHostConnectException(null, null, (InetAddress)null);
  }
}
