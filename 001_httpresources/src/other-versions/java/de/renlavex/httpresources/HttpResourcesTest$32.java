/*
 * Asserts the captured request sent to the mocked client carried no If-None-Match and no
 * If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$32 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$32(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // The captured argument is the actual request, so the checks below see the headers exactly as
    // they were sent.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
