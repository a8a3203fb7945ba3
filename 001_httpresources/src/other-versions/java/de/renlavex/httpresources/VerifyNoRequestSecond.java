/*
 * Asserts that the test's mocked client never saw an execute call with any request and context. A
 * times of zero makes this a check for absence.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Verifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class VerifyNoRequestSecond extends Verifications
{
  final HttpResourcesHttpResourceTest test;


  VerifyNoRequestSecond(final HttpResourcesHttpResourceTest test)
    throws IOException
  {
    this.test = test;

    test.client.execute(
      withInstanceOf(HttpUriRequest.class),
      withInstanceOf(HttpContext.class));
    times = 0;
  }
}
