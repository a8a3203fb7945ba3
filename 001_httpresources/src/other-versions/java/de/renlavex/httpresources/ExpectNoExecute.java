/*
 * Records that the test's client must never execute any request; JMockit fails the test if execute
 * is called at all.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.Expectations;

import org.apache.http.client.methods.HttpUriRequest;

class ExpectNoExecute extends Expectations
{
  final HttpResourcesTest test;


  ExpectNoExecute(HttpResourcesTest test) throws IOException
  {
    this.test = test;
    test.client.execute(withInstanceOf(HttpUriRequest.class));
    times = 0;
  }
}
