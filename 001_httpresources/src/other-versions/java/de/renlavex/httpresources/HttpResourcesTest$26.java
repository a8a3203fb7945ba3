/*
 * Checks that the request sent to the mocked client had no If-None-Match or If-Modified-Since
 * header, so nothing made it conditional.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$26 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$26(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // Capturing the execute argument gives the request as it was sent, so the two header
    // assertions can run on it.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
