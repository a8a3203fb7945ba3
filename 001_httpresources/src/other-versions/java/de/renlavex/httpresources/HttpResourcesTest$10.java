/*
 * Records the JMockit expectations for one fetch through the mocked client and response: the reply
 * is OK, carries no headers at all, and has a null entity.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$10 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$10(HttpResourcesTest test)
  throws IOException
  {
    this.test = test;

    test.client.execute(withInstanceOf(HttpUriRequest.class));
    result = test.response;
    times = 1;
    test.response.getStatusLine();
    result = test.ok;
    times = 1;
    // Any header name matches here, so every header lookup yields null.
    test.response.getLastHeader(anyString);
    result = null;
    minTimes = 1;
    test.response.getHeaders("Cache-Control");
    result = new Header[]{};
    times = 1;
    test.response.getEntity();
    result = null;
    times = 1;
    test.response.close();
    times = 1;
  }
}
