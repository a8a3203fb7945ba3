/*
 * Checks the one request passed to the mocked client: it must carry no If-None-Match and no
 * If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$20 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$20(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // The request is captured from the execute call itself, so the header checks see exactly what
    // the code sent.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
