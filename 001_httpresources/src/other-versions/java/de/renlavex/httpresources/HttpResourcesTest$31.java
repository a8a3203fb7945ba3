/*
 * Records the calls for an OK reply with Content-Type, Date and Last-Modified, but no ETag, no
 * Content-Encoding and no Cache-Control header, where an Expires header is present and taken from
 * test.expires_valid.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$31 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$31(HttpResourcesTest test)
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
    // ETag returns null, so the reply carries no entity tag.
    test.response.getLastHeader(HttpHeaders.ETAG);
    result = null;
    times = 1;
    test.response.getHeaders("Cache-Control");
    result = new Header[]{};
    times = 1;
    // Expires is read exactly once; the recordings list it by name only where the Cache-Control
    // array is empty.
    test.response.getLastHeader(HttpHeaders.EXPIRES);
    result = test.expires_valid;
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    test.response.close();
    times = 1;
  }
}
