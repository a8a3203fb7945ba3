/*
 * Puts one of two caching transformers in front of upperCase, which counts each real
 * transformation, and compares the count with what each chain returns. One shared
 * ConcurrentMapCache backs both transformers. The remote HttpResource comes from an HttpResources
 * whose mocked client answers the first fetch with body and every later fetch with body_modified.
 * The fixed clock decides when the cached response has expired: moving it from now to future
 * forces the next access to fetch again.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.resource.ResourceTransformer;
import org.springframework.web.servlet.resource.TransformedResource;

import static de.renlavex.httpresources.HttpResourcesTest.body;
import static de.renlavex.httpresources.HttpResourcesTest.body_modified;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.date;
import static de.renlavex.httpresources.HttpResourcesTest.date_modified;
import static de.renlavex.httpresources.HttpResourcesTest.future;
import static de.renlavex.httpresources.HttpResourcesTest.now;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

/**
 * Runs {@link HttpAwareCachingResourceTransformer} and {@link HttpCacheManagerResourceTransformer}
 * in a {@link SimpleResourceTransformerChain}, in front of a transformer that upper-cases the
 * content.
 */
public class TransformersTest
{
  Cache cache = new ConcurrentMapCache("transformed");
  MockHttpServletRequest request = new MockHttpServletRequest();
  /**
   * This counter tells a result served from the cache, which leaves it unchanged, apart from a
   * real transformation, which raises it.
   */
  int transformations = 0;
  /**
   * upperCase is the last transformer and never calls the chain, so the chain ends here.
   */
  ResourceTransformer upperCase = (request, resource, chain) ->
  {
    this.transformations++;
    return new TransformedResource(resource, read(resource).toUpperCase().getBytes());
  };
  HttpResources resources;
  HttpResources.HttpResource remote;


  @BeforeEach
  public void setUp() throws Exception
  {
    // The remote resource is fetched with max-age, and changed after it has expired
    CloseableHttpResponse first = MockedOrigin.response(ok, body, date, cache_control_max_age);
    CloseableHttpResponse second = MockedOrigin.response(ok, body_modified, date_modified, cache_control_max_age);
    CloseableHttpClient client = mock(CloseableHttpClient.class);
    // Mockito returns first for the first execute call, then second for that call and every later
    // one.
    given(client.execute(any(HttpUriRequest.class))).willReturn(first, second);
    resources = new HttpResources(client, null);
    // Fixed at now, the clock keeps the first response within its max-age until a test moves it.
    resources.setClock(clock(now));
    remote = resources.getResource("http://remote/hello");
  }

  static Clock clock(Date date)
  {
    return Clock.fixed(date.toInstant(), ZoneId.of("GMT"));
  }

  static String read(Resource resource) throws IOException
  {
    return StreamUtils.copyToString(resource.getInputStream(), StandardCharsets.UTF_8);
  }


  @Test
  public void cachingTransformerServesFromTheCacheUntilAnHttpResourceIsModified() throws Exception
  {
    SimpleResourceTransformerChain chain = new SimpleResourceTransformerChain(
        List.of(new HttpAwareCachingResourceTransformer(cache), upperCase), null);
    Resource local = new ClassPathResource("static/css/static.css");

    assertThat(read(chain.transform(request, local))).isEqualTo("P { COLOR: BLACK; }");
    assertThat(read(chain.transform(request, local))).isEqualTo("P { COLOR: BLACK; }");
    // The second transform of the local resource is served from the cache, so the count stays at
    // 1.
    assertThat(transformations).isEqualTo(1);

    assertThat(read(chain.transform(request, remote))).isEqualTo("HELLO WORLD!");
    assertThat(read(chain.transform(request, remote))).isEqualTo("HELLO WORLD!");
    // While the remote resource has not expired, it is also served from the cache: two remote
    // transforms add only one, giving 2.
    assertThat(transformations).isEqualTo(2);

    // Once the clock is at future, the cached response is stale. The next access fetches
    // body_modified, the cached transformation no longer applies, and upperCase runs a third time.
    resources.setClock(clock(future));
    assertThat(read(chain.transform(request, remote))).isEqualTo("HELLO AGAIN...");
    assertThat(transformations).isEqualTo(3);
  }

  @Test
  public void cacheManagerTransformerOnlyEvictsAModifiedHttpResource() throws Exception
  {
    SimpleResourceTransformerChain chain = new SimpleResourceTransformerChain(
        List.of(new HttpCacheManagerResourceTransformer(cache), upperCase), null);
    Resource cached = new ByteArrayResource("cached".getBytes());

    // The first fetch modifies the resource
    cache.put(remote, cached);
    assertThat(read(chain.transform(request, remote))).isEqualTo("HELLO WORLD!");
    // The modified resource's entry is evicted and not refilled here, yet the content still comes
    // from a fresh transformation.
    assertThat(cache.get(remote)).isNull();

    cache.put(remote, cached);
    assertThat(read(chain.transform(request, remote))).isEqualTo("HELLO WORLD!");
    // An unmodified resource leaves the planted entry in place. Since the count is 2 after two
    // calls, this transformer still passes every request down the chain and does not serve the
    // cached entry.
    assertThat(cache.get(remote, Resource.class)).isSameAs(cached);
    assertThat(transformations).isEqualTo(2);
  }
}
