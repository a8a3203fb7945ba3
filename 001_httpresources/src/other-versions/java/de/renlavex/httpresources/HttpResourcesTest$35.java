/*
 * Checks that the single request handed to the mocked client had neither an If-None-Match nor an
 * If-Modified-Since header set.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$35 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$35(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // withCapture yields the request given to execute, so both validator headers can be checked as
    // absent.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
