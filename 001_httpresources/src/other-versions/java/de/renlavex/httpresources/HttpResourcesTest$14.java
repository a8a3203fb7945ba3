/*
 * Asserts that the one request handed to the mocked client was sent without If-None-Match or
 * If-Modified-Since.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$14 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$14(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // The captured argument is the real request object, which lets both validator headers be
    // checked as absent.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
