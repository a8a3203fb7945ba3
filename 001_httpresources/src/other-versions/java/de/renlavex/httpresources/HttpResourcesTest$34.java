/*
 * Records the calls for an OK reply with Content-Type, Date and Last-Modified, no ETag, no
 * Content-Encoding, an empty Cache-Control array and an Expires header taken from
 * test.expires_invalid.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

class HttpResourcesTest$34 extends Expectations
{
  final HttpResourcesTest test;

  HttpResourcesTest$34(HttpResourcesTest test)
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
    result = null;
    times = 1;
    test.response.getHeaders("Cache-Control");
    result = new Header[]{};
    times = 1;
    // Only this Expires value differs from the test.expires_valid recording; the code is still
    // expected to read Expires once, fetch the entity once and close the response once.
    test.response.getLastHeader(HttpHeaders.EXPIRES);
    result = test.expires_invalid;
    times = 1;
    test.response.getEntity();
    result = test.body;
    times = 1;
    test.response.close();
    times = 1;
  }
}
