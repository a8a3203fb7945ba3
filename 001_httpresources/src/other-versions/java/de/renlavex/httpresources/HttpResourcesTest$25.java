/*
 * Records the calls for an OK reply whose Content-Type, Date, Last-Modified and ETag headers are
 * present while Content-Encoding is absent, and whose single Cache-Control header is the no-cache
 * one.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$25 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$25(HttpResourcesTest test)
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
    // Only this Cache-Control value sets the recording apart from the max-age ones, with
    // test.cache_control_no_cache in place of test.cache_control_max_age; every other lookup and
    // count matches.
    test.response.getHeaders("Cache-Control");
    result = new Header[]{test.cache_control_no_cache};
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    test.response.close();
    times = 1;
  }
}
