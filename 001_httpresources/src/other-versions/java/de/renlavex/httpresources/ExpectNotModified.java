/*
 * Scripts a 304 answer to a conditional request. Execute returns the mocked response with a
 * not-modified status plus date, last-modified, entity-tag and max-age headers. No entity is
 * recorded, because a 304 carries no body.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectNotModified extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectNotModified(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    result = test.response;

    test.response.getStatusLine();
    result = TestUtil.NOT_MODIFIED;

    test.response.getAllHeaders();
    result = new Header[] {
      TestUtil.DATE,
      TestUtil.LAST_MODIFIED,
      TestUtil.ETAG,
      TestUtil.CACHE_CONTROL_MAX_AGE };

    test.response.close();
  }
}
