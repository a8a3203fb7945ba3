/*
 * Confirms the captured request to the mocked client had neither an If-None-Match nor an
 * If-Modified-Since header, so the fetch was unconditional.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$17 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$17(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // withCapture records the request given to execute, so the assertions below inspect what was
    // really sent.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
