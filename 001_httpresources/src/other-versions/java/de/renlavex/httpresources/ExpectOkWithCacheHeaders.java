/*
 * Scripts a cacheable 200 answer. The mocked execute returns the test's response with an OK
 * status, content-type, date, last-modified, entity-tag and max-age headers, and a body entity.
 * Close is recorded along with these getters.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectOkWithCacheHeaders extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectOkWithCacheHeaders(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;

    test.response.getStatusLine();
    result = TestUtil.OK;

    test.response.getAllHeaders();
    result = new Header[] {
      TestUtil.CONTENT_TYPE_HTML,
      TestUtil.DATE,
      TestUtil.LAST_MODIFIED,
      TestUtil.ETAG,
      TestUtil.CACHE_CONTROL_MAX_AGE };

    test.response.getEntity();
    result = TestUtil.BODY;

    test.response.close();
  }
}
