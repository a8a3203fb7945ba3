/*
 * Fully verifies one client execute call, captures the request it was given, and asserts that the
 * request carries If-None-Match and If-Modified-Since headers with the fixed values the test
 * expects.
 */
package de.renlavex.httpresources;

import java.io.IOException;

import mockit.FullVerifications;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Assert;

class VerifyNotModified5 extends FullVerifications
{
  final HttpResourcesTest test;


  VerifyNotModified5(HttpResourcesTest test, Object... excluded) throws IOException
  {
    super(excluded);
    this.test = test;
    HttpUriRequest request;
    test.client.execute(request = withCapture());
    // Checking for null first makes a missing header fail as an assertion rather than as a
    // NullPointerException from getValue.
    Assert.assertNotNull(request.getLastHeader("If-None-Match"));
    Assert.assertEquals("F345AB884", request.getLastHeader("If-None-Match").getValue());
    Assert.assertNotNull(request.getLastHeader("If-Modified-Since"));
    Assert.assertEquals("Sat, 29 Oct 1994 19:43:31 GMT", request.getLastHeader("If-Modified-Since").getValue());
  }
}
