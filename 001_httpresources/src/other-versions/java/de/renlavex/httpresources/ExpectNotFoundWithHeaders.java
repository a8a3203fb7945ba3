/*
 * Records one execute call returning the test's mocked response, whose status is the test's
 * not-found line and whose header lookups yield only a date, with no validators, cache directives
 * or expiry; the response must then be closed once.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

class ExpectNotFoundWithHeaders extends Expectations
{
  final HttpResourcesTest test;


  ExpectNotFoundWithHeaders(HttpResourcesTest test) throws IOException
  {
    this.test = test;
    test.client.execute(withInstanceOf(HttpUriRequest.class));
    {
      result = test.response;
      times = 1;
      test.response.getStatusLine();
      {
        result = HttpResourcesTest.not_found;
        times = 1;
        test.response.getLastHeader("Date");
        {
          result = HttpResourcesTest.date;
          times = 1;

        }
        test.response.getLastHeader("Last-Modified");
        {
          result = null;
          times = 1;
        }
        test.response.getLastHeader("ETag");
        {
          result = null;
          times = 1;
        }
        test.response.getHeaders("Cache-Control");
        {
          // An empty array, not null, so code looping over the returned headers finds none.
          result = new Header[] {};
          times = 1;

        }
        test.response.getLastHeader("Expires");
        {
          result = null;
          times = 1;

        }
        test.response.close();
        times = 1;
      }
    }
  }
}
