/*
 * Uses JMockit to test that resolve passes http and https locations to the injected HttpResources
 * and returns its resource unchanged. A classpath location yields null without any lookup. setUp
 * wraps a new resolver around the injectable mock before each test.
 */
package de.renlavex.httpresources;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ResourceLoader;

public class HttpResourceProtocolResolverTest
{
  @Injectable
  HttpResources resources;

  HttpResourceProtocolResolver resolver;


  @Before
  public void setUp()
  {
    resolver = new HttpResourceProtocolResolver(resources);
  }


  @Test
  public void testHttpResource(
      @Mocked ResourceLoader loader,
      @Mocked HttpResources.HttpResource resource)
  {
    final String location = "http://remote/";

    new Expectations()
    {
      {
        resources.getResource(location);
        result = resource;
      }
    };

    Assert.assertEquals(
        resource,
        resolver.resolve(location, loader));

    new Verifications()
    {
      {
        resources.getResource(location);
        // Exactly one lookup per resolve call is required, so no extra fetch is triggered.
        times = 1;
      }
    };
  }

  @Test
  public void testHttpsResource(
      @Mocked ResourceLoader loader,
      @Mocked HttpResources.HttpResource resource)
  {
    final String location = "https://remote/";

    new Expectations()
    {
      {
        resources.getResource(location);
        result = resource;
      }
    };

    Assert.assertEquals(
        resource,
        resolver.resolve(location, loader));

    new Verifications()
    {
      {
        resources.getResource(location);
        times = 1;
      }
    };
  }

  @Test
  public void testClasspathResource(@Mocked ResourceLoader loader)
  {
    final String location = "classpath:/static/";

    // Returning null for a non-HTTP scheme leaves the location to Spring's default resolution.
    // times = 0 proves that HttpResources was never asked.
    Assert.assertNull(resolver.resolve(location, loader));

    new Verifications()
    {
      {
        resources.getResource(location);
        times = 0;
      }
    };
  }
}
