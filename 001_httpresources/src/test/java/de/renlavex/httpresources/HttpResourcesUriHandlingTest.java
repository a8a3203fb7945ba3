/*
 * Unit tests for two static HttpResources helpers: convert, which normalises a URI string, and
 * resolve, which resolves a reference against a base and throws IOException for references it
 * rejects. Valid resolutions are compared exactly with an expected URI, while rejected ones only
 * need to throw. Each one-argument resolve check also passes the same path to convert, so a path
 * that convert cannot handle fails the test too.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Assert;
import org.junit.Test;

public class HttpResourcesUriHandlingTest
{
  String base = "http://a/b/c/d;p?q";

  @Test
  public void testConvertValid() throws Exception
  {
    // Relative references stay relative; only dot segments are removed, e.g. ./g becomes g, and .
    // or ./ become the empty string.
    checkConvert("g", "g");
    checkConvert("g", "./g");
    checkConvert("g/", "g/");
    checkConvert("/g", "/g");
    // A bare authority gains a root slash: //g becomes //g/, and //g?y becomes //g/?y with the
    // slash put before the query.
    checkConvert("//g/", "//g");
    checkConvert("?y", "?y");
    checkConvert("//g/?y", "//g?y");
    checkConvert("//g/h?y", "//g/h?y");
    checkConvert("g?y", "g?y");
    checkConvert("//g/h?y", "//g/h?y");
    checkConvert("#s", "#s");
    checkConvert("g#s", "g#s");
    checkConvert("g?y#s", "g?y#s");
    checkConvert(";x", ";x");
    checkConvert("g;x", "g;x");
    checkConvert("g;x?y#s", "g;x?y#s");
    checkConvert("", ".");
    checkConvert("", "./");
    // Leading .. segments are kept, unlike . segments.
    checkConvert("..", "..");
    checkConvert("../", "../");
    checkConvert("../g", "../g");
    checkConvert("../..", "../..");
    checkConvert("../../", "../../");
    checkConvert("../../g", "../../g");
    checkConvert("http://g/", "http://g");
    checkConvert("http://g/h", "http://g/h");
    checkConvert("https://g/", "https://g");
    checkConvert("https://g/h", "https://g/h");
    checkConvert("//g/", "//G");
    checkConvert("//g/H/i/J", "//G/H/i/J");
    checkConvert("http://g/", "HTtP://G");
    checkConvert("http://g/H", "hTTP://G/H");
    checkConvert("http://g.com/H", "hTTP://G.cOM/H");
    checkConvert("https://g/", "HTTPs://G");
    checkConvert("https://g/H", "HTTPs://G/H");
    checkConvert("https://g.com/H/i/J", "HTTPs://g.COM/H/i/J");

  }


  @Test
  public void testResolveValid() throws IOException
  {
    checkResolveValid("http://a/b/c/g", "g");
    checkResolveValid("http://a/b/c/g", "./g");
    checkResolveValid("http://a/b/c/g/", "g/");
    checkResolveValid("http://a/b/c/g", "/g");
    checkResolveValid("http://a/b/c/g;x?y#s", "/g;x?y#s");
    checkResolveValid("http://a/b/c/?y", "?y");
    checkResolveValid("http://a/b/c/g?y", "g?y");
    checkResolveValid("http://a/b/c/d;p?q#s", "#s");
    checkResolveValid("http://a/b/c/g#s", "g#s");
    checkResolveValid("http://a/b/c/g?y#s", "g?y#s");
    checkResolveValid("http://a/b/c/;x", ";x");
    checkResolveValid("http://a/b/c/g;x", "g;x");
    checkResolveValid("http://a/b/c/g;x?y#s", "g;x?y#s");
    checkResolveValid("http://a/b/c/", ".");
    checkResolveValid("http://a/b/c/", "./");
    checkResolveValid("http://a/b/c/", "..");
    checkResolveValid("http://a/b/c/", "../");
    checkResolveValid("http://a/b/c/g", "../g");
    checkResolveValid("http://a/b/c/", "../..");
    checkResolveValid("http://a/b/c/", "../../");
    checkResolveValid("http://a/b/c/g", "../../g");
    checkResolveValid("http://a/b/c/G", "G");
  }

  @Test
  public void testResolveInvalid() throws IOException
  {
    checkResolveInvalid("http://a/b/c/", "//g");
    checkResolveInvalid("http://a/b/c/?y#s", "//g;x?y#s");
    checkResolveInvalid("http://a/b/c/?y#s", "//g/;x?y#s");
    checkResolveInvalid("http://a/b/c/", "//G");
    checkResolveInvalid("http://a/b/c/", "HTTPS://G");
    checkResolveInvalid("http://a/b/c/H", "HTTPS://G/H");
    checkResolveInvalid("http://a/b/c/", "https://g");
    checkResolveInvalid("http://a/b/c/", "https://g/.");
    checkResolveInvalid("http://a/b/c/", "https://g/./");
    checkResolveInvalid("http://a/b/c/h", "https://g/./h");
    checkResolveInvalid("http://a/b/c/h/", "https://g/./h/.");
    checkResolveInvalid("http://a/b/c/h/", "https://g/./h/./");
    checkResolveInvalid("http://a/b/c/", "https://g/./h/..");
    checkResolveInvalid("http://a/b/c/", "https://g/./h/../");
    checkResolveInvalid("http://a/b/c/h", "https://g/../h");
    checkResolveInvalid("http://a/b/c/h/", "https://g/../h/.");
    checkResolveInvalid("http://a/b/c/h/", "https://g/../h/./");
    checkResolveInvalid("http://a/b/c/", "https://g/../h/..");
    checkResolveInvalid("http://a/b/c/", "https://g/../h/../");
    checkResolveInvalid("http://a/b/c/", "http://h@g");
    checkResolveInvalid("http://a/b/c/", "http://g:1");
    checkResolveInvalid("http://a/b/c/", "http://h@g:1");
    checkResolveInvalid("http://a/b/c/i", "http://h@g:1/i");
    checkResolveInvalid("http://a/b/c/", "//g");
    checkResolveInvalid("http://a/b/c/", "//g/.");
    checkResolveInvalid("http://a/b/c/", "//g/./");
    checkResolveInvalid("http://a/b/c/h", "//g/./h");
    checkResolveInvalid("http://a/b/c/h/", "//g/./h/.");
    checkResolveInvalid("http://a/b/c/h/", "//g/./h/./");
    checkResolveInvalid("http://a/b/c/", "//g/./h/..");
    checkResolveInvalid("http://a/b/c/", "//g/./h/../");
    checkResolveInvalid("http://a/b/c/h", "//g/../h");
    checkResolveInvalid("http://a/b/c/h/", "//g/../h/.");
    checkResolveInvalid("http://a/b/c/h/", "//g/../h/./");
    checkResolveInvalid("http://a/b/c/", "//g/../h/..");
    checkResolveInvalid("http://a/b/c/", "//g/../h/../");
    checkResolveInvalid("http://a/b/c/", "//h@g");
    checkResolveInvalid("http://a/b/c/", "//g:1");
    checkResolveInvalid("http://a/b/c/", "//h@g:1");
    checkResolveInvalid("http://a/b/c/i", "//h@g:1/i");
  }

  @Test
  public void testHostWithoutTrailingSlash() throws IOException
  {
    checkResolveValid("http://localhost:1234/relative/path", "relative/path", "http://localhost:1234");
    checkResolveValid("https://localhost:1234/relative/path", "relative/path", "https://localhost:1234");
    checkResolveValid("//localhost:1234/relative/path", "relative/path", "//localhost:1234");
    checkResolveValid("http://localhost:1234/absolute/path", "/absolute/path", "http://localhost:1234");
    checkResolveValid("https://localhost:1234/absolute/path", "/absolute/path", "https://localhost:1234");
    checkResolveValid("//localhost:1234/absolute/path", "/absolute/path", "//localhost:1234");
  }


  /**
   * Runs convert on the path as well, so a path convert cannot handle fails here by exception even
   * when resolve succeeds.
   */
  private void checkResolveValid(String result, String path) throws IOException
  {
    checkResolveValid(result, path, base);
    HttpResources.convert(path);
  }

  private void checkResolveValid(String result, String path, String base) throws IOException
  {
    // URI.create is used on all three strings, so a malformed literal fails with
    // IllegalArgumentException rather than an assertion.
    Assert.assertEquals(
        URI.create(result),
        HttpResources.resolve(
            URI.create(path),
            URI.create(base)));
  }

  private void checkResolveInvalid(String result, String path) throws IOException
  {
    checkResolveInvalid(result, path, base);
    HttpResources.convert(path);
  }

  private void checkResolveInvalid(String result, String path, String base) throws IOException
  {
    // Passes only when resolve throws IOException; any other exception propagates and fails the
    // test, and a normal return is reported with the resolved URI.
    try
    {
      URI resolved = HttpResources.resolve(
          URI.create(path),
          URI.create(base));
      Assert.fail("Resolved invalid relative path " + path + " against " + base + " as " + resolved);
    }
    catch (IOException ex)
    {}
  }


  private void checkConvert(String result, String url) throws URISyntaxException
  {
    // Compares string forms, so the exact text of the converted URI counts, including an added
    // trailing slash or an empty result.
    Assert.assertEquals(result, HttpResources.convert(url).toString());
  }
}
