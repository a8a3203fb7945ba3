/*
 * Records that any request passed to the test's client execute call throws a host connect
 * exception instead of returning a response.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;

class ExpectConnectFailure extends Expectations
{
  /**
   * Test whose client mock the expectation is recorded against.
   */
  final HttpResourcesTest test;


  ExpectConnectFailure(HttpResourcesTest test) throws IOException
  {
    this.test = test;
    test.client.execute(withInstanceOf(HttpUriRequest.class));
    result = new HttpHostConnectException(null, null, null);
  }
}
