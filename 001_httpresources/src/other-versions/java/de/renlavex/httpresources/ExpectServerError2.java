/*
 * Records one execute call that returns the test's mocked response, which reports the test's
 * server-error status line and must then be closed exactly once.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;

class ExpectServerError2 extends Expectations
{
  final HttpResourcesTest test;


  ExpectServerError2(HttpResourcesTest test) throws IOException
  {
    this.test = test;
    test.client.execute(withInstanceOf(HttpUriRequest.class));
    {
      // Assigned right after execute, so it becomes that call's return value.
      result = test.response;
      times = 1;
      test.response.getStatusLine();
      {
        result = HttpResourcesTest.server_error;
        times = 1;
        test.response.close();
        times = 1;
      }
    }
  }
}
