/*
 * Records the calls one fetch makes on the mocked client and response for an OK reply with no
 * usable headers and no Cache-Control, where the entity is test.body.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$13 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$13(HttpResourcesTest test)
  throws IOException
  {
    this.test = test;

    test.client.execute(withInstanceOf(HttpUriRequest.class));
    result = test.response;
    times = 1;
    test.response.getStatusLine();
    result = test.ok;
    times = 1;
    // anyString matches every header name, so all these lookups return null.
    test.response.getLastHeader(anyString);
    result = null;
    minTimes = 1;
    test.response.getHeaders("Cache-Control");
    result = new Header[]{};
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    test.response.close();
    times = 1;
  }
}
