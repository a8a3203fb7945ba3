/*
 * Records the calls for an OK reply carrying Content-Type, Date, Last-Modified, ETag and a max-age
 * Cache-Control header but no Content-Encoding, each header read exactly once. The entity is
 * test.body and the response must be closed once.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$16 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$16(HttpResourcesTest test)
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
    // Cache-Control is read as an array through getHeaders, unlike the single-valued getLastHeader
    // lookups above; here it holds one max-age header.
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
