/*
 * Checks that remote HTTP sources, placed among classpath locations, are consulted in configured
 * order and cache what they return. testGetResource resolves names through the application
 * context. testResourceHandling sends the same kind of requests through MockMvc and the Spring MVC
 * resource handler. testCaching walks one entry through its freshness lifecycle. The real
 * HttpClient is replaced by JMockit mocks, so each Expectations block states exactly which remote
 * calls a step may make and what they return. Every test depends on setUp resetting the shared
 * HttpResources bean's clock and cache first.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.Resource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static de.renlavex.httpresources.HttpResourcesTest.body;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.content_type;
import static de.renlavex.httpresources.HttpResourcesTest.date;
import static de.renlavex.httpresources.HttpResourcesTest.etag;
import static de.renlavex.httpresources.HttpResourcesTest.last_modified;
import static de.renlavex.httpresources.HttpResourcesTest.long_now;
import static de.renlavex.httpresources.HttpResourcesTest.not_found;
import static de.renlavex.httpresources.HttpResourcesTest.not_modified;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static de.renlavex.httpresources.HttpResourcesTest.read;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The loader sources are listed in lookup order: two classpath folders, then the remote base, then
 * a fallback folder. static-locations repeats that list after Spring's usual defaults, so MVC
 * resource handling also reaches the remote and fallback locations.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(
		properties = {
				"renlavex.http-resources.loader.enabled=true",
				"renlavex.http-resources.loader.sources=" +
						"classpath:/static/," +
						"classpath:/public/," +
						"http://remote/," +
						"classpath:/fallback/",
				"spring.resources.static-locations=" +
						"/," +
						"classpath:/META-INF/resources/," +
						"classpath:/resources/," +
						"classpath:/static/," +
						"classpath:/public/," +
						"http://remote/," +
						"classpath:/fallback/"
		})
@AutoConfigureMockMvc
public class HttpResourceLoaderIntegrationTest
{
	private static final Logger LOG = LoggerFactory.getLogger(HttpResourceLoaderIntegrationTest.class);


	// The tests write the clock and cache fields of this bean directly. That works only because
	// both fields are visible from this package.
	@Autowired
	HttpResources resources;
	@Autowired
	WebApplicationContext context;
	MockMvc mvc;


	// The Spring context, and this bean with it, is cached and reused across test methods. A
	// mocked Clock or cached entries left by an earlier test would otherwise change what a later
	// test sees. MockMvc is built on the full web context so requests pass through the real
	// handler chain, and print() logs each exchange.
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


	// @Capturing mocks every CloseableHttpClient implementation, including clients the code under
	// test creates itself. @Mocked HttpGet lets constructor calls be recorded as expectations.
	@Test
	public void testGetResource(
			@Capturing CloseableHttpClient client,
			@Mocked HttpGet                            request,
			@Mocked CloseableHttpResponse              response) throws Exception
	{
		LOG.info("<-- start of test-case");

		// The resources foo and bar exist on the classpath
		new Expectations(){{
			// times = 0 fails the test if resolving a name found in an earlier classpath source
			// reaches the network at all.
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		Resource resource = context.getResource("foo");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("FOO\n", read(resource));

		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		resource = context.getResource("bar");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("BAR\n", read(resource));

		// The resource hello doesn't exist on the classpath,
		// it has to be loaded from remote
		new Expectations(){{
			// Recording the constructor with this exact URI requires the request to be built once,
			// as the remote base plus the resource name. It also ties the execute expectation
			// below to that request.
			HttpGet get = new HttpGet(URI.create("http://remote/hello"));
			times = 1;
			client.execute(get);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = ok;
			// anyString with no count makes every header look absent, however often it is asked
			// for. The stored entry therefore has no validators and no max-age.
			response.getLastHeader(anyString);
			result = null;
			response.getEntity();
			times = 1;
			result = body;
		}};

		resource = context.getResource("hello");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("hello world!", read(resource));

		// The resource foobar is requested from remote,
		// where it is not found, but it still exists
		new Expectations(){{
			HttpGet get = new HttpGet(URI.create("http://remote/foobar"));
			times = 1;
			client.execute(get);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			// Only the status is recorded. Nothing in the expectations supplies an entity for the
			// 404.
			result = not_found;
		}};

		resource = context.getResource("foobar");
		Assert.assertTrue(resource.exists());
		// The content comes from the last source, classpath:/fallback/, which shows a remote 404
		// lets the lookup continue instead of failing.
		Assert.assertEquals("FOOBAR\n", read(resource));
	}


	// Fetches views/hello once, serves it from cache while it is fresh, revalidates it with a 304
	// once stale, and then serves it from cache again. Freshness is decided by the mocked clock.
	@Test
	public void testCaching(
			@Capturing CloseableHttpClient     client,
			@Mocked Clock                                 clock,
			@Mocked CloseableHttpResponse                response) throws Exception
	{
		LOG.info("<-- start of test-case");

		// Swapping in the mock means every time reading comes from clock.millis(), which the
		// blocks below script.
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
			// millis() has no count, so any number of reads return long_now. That instant is when
			// the entry is stored.
			clock.millis();
			result = long_now;
		}};

		// Initial GET request, load from remote resource
		Resource resource = context.getResource("views/hello");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("hello world!", read(resource));

		// Second GET within max-age, load from cache
		new Expectations(){{
			// The clock has not moved, so the entry must still be inside max-age, and times = 0
			// proves no request is made.
			clock.millis();
			result = long_now;
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		resource = context.getResource("views/hello");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("hello world!", read(resource));

		String str_new_date = "Tue, 15 Nov 1994 12:55:51 GMT";
		Header new_date_header = new BasicHeader("Date", str_new_date);
		// Parsed to epoch millis so the clock can be placed relative to the Date header the 304
		// will carry.
		Date new_date = new Date(str_new_date);

		// Third GET after max-age has expired,
		// cache-state validated with If-Modified-Since,
		// answered from resource by "304 Not Modified"
		new Expectations(){{
			clock.millis();
			// 13 ms after the 304's Date. At this instant the test expects the entry stored at
			// long_now to be stale, so exactly one conditional request goes out.
			result = new_date.getTime()+13L;
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = not_modified;
			response.getLastHeader("Date");
			// Date, Last-Modified, ETag and Cache-Control are each read once from the 304.
			// getEntity is not recorded, yet the old cached body is still returned.
			result = new_date_header;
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
		}};

		resource = context.getResource("views/hello");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("hello world!", read(resource));

		// Forth GET after max-age has been renewed, load from cache
		new Expectations(){{
			clock.millis();
			// This is the same instant as the revalidation. Zero requests here shows freshness is
			// now counted from the 304's Date, 13 ms ago, not from the original response.
			result = new_date.getTime()+13L;
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		resource = context.getResource("views/hello");
		Assert.assertTrue(resource.exists());
		Assert.assertEquals("hello world!", read(resource));
	}


	// Repeats the caching scenario end to end through MockMvc, adding a remote 404 in the middle.
	// This exercises the servlet resource handling rather than only context.getResource.
	@Test
	public void testResourceHandling(
			@Capturing CloseableHttpClient client,
			@Mocked Clock               clock,
			@Mocked CloseableHttpResponse              response) throws Exception
	{
		LOG.info("<-- start of test-case");

		resources.clock = clock;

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
			clock.millis();
			result = long_now;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		// The 404 from remote falls through to the fallback location, so the client still receives
		// 200. It carries no caching headers.
		new Expectations(){{
			client.execute((HttpUriRequest) any);
			times = 1;
			result = response;
			response.getStatusLine();
			times = 1;
			result = not_found;
			// None of these lookups carries a count, and all return null or empty. The 404
			// therefore offers no caching metadata however the code reads it.
			response.getLastHeader("Date");
			result = null;
			response.getLastHeader("Last-Modified");
			result = null;
			response.getLastHeader("ETag");
			result = null;
			response.getLastHeader("Expires");
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
		}};

		mvc
				.perform(get(URI.create("http://test/foobar")))
				.andExpect(status().isOk())
				.andExpect(content().string("FOOBAR\n"));

		// hello is still served from cache at long_now after the foobar miss. The 404 lookup
		// therefore did not disturb the earlier entry.
		new Expectations(){{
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

		// GET after max-age has expired,
		// cache-state validated with If-Modified-Since,
		// answered from resource by "304 Not Modified"
		new Expectations(){{
			clock.millis();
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
			result = new Header[] { cache_control_max_age };
			times = 1;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));

		// GET after max-age has been renewed, load from cache
		new Expectations(){{
			clock.millis();
			result = new_date.getTime()+13L;
			client.execute((HttpUriRequest) any);
			times = 0;
		}};

		mvc
				.perform(get(URI.create("http://test/hello")))
				.andExpect(status().isOk())
				.andExpect(content().string("hello world!"));
	}


	// SpringBootTest picks up this nested configuration class, so auto-configuration runs for this
	// test with the properties above.
	@SpringBootApplication
	public static class Application {}
}
