/*
 * Specifies how HttpResourceResolver orders its lookups across a location list where one HTTP
 * location sits between a local location before it and a local location after it. Each test calls
 * resolveResource or resolveUrlPath and uses mocks to check the order. The chain is asked first
 * with only the locations before the HTTP one. The HTTP copy is consulted next, but only for paths
 * that match no exclusion pattern. The chain is asked last with only the locations after the HTTP
 * one. Fresh mocks from setup are shared by every test, and chain calls that are not stubbed
 * return Mockito's default null.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.servlet.resource.ResourceResolverChain;

import static de.renlavex.httpresources.HttpResources.resolve;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class HttpResourceResolverTest
{
  /**
   * The HTTP location's address; LOCATION_URI is the same value as a URI and is the key under
   * which the mocked HttpResources hands out the remote location.
   */
  static final String LOCATION = "http://foo.bar:666";
  static final URI LOCATION_URI = URI.create(LOCATION);

  /**
   * locationA and locationC are local locations that come before and after the HTTP location;
   * locationB is the HTTP location itself.
   */
  Resource locationA;
  Resource locationB;
  Resource locationC;
  List<Resource> locations;
  HttpResourceResolver resolver;
  HttpResources resources;
  HttpResources.HttpResource location;
  ResourceResolverChain chain;
  HttpServletRequest request;


  @BeforeEach
  public void setup() throws Exception
  {
    // All collaborators are recreated before each test, so stubbing and verification counts never
    // leak between tests.
    chain = mock(ResourceResolverChain.class);
    request = mock(HttpServletRequest.class);
    locationA = mock(Resource.class);
    // The resolver only sees the mocked local resources through their URIs, so each one gets a
    // distinct classpath URI.
    given(locationA.getURI()).willReturn(URI.create("classpath:/static/"));
    // A real UrlResource is used here, so its URI equals LOCATION_URI and the resolver can map it
    // to the stubbed HttpResource.
    locationB = new UrlResource(LOCATION);
    locationC = mock(Resource.class);
    given(locationC.getURI()).willReturn(URI.create("classpath:/fallback/"));
    // The order A, B, C is what lets the tests check the before and after sublists,
    // List.of(locationA) and List.of(locationC).
    locations = List.of(locationA, locationB, locationC);
    location = mock(HttpResources.HttpResource.class);
    resources = mock(HttpResources.class);
    given(resources.getResource(LOCATION_URI)).willReturn(location);
    resolver = new HttpResourceResolver(resources);
    // With this pattern, "foo.txt" counts as excluded and "foo" does not, which splits the tests
    // into excluded and non-excluded cases.
    resolver.setExclusionPatterns(new String[]{"**.txt"});
  }


  /**
   * A hit in the locations before the HTTP one ends the lookup: that result is returned and the
   * HTTP location is never touched.
   */
  @Test
  public void resolveResource_LocalResource() throws IOException
  {
    String path = "foo";

    Resource expected = mock(Resource.class);
    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(expected);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    // The remote resource is stubbed as existing, so the never() check below proves the local
    // result wins and the remote one is not merely skipped for being absent.
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(true);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isEqualTo(expected);
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
    verify(location, never()).createRelative(path);
  }

  /**
   * When the earlier locations give null and the path is not excluded, the existing remote
   * resource itself is returned.
   */
  @Test
  public void resolveResource_HttpResourceExistingAndNotExcluded() throws IOException
  {
    String path = "foo";

    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource expected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(expected);
    given(expected.exists()).willReturn(true);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isEqualTo(expected);
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
  }

  /**
   * For an excluded path, the remote resource is bypassed even though it exists, and the locations
   * after the HTTP one supply the answer.
   */
  @Test
  public void resolveResource_HttpResourceExistingButExcludedAndWithLocalFallback() throws IOException
  {
    String path = "foo.txt";

    Resource expected = mock(Resource.class);
    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    // Stubbing exists() as true shows that the exclusion check comes before any remote lookup.
    given(unexpected.exists()).willReturn(true);

    given(chain.resolveResource(request, path, List.of(locationC))).willReturn(expected);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isEqualTo(expected);
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
    // createRelative is never called, so excluded paths cause no remote request at all.
    verify(location, never()).createRelative(path);
    verify(chain, times(1)).resolveResource(request, path, List.of(locationC));
  }

  /**
   * An excluded path that no local location resolves gives null rather than falling back to the
   * remote copy.
   */
  @Test
  public void resolveResource_HttpResourceExistingButExcludedAndWithoutLocalFallback() throws IOException
  {
    String path = "foo.txt";

    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(true);

    given(chain.resolveResource(request, path, List.of(locationC))).willReturn(null);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isNull();
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
    verify(location, never()).createRelative(path);
    verify(chain, times(1)).resolveResource(request, path, List.of(locationC));
  }

  /**
   * With a missing remote resource and no later local match, all three stages run and the result
   * is null.
   */
  @Test
  public void resolveResource_HttpResourceNotFoundWithoutLocalFallback() throws Exception
  {
    String path = "foo";

    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource expected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(expected);
    // exists() returning false makes the resolver go past the HTTP stage to the locations after
    // it.
    given(expected.exists()).willReturn(false);

    given(chain.resolveResource(request, path, List.of(locationC))).willReturn(null);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isNull();
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
    verify(chain, times(1)).resolveResource(request, path, List.of(locationC));
  }

  /**
   * A missing remote resource falls back to the locations after the HTTP one, whose result is
   * returned.
   */
  @Test
  public void resolveResource_HttpResourceNotFoundWithLocalFallback() throws Exception
  {
    String path = "foo";

    Resource expected = mock(Resource.class);
    given(chain.resolveResource(request, path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(false);

    given(chain.resolveResource(request, path, List.of(locationC))).willReturn(expected);

    Resource actual = resolver.resolveResource(request, path, locations, chain);

    assertThat(actual).isEqualTo(expected);
    // atLeastOnce is used because the test pins down only that the remote lookup and its existence
    // check happen, not how many times.
    verify(location, atLeastOnce()).createRelative(path);
    verify(unexpected, atLeastOnce()).exists();
    verify(chain, times(1)).resolveResource(request, path, List.of(locationA));
    verify(chain, times(1)).resolveResource(request, path, List.of(locationC));
  }


  /**
   * resolveUrlPath follows the same staging as resolveResource: a local match returns the chain's
   * path and skips the HTTP location.
   */
  @Test
  public void resolveUrlPath_LocalResource() throws IOException
  {
    String path = "foo";

    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(path);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(true);
    // The remote URI is stubbed so that, if the resolver wrongly went remote, it would have a URI
    // to turn into a path.
    given(unexpected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    String actual = resolver.resolveUrlPath(path, locations, chain);

    assertThat(actual).isEqualTo(path);
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
    verify(location, never()).createRelative(path);
  }

  /**
   * When the remote resource exists, the expected URL path equals the requested path, "foo", even
   * though the resource's URI is LOCATION_URI with "foo" resolved against it.
   */
  @Test
  public void resolveUrlPath_HttpResourceExistingAndNotExcluded() throws IOException
  {
    String path = "foo";

    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource expected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(expected);
    given(expected.exists()).willReturn(true);
    // The URI the resolver reads is built with HttpResources.resolve, the same helper the
    // production code offers, so the test and the code agree on how path and location combine.
    given(expected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    String actual = resolver.resolveUrlPath(path, locations, chain);

    assertThat(actual).isEqualTo(path);
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
  }

  /**
   * Excluded paths resolve their URL path only through the locations after the HTTP one, and never
   * through the remote copy.
   */
  @Test
  public void resolveUrlPath_HttpResourceExistingButExcludedAndWithLocalFallback() throws IOException
  {
    String path = "foo.txt";

    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(true);
    given(unexpected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    given(chain.resolveUrlPath(path, List.of(locationC))).willReturn(path);

    String actual = resolver.resolveUrlPath(path, locations, chain);

    assertThat(actual).isEqualTo(path);
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
    verify(location, never()).createRelative(path);
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationC));
  }

  /**
   * An excluded path with no later local match gives a null URL path.
   */
  @Test
  public void resolveUrlPath_HttpResourceExistingButExcludedAndWithoutLocalFallback() throws IOException
  {
    String path = "foo.txt";

    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(true);
    given(unexpected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    given(chain.resolveUrlPath(path, List.of(locationC))).willReturn(null);

    String actual = resolver.resolveUrlPath(path, locations, chain);

    // Null signals that no location can serve the path.
    assertThat(actual).isNull();
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
    verify(location, never()).createRelative(path);
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationC));
  }

  /**
   * A missing remote resource with no later local match gives a null URL path after all three
   * stages have been asked.
   */
  @Test
  public void resolveUrlPath_HttpResourceNotFoundWithoutLocalFallback() throws Exception
  {
    String path = "foo";

    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource expected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(expected);
    given(expected.exists()).willReturn(false);
    given(expected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    given(chain.resolveUrlPath(path, List.of(locationC))).willReturn(null);

    String actual = resolver.resolveUrlPath(path, locations, chain);

    assertThat(actual).isNull();
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationC));
  }

  /**
   * A missing remote resource falls back to the path resolved by the locations after the HTTP one.
   */
  @Test
  public void resolveUrlPath_HttpResourceNotFoundWithLocalFallback() throws Exception
  {
    String path = "foo";

    Resource expected = mock(Resource.class);
    given(chain.resolveUrlPath(path, List.of(locationA))).willReturn(null);

    HttpResources.HttpResource unexpected = mock(HttpResources.HttpResource.class);
    given(location.createRelative(path)).willReturn(unexpected);
    given(unexpected.exists()).willReturn(false);
    given(unexpected.getURI()).willReturn(resolve(URI.create(path), LOCATION_URI));

    given(chain.resolveUrlPath(path, List.of(locationC))).willReturn(path);

    String actual = resolver.resolveUrlPath(path, locations, chain);

    assertThat(actual).isEqualTo(path);
    // These checks confirm that the remote stage really ran and found nothing before the fallback
    // was used.
    verify(location, atLeastOnce()).createRelative(path);
    verify(unexpected, atLeastOnce()).exists();
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationA));
    verify(chain, times(1)).resolveUrlPath(path, List.of(locationC));
  }
}
