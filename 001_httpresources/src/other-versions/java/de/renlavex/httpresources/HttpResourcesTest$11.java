/*
 * Checks that the single request sent to the mocked client carried no If-None-Match or
 * If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$11 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$11(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // withCapture returns the request actually passed to execute, so its headers can be asserted
    // afterwards.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
