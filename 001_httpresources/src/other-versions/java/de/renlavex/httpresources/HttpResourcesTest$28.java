/*
 * Records the calls for an OK reply with Content-Type, Date, Last-Modified and ETag present, no
 * Content-Encoding, and one Cache-Control header taken from test.cache_control_no_cache_qualified.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$28 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$28(HttpResourcesTest test)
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
    test.response.getLastHeader(HttpHeaders.DATE);
    result = test.date;
    times = 1;
    test.response.getLastHeader(HttpHeaders.LAST_MODIFIED);
    result = test.last_modified;
    times = 1;
    test.response.getLastHeader(HttpHeaders.ETAG);
    result = test.etag;
    times = 1;
    // The array holds the qualified no-cache header instead of the plain one; the rest of the
    // recording, including the single entity read and single close, stays the same.
    test.response.getHeaders("Cache-Control");
    result = new Header[]{test.cache_control_no_cache_qualified};
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    test.response.close();
    times = 1;
  }
}
