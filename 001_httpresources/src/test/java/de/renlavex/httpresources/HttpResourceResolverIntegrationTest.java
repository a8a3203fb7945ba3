/*
 * Checks the resolver variant, where Spring MVC static resource handling uses a single remote HTTP
 * source. Local files are served without touching the network. A remote file is fetched once and
 * then served from cache, revalidated by a 304 when its max-age has passed, and delivered
 * gzip-encoded or plain depending on the request's Accept-Encoding. The CloseableHttpClient and
 * the Clock are JMockit mocks, and each Expectations block limits which remote calls a step may
 * make. setUp resets the shared HttpResources bean's clock and cache before each test.
 */
package de.renlavex.httpresources;

import java.net.URI;
import java.time.Clock;
import java.util.Date;

import mockit.Capturing;
import mockit.Expectations;
import mockit.Mocked;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static de.renlavex.httpresources.HttpResourcesTest.body;
import static de.renlavex.httpresources.HttpResourcesTest.body_gzipped;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.content_encoding;
import static de.renlavex.httpresources.HttpResourcesTest.content_gzipped;
import static de.renlavex.httpresources.HttpResourcesTest.content_type;
import static de.renlavex.httpresources.HttpResourcesTest.date;
import static de.renlavex.httpresources.HttpResourcesTest.etag;
import static de.renlavex.httpresources.HttpResourcesTest.last_modified;
import static de.renlavex.httpresources.HttpResourcesTest.long_now;
import static de.renlavex.httpresources.HttpResourcesTest.not_modified;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@RunWith(SpringRunner.class)
@SpringBootTest({
		"renlavex.http-resources.resolver.enabled=true",
		"renlavex.http-resources.resolver.sources=http://remote/" })
@AutoConfigureMockMvc
public class HttpResourceResolverIntegrationTest
{
	private static final Logger LOG = LoggerFactory.getLogger(HttpResourceResolverIntegrationTest.class);


	// The cache and clock fields of this bean are reset or replaced directly by the tests.
	@Autowired
	HttpResources resources;
	@Autowired
	WebApplicationContext context;
	MockMvc mvc;


	// The cached Spring context keeps this bean across test methods. A mocked clock or cached
	// entries from an earlier test would otherwise leak into the next.
	@Before
	public void setUp()
	{
		// Make shure to get a fresh and independend clock
		// for every test-case
		resources.clock = Clock.systemDefaultZone();

		// Make shure, the cache is empty for every test-case
		resources.cache.clear();

		mvc = MockMvcBuilders
				.webAppContextSetup(context)
				.alwaysDo(print())
				.build();
	}


	@Test
	public void testResourceHandling(
			@Capturing CloseableHttpClient client,
			@Mocked CloseableHttpResponse              response) throws Exception
	{
		LOG.info("<-- start of test-case");

		// times = 0 fails the test if a locally available file makes the client execute any
		// request.
		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/foo")))
				.andExpect(status().isOk())
				.andExpect(content().string("FOO\n"));

		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/bar")))
				.andExpect(status().isOk())
				.andExpect(content().string("BAR\n"));

		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = ok;
			// Every header reads as null, however often the code asks. The response therefore has
			// no validators or caching directives.
			response.getLastHeader(anyString);
			result = null;
			response.getEntity();
			times = 1;
			result = body;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));
	}


	// Same freshness lifecycle as the loader test, driven only through MockMvc.
	@Test
	public void testCaching(
			@Capturing CloseableHttpClient     client,
			@Mocked Clock                                 clock,
			@Mocked CloseableHttpResponse                response) throws Exception
	{
		LOG.info("<-- start of test-case");

		resources.clock = clock;

		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			times = 1;
			response.getLastHeader("Date");
			result = date;
			times = 1;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			times = 1;
			response.getLastHeader("ETag");
			result = etag;
			times = 1;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			times = 1;
			response.getEntity();
			times = 1;
			result = body;
			// Any number of millis() reads return long_now, which marks when the entry is stored.
			clock.millis();
			result = long_now;
		}};

		// Initial GET request
		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		// Second GET within max-age
		new Expectations(){{
			// With the clock unchanged, the entry must still be fresh, so no request may go out.
			clock.millis();
			result = long_now;
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		String str_new_date = "Tue, 15 Nov 1994 12:55:51 GMT";
		Header new_date_header = new BasicHeader("Date", str_new_date);
		Date new_date = new Date(str_new_date);

		// Third GET after max-age has expired,
		// cache-state validated with If-Modified-Since,
		// answered from resource by "304 Not Modified"
		new Expectations(){{
			clock.millis();
			// 13 ms after the Date the 304 will carry. The entry stored at long_now must be stale
			// here, because one request is expected.
			result = new_date.getTime()+13L;
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = not_modified;
			response.getLastHeader("Date");
			result = new_date_header;
			times = 1;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			times = 1;
			response.getLastHeader("ETag");
			result = etag;
			times = 1;
			response.getHeaders("Cache-Control");
			// No getEntity is recorded for the 304, yet the body below is still "hello world!".
			result = new Header[] { cache_control_max_age };
			times = 1;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		// Forth GET after max-age has been renewed, load from cache
		new Expectations(){{
			clock.millis();
			// This is the same instant as the revalidation. Zero requests proves the 304's Date
			// and max-age replaced the entry's old freshness window.
			result = new_date.getTime()+13L;
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));
	}


	// One remote fetch of a gzip-encoded body must then serve gzip and non-gzip requests alike,
	// without another network call.
	@Test
	public void testContentEncoding(
			@Capturing CloseableHttpClient     client,
			@Mocked Clock                                 clock,
			@Mocked CloseableHttpResponse                response) throws Exception
	{
		LOG.info("<-- start of test-case");

		resources.clock = clock;

		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			times = 1;
			// Content-Encoding is read exactly once. The entity recorded below is body_gzipped,
			// not the plain body.
			response.getLastHeader("Content-Encoding");
			result = content_encoding;
			times = 1;
			response.getLastHeader("Date");
			result = date;
			times = 1;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			times = 1;
			response.getLastHeader("ETag");
			result = etag;
			times = 1;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			times = 1;
			response.getEntity();
			times = 1;
			result = body_gzipped;
			clock.millis();
			result = long_now;
		}};

		// Initial GET request with gzip-encoding
		// negotiated and supported
		mvc
				.perform(get(URI.create("http://test/hello"))
						.header("Accept-Encoding", "gzip"))
				.andExpect(status().isOk())
				.andExpect(content().bytes(content_gzipped));

		// Second GET without gzip-encoding
		new Expectations(){{
			// No Accept-Encoding is sent here. The plain "hello world!" must come from the single
			// cached entry, since the client may not be called.
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		// Third GET with gzip-encoding negotiated again
		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		// Asking for gzip again returns the gzipped bytes, still from cache, so alternating
		// encodings never trigger a refetch.
		mvc
				.perform(get(URI.create("http://test/hello"))
						.header("Accept-Encoding", "gzip"))
				.andExpect(status().isOk())
				.andExpect(content().bytes(content_gzipped));
	}


	// SpringBootTest boots from this nested configuration class, so auto-configuration runs with
	// the resolver properties.
	@SpringBootApplication
	public static class Application {}
}
