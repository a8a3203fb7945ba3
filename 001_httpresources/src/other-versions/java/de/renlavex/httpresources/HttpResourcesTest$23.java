/*
 * Asserts the single request to the mocked client went out with no If-None-Match and no
 * If-Modified-Since header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import static org.junit.Assert.assertNull;

class HttpResourcesTest$23 extends FullVerifications
{
  final HttpResourcesTest test;

  HttpResourcesTest$23(HttpResourcesTest test, Object... mocks)
  throws IOException
  {
    super(mocks);
    this.test = test;

    HttpUriRequest request;
    // withCapture hands back the request given to execute, so its headers can be checked below.
    test.client.execute(request = withCapture());
    assertNull(request.getLastHeader(HttpHeaders.IF_NONE_MATCH));
    assertNull(request.getLastHeader(HttpHeaders.IF_MODIFIED_SINCE));
  }
}
