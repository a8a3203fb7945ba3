/*
 * Records the calls for an OK reply with Content-Type, Last-Modified, ETag and a max-age
 * Cache-Control header, but with no Date and no Content-Encoding header.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$22 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$22(HttpResourcesTest test)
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
    test.response.getLastHeader(HttpHeaders.CONTENT_ENCODING);
    result = null;
    times = 1;
    // Date returns null here while every other header keeps its value, yet the lookup is still
    // expected exactly once, so the code must ask for Date even when the reply lacks it.
    test.response.getLastHeader(HttpHeaders.DATE);
    result = null;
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
    test.response.close();
    times = 1;
  }
}
