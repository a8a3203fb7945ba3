/*
 * Checks that Spring's resource chain, with content and fixed version strategies, serves CSS from
 * a static classpath folder, from a remote base reached through the mocked HTTP client, and from a
 * classpath fallback, under both plain and version-suffixed names. One Expectations block records
 * the whole run: each remote file answers once with 200, and any other GET gets a 404 whose body
 * is never read. Responses are compared with files under /transformed, so the test also pins how
 * the CSS content is rewritten. The repeated requests near the end must not add fetches, because
 * each remote GET may run only once.
 */
package de.renlavex.httpresources;

import java.net.URI;
import java.time.Clock;

import mockit.Capturing;
import mockit.Expectations;
import mockit.Mocked;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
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
import org.springframework.test.web.servlet.result.MockMvcResultHandlers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@RunWith(SpringRunner.class)
@SpringBootTest(
	properties =
	{
		"renlavex.http-resources.loader.enabled=true",
		"renlavex.http-resources.loader.sources=http://remote/",
		"spring.resources.static-locations=classpath:/static/,http://remote/,classpath:/fallback/",
		"spring.resources.chain.strategy.content.enabled=true",
		"spring.resources.chain.strategy.content.paths=/**",
		"spring.resources.chain.strategy.fixed.enabled=true",
		"spring.resources.chain.strategy.fixed.paths=/img/**",
		"spring.resources.chain.strategy.fixed.version=v12"
	}
)
@AutoConfigureMockMvc
public class VersionedResourcesIntegrationTest
{
	private final static Logger LOG = LoggerFactory.getLogger(VersionedResourcesIntegrationTest.class);


	@Autowired
	HttpResources resources;

	@Autowired
	WebApplicationContext context;

	MockMvc mvc;


	@Before
	public void setUp()
	{
		// The bean's fields are set directly. Because the context is cached between tests, its
		// clock and cache are reset here; entries left from earlier use would break the times = 1
		// counts below.
		resources.clock = Clock.systemDefaultZone();
		resources.cache.clear();
		mvc = MockMvcBuilders
				.webAppContextSetup(context)
				.alwaysDo(MockMvcResultHandlers.print())
				.build();
	}

