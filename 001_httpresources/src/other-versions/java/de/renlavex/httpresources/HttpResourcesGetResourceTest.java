/*
 * JMockit tests for HttpResources.getResource that cover a cache hit and a cache miss, each with
 * no filter, a matching filter and a non-matching filter. Each test builds an HttpResources from a
 * mocked CloseableHttpClient (wrapped in an HttpComponentsClientHttpRequestFactory), a mocked
 * Spring Cache and a mocked Clock. It then records optional stubs for the lookup, the clock, the
 * request and a canned response, calls getResource once and checks the outcome in a Verifications
 * block. The cache key is always uri.toString(). On a miss, the fetched resource is stored only
 * when it comes back as a plain HttpResource. On a hit, the cached instance is returned as is and
 * no request is sent.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;

import de.renlavex.httpresources.HttpResources.FilteredHttpResource;
import de.renlavex.httpresources.HttpResources.HttpResource;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MimeType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test uses the same URI and the same canned response, so they differ only in the cache
 * result and in the filter set through setFilters.
 */
public class HttpResourcesGetResourceTest
{
	private static final Logger LOG = LoggerFactory.getLogger(
			HttpResourcesGetResourceTest.class);


	/**
	 * Miss with no filter configured: the fetched resource should be a plain HttpResource, and it
	 * should be put into the cache.
	 */
	@Test
	public void testGetResource_Uncached(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		// The request factory wraps the mocked client, so requests from getResource reach the
		// stubs below.
		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		final URI uri = URI.create("http://foo/bar");

		// Every stub has minTimes = 0, so a path that skips a call does not fail here. The counts
		// that matter are asserted later in Verifications.
		new Expectations()
		{
			{
				// A null result simulates a cache miss for this key.
				cache.get(uri.toString(), HttpResource.class);
				result = null;
				minTimes = 0;

				// Fixing the clock at TestUtil.LONG_NOW makes any time the code reads the same on
				// every run.
				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				// The client answers the request with the mocked response, whose status, headers
				// and entity are stubbed next.
				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				// The header set includes a content type, which the filtered tests compare against
				// their filter.
				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				// Recorded without a result so that close() on the mock does nothing.
				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		// The exact class is compared, so getting a FilteredHttpResource back would fail this
		// assertion.
		assertEquals(HttpResource.class, resource.getClass());
		assertEquals(uri, resource.getURI());

		// Only the uncached lookup, the fetch and the store are checked here. Unlike the other
		// uncached tests, this one does not capture or check the outgoing request.
		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			// The stored value must be the same instance that getResource returned.
			cache.put(uri.toString(), resource);
			times = 1;
			client.execute(withInstanceOf(HttpGet.class), withInstanceOf(HttpContext.class));
			times = 1;
		}};
	}

	/**
	 * Miss with a filter that the response's content type satisfies: the result should stay a
	 * plain HttpResource and be cached.
	 */
	@Test
	public void testGetResource_Uncached_NotFiltered(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		// This filter matches the TestUtil.CONTENT_TYPE_HTML header, so the response passes
		// through the filter unchanged.
		httpResources.setFilters(MimeType.valueOf("text/html;charset=UTF-8"));
		final URI uri = URI.create("http://foo/bar");

		new Expectations()
		{
			{
				cache.get(uri.toString(), HttpResource.class);
				result = null;
				minTimes = 0;

				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		assertEquals(HttpResource.class, resource.getClass());
		assertEquals(uri, resource.getURI());

		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			cache.put(uri.toString(), resource);
			times = 1;
			// The request sent to the client is captured so that its target URI can be checked.
			HttpGet request;
			client.execute(request = withCapture(), withInstanceOf(HttpContext.class));
			times = 1;
			assertEquals(uri, request.getURI());
			// The response must be closed exactly once after it has been read.
			response.close();
			times = 1;
		}};
	}

	/**
	 * Miss with a filter that the response's content type does not satisfy: the result is wrapped
	 * and is not cached.
	 */
	@Test
	public void testGetResource_Uncached_Filtered(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		// Against the HTML content type the response carries, text/css does not match.
		httpResources.setFilters(MimeType.valueOf("text/css"));
		final URI uri = URI.create("http://foo/bar");

		new Expectations()
		{
			{
				cache.get(uri.toString(), HttpResource.class);
				result = null;
				minTimes = 0;

				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		// A non-matching content type produces a FilteredHttpResource instead of a plain
		// HttpResource.
		assertEquals(FilteredHttpResource.class, resource.getClass());
		assertEquals(uri, resource.getURI());

		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			// A filtered resource is never stored, so the next call for this URI will miss the
			// cache again.
			cache.put(uri.toString(), withInstanceOf(HttpResource.class));
			times = 0;
			HttpGet request;
			client.execute(request = withCapture(), withInstanceOf(HttpContext.class));
			times = 1;
			assertEquals(uri, request.getURI());
			// The response is still closed once, even though its resource is not kept.
			response.close();
			times = 1;
		}};
	}

