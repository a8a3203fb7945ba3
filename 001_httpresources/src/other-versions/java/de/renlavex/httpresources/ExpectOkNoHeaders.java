/*
 * Scripts a plain 200 answer with an empty header array, so the response offers no content type,
 * validators or cache directives. It has only a status and a body entity, and close is recorded
 * after the getters.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class ExpectOkNoHeaders extends Expectations
{
  final HttpResourcesHttpResourceTest test;


  ExpectOkNoHeaders(final HttpResourcesHttpResourceTest test)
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
    result = new Header[0];

    test.response.getEntity();
    result = TestUtil.BODY;

    test.response.close();
  }
}
