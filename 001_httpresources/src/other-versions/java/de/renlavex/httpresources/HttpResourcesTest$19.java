/*
 * Sets up the mocked client and response for an OK reply with Content-Type, Date, Last-Modified,
 * ETag and one max-age Cache-Control header, while Content-Encoding is absent.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$19 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$19(HttpResourcesTest test)
  throws IOException
  {
    this.test = test;

    test.client.execute(withInstanceOf(HttpUriRequest.class));
    result = test.response;
    times = 1;
    test.response.getStatusLine();
    result = test.ok;
    times = 1;
    test.response.getLastHeader(HttpHeaders.CONTENT_TYPE);
    result = test.content_type;
    times = 1;
    // Each named header is expected exactly once, so reading one twice or skipping it fails the
    // test.
    test.response.getLastHeader(HttpHeaders.CONTENT_ENCODING);
    result = null;
    times = 1;
    test.response.getLastHeader(HttpHeaders.DATE);
    result = test.date;
    times = 1;
    test.response.getLastHeader(HttpHeaders.LAST_MODIFIED);
    result = test.last_modified;
    times = 1;
    test.response.getLastHeader(HttpHeaders.ETAG);
    result = test.etag;
    times = 1;
    test.response.getHeaders("Cache-Control");
    result = new Header[]{test.cache_control_max_age};
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    // Exactly one close is required, so a fetch that leaves the response open fails.
    test.response.close();
    times = 1;
  }
}
