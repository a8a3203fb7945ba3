/*
 * Scripts a 200 answer whose date, validators and body are the modified variants. The mocked
 * execute returns the test's response, and its status, full header list and entity are each
 * scripted. The response close is recorded with the getters.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectModifiedOk extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectModifiedOk(final HttpResourcesHttpResourceTest test)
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
    // The header set matches the cacheable OK recording except for the modified date,
    // last-modified and entity tag.
    result = new Header[] {
      TestUtil.CONTENT_TYPE_HTML,
      TestUtil.DATE_MODIFIED,
      TestUtil.LAST_MODIFIED_MODIFIED,
      TestUtil.ETAG_MODIFIED,
      TestUtil.CACHE_CONTROL_MAX_AGE };

    test.response.getEntity();
    result = TestUtil.BODY_MODIFIED;

    test.response.close();
  }
}