	/**
	 * Hit with no filter: the cached object must be returned and no request sent.
	 */
	@Test
	public void testGetResource_Cached(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		final URI uri = URI.create("http://foo/bar");
		// HttpResource is an inner class, so an instance needs its enclosing HttpResources, which
		// here is the object under test.
		final HttpResource cached = httpResources.new HttpResource(uri);

		new Expectations()
		{
			{
				cache.get(uri.toString(), HttpResource.class);
				// Returning the prepared instance simulates a cache hit.
				result = cached;
				minTimes = 0;

				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				// The request stub is only a fallback; the verification below requires that it is
				// never used.
				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		// Identity, not equality, shows that the cached object was neither copied nor rebuilt.
		assertTrue(resource == cached);

		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			cache.put(uri.toString(), withInstanceOf(HttpResource.class));
			times = 0;
			// Zero calls to the client proves that a hit skips the network.
			client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
			times = 0;
		}};
	}

	/**
	 * Hit with a matching filter: the cached entry is still returned untouched and nothing is
	 * fetched.
	 */
	@Test
	public void testGetResource_Cached_NotFiltered(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		// The filter is configured, but on a hit it is never consulted, as the identity check
		// below shows.
		httpResources.setFilters(MimeType.valueOf("text/html;charset=UTF-8"));
		final URI uri = URI.create("http://foo/bar");
		final HttpResource cached = httpResources.new HttpResource(uri);

		new Expectations()
		{
			{
				cache.get(uri.toString(), HttpResource.class);
				result = cached;
				minTimes = 0;

				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		assertTrue(resource == cached);

		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			cache.put(uri.toString(), withInstanceOf(HttpResource.class));
			times = 0;
			client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
			times = 0;
		}};
	}

	/**
	 * Hit with a non-matching filter: filters are not reapplied to cached entries, so no
	 * FilteredHttpResource appears.
	 */
	@Test
	public void testGetResource_Cached_Filtered(
			@Mocked CloseableHttpClient client,
			@Mocked Cache cache,
			@Mocked Clock clock,
			@Mocked CloseableHttpResponse response)
			throws IOException
	{
		LOG.info("<-- start of test-case");

		HttpResources httpResources = new HttpResources(
				new HttpComponentsClientHttpRequestFactory(client),
				cache,
				clock);
		// With text/css, a fetched response would be filtered, but the cached instance bypasses
		// that path.
		httpResources.setFilters(MimeType.valueOf("text/css"));
		final URI uri = URI.create("http://foo/bar");
		final HttpResource cached = httpResources.new HttpResource(uri);

		new Expectations()
		{
			{
				cache.get(uri.toString(), HttpResource.class);
				result = cached;
				minTimes = 0;

				clock.millis();
				result = TestUtil.LONG_NOW;
				minTimes = 0;

				client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
				result = response;
				minTimes = 0;

				response.getStatusLine();
				result = TestUtil.OK;
				minTimes = 0;

				response.getAllHeaders();
				result = new Header[] {
						TestUtil.CONTENT_TYPE_HTML,
						TestUtil.DATE,
						TestUtil.LAST_MODIFIED,
						TestUtil.ETAG,
						TestUtil.CACHE_CONTROL_MAX_AGE};
				minTimes = 0;

				response.getEntity();
				result = TestUtil.BODY;
				minTimes = 0;

				response.close();
				minTimes = 0;
			}
		};

		HttpResource resource = httpResources.getResource(uri);

		assertNotNull(resource);
		// The same cached instance comes back even though the configured filter would reject a
		// freshly fetched response.
		assertTrue(resource == cached);

		new Verifications() {{
			cache.get(uri.toString(), HttpResource.class);
			times = 1;
			cache.put(uri.toString(), withInstanceOf(HttpResource.class));
			times = 0;
			// The client is not called and the cache is not written, so the hit path has no side
			// effects.
			client.execute(new HttpGet(uri), withInstanceOf(HttpContext.class));
			times = 0;
		}};
	}
}