	// Each remote file gets its own mocked request and response so their recordings don't clash;
	// the last response answers every other GET.
	@Test
	public void testTransformation(@Capturing CloseableHttpClient client, @Mocked Clock clock,
						@Mocked HttpGet request_remote_css, @Mocked CloseableHttpResponse response_remote_css,
						@Mocked HttpGet request_remote_subcss, @Mocked CloseableHttpResponse response_remote_subcss,
						@Mocked HttpGet request_remote_img, @Mocked CloseableHttpResponse response_remote_img,
						@Mocked CloseableHttpResponse response
	) throws Exception
	{
		LOG.info("<-- start of test-case");

		resources.clock = clock;

		new Expectations()
		{
			{
				// Freezes time at the value HttpResourcesTest supplies, so freshness checks don't
				// follow the wall clock.
				clock.millis();
				result = HttpResourcesTest.long_now;

				// Recording the constructor ties this request to its URI, so the execute call
				// below matches only the GET for remote.css.
				HttpGet request_remote_css = new HttpGet(URI.create("http://remote/css/remote.css"));
				times = 1;
				client.execute(request_remote_css);
				result = response_remote_css;
				times = 1;

				response_remote_css.getStatusLine();
				result = HttpResourcesTest.ok;
				times = 1;

				response_remote_css.getLastHeader("Content-Type");
				result = HttpResourcesTest.content_type;
				times = 1;
				response_remote_css.getLastHeader("Date");
				result = HttpResourcesTest.date;
				times = 1;
				response_remote_css.getLastHeader("Last-Modified");
				result = HttpResourcesTest.last_modified;
				times = 1;
				response_remote_css.getLastHeader("ETag");
				result = HttpResourcesTest.etag;
				times = 1;

				// Request-Cache
				response_remote_css.getHeaders("Cache-Control");
				result = new Header[]{HttpResourcesTest.cache_control_max_age};
				times = 1;

				response_remote_css.getEntity();
				result = HttpResourcesTest.body("/remote/css/remote.css");
				times = 1;


				// Same headers as remote.css; only the path and the body file differ.
				HttpGet request_remote_subcss = new HttpGet(URI.create("http://remote/css/sub/remote.css"));
				times = 1;
				client.execute(request_remote_subcss);
				result = response_remote_subcss;
				times = 1;

				response_remote_subcss.getStatusLine();
				result = HttpResourcesTest.ok;
				times = 1;

				response_remote_subcss.getLastHeader("Content-Type");
				result = HttpResourcesTest.content_type;
				times = 1;
				response_remote_subcss.getLastHeader("Date");
				result = HttpResourcesTest.date;
				times = 1;
				response_remote_subcss.getLastHeader("Last-Modified");
				result = HttpResourcesTest.last_modified;
				times = 1;
				response_remote_subcss.getLastHeader("ETag");
				result = HttpResourcesTest.etag;
				times = 1;

				// Request-Cache
				response_remote_subcss.getHeaders("Cache-Control");
				result = new Header[]{HttpResourcesTest.cache_control_max_age};
				times = 1;

				response_remote_subcss.getEntity();
				result = HttpResourcesTest.body("/remote/css/sub/remote.css");
				times = 1;


				// No request names this image, yet it must be fetched exactly once, so the fetch
				// happens while the CSS requests are served; its body is the shared test entity
				// rather than a file.
				HttpGet request_remote_img = new HttpGet(URI.create("http://remote/img/remote.png"));
				times = 1;
				client.execute(request_remote_img);
				result = response_remote_img;
				times = 1;

				response_remote_img.getStatusLine();
				result = HttpResourcesTest.ok;
				times = 1;

				response_remote_img.getLastHeader("Content-Type");
				result = HttpResourcesTest.content_type;
				times = 1;
				response_remote_img.getLastHeader("Date");
				result = HttpResourcesTest.date;
				times = 1;
				response_remote_img.getLastHeader("Last-Modified");
				result = HttpResourcesTest.last_modified;
				times = 1;
				response_remote_img.getLastHeader("ETag");
				result = HttpResourcesTest.etag;
				times = 1;

				// Request-Cache
				response_remote_img.getHeaders("Cache-Control");
				result = new Header[]{HttpResourcesTest.cache_control_max_age};
				times = 1;

				response_remote_img.getEntity();
				result = HttpResourcesTest.body;
				times = 1;


				// Catch-all for any other GET, such as the fallback names the remote doesn't have:
				// a 404 at least once, and the body is never read.
				client.execute((HttpGet)any);
				result = response;
				response.getStatusLine();
				result = HttpResourcesTest.not_found;
				minTimes = 1;

				response.getEntity();
				times = 0;
			}
		};

		// Static CSS from classpath:/static/, expected in transformed form; the copy in the sub
		// folder shares the same expected file.
		mvc
				.perform(get(URI.create("http://test/css/static.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/sub/static.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/remote.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/sub/remote.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		// The version-suffixed name must resolve to the same remote file, and with times = 1 on
		// its GET this request must not fetch remote.css a second time.
		mvc
				.perform(get(URI.create("http://test/css/remote-7986214b423780c653bbe4866b3c4d4d.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/sub/remote-7986214b423780c653bbe4866b3c4d4d.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		// fallback.css misses on the remote (the catch-all 404) and is found in
		// classpath:/fallback/; its expected output is the same file as static.css's.
		mvc
				.perform(get(URI.create("http://test/css/fallback.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/sub/fallback.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		// Versioned fallback names must resolve too; the suffix differs from the remote one, so
		// static.css and fallback.css share the expected content and suffix.
		mvc
				.perform(get(URI.create("http://test/css/fallback-ee4aec73cd681ad82c4d994ebe42e326.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/sub/fallback-ee4aec73cd681ad82c4d994ebe42e326.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/static-ee4aec73cd681ad82c4d994ebe42e326.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
		// Repeats of earlier requests; the recorded counts make any further remote fetch fail the
		// test.
		mvc
				.perform(get(URI.create("http://test/css/remote.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/remote-7986214b423780c653bbe4866b3c4d4d.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/remote.css"))
				);
		mvc
				.perform(get(URI.create("http://test/css/static-ee4aec73cd681ad82c4d994ebe42e326.css")))
				.andExpect(status().isOk())
				.andExpect(content()
						.string(HttpResourcesTest.read("/transformed/css/static.css"))
				);
	}

	// Empty application class that gives @SpringBootTest its configuration root.
	@SpringBootApplication
	public static class Application
	{
	}
}
