/*
 * Drives Thymeleaf views through MockMvc while the HTTP client, request, response and clock are
 * JMockit mocks, so each step can pin how many remote calls happen. The loader sources are a
 * classpath folder, a remote base and a classpath fallback. The single test walks through four
 * cases: a template found locally, one fetched remotely, one the remote answers with 404, and a
 * repeat of the remote one. Their order matters, because the last step expects no HTTP call at all
 * and so relies on the page fetched in the second step still being cached in the shared bean.
 * Expected output is read from files under /rendered and compared as exact strings.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Date;
import java.util.Scanner;
import java.util.stream.Collectors;

import mockit.Capturing;
import mockit.Expectations;
import mockit.Mocked;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.result.MockMvcResultHandlers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@RunWith(SpringRunner.class)
@SpringBootTest(
				properties =
					{
						"renlavex.http-resources.loader.enabled=true",
						"renlavex.http-resources.loader.sources=classpath:/static/,http://remote/,classpath:/fallback/",
						"spring.thymeleaf.prefix=/templates/"
					}
)
@AutoConfigureMockMvc
public class ThymeleafTest
{
	private final static Logger LOG = LoggerFactory.getLogger(ThymeleafTest.class);

	// Seconds of freshness built into the Cache-Control values below, so str_max_age becomes
	// "public, max-age=600".
	private final static long max_age = 600l;
	private final static int min_ttl = 666;

	// HTTP-date values in rising order: then, send (used for the Date header), now (one second
	// after send) and future.
	private final static String str_then = "Sat, 29 Oct 1994 19:43:31 GMT";
	private final static String str_send = "Tue, 15 Nov 1994 12:45:25 GMT";
	private final static String str_now = "Tue, 15 Nov 1994 12:45:26 GMT";
	private final static String str_future = "Thu, 01 Dec 1994 16:00:00 GMT";

	private final static String str_content = "hello world!";
	private final static String str_content_modified = "Hello again...";

	private final static String str_content_type = "text/html";
	private final static String str_content_encoding = "gzip";

	private final static String str_etag = "F345AB884";
	private final static String str_etag_modified = "NewNewNew";

	private final static String str_no_cache ="no-cache";
	// Yields "max-age=600, no-cache=\"Cookie\"": a lifetime combined with a no-cache directive
	// limited to one header field.
	private final static String str_no_cache_qualified ="max-age="+max_age+", no-cache=\"Cookie\"";
	private final static String str_max_age ="public, max-age="+max_age;
	private final static String str_private ="private, no-store";
	private final static String str_revalidate ="public, max-age="+max_age+", must-revalidate";

	private final static HttpEntity body;
	private final static HttpEntity body_modified;
	static
	{
		// The StringEntity constructor declares a checked exception, which a static initializer
		// can't let escape, so it is rethrown unchecked.
		try
		{
			body = new StringEntity(str_content);
			body_modified = new StringEntity(str_content_modified);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// Status lines given as response.getStatusLine() results; only the codes 200, 304, 404 and 500
	// and their reason phrases differ.
	private final static ProtocolVersion protocol = new ProtocolVersion("HTTP", 1, 1);
	private final static StatusLine ok = new BasicStatusLine(protocol, 200, "OK");
	private final static StatusLine not_modified = new BasicStatusLine(protocol, 304, "NOT MODIFIED");
	private final static StatusLine not_found = new BasicStatusLine(protocol, 404, "NOT FOUND");
	private final static StatusLine server_error = new BasicStatusLine(protocol, 500, "INTERNAL SERVER ERROR");

	private final static Date then = DateUtils.parseDate(str_then);
	private final static Date send = DateUtils.parseDate(str_send);
	private final static Date now = DateUtils.parseDate(str_now);
	private final static Date future = DateUtils.parseDate(str_future);

	// Epoch milliseconds of the dates above, the form in which results are recorded for the mocked
	// clock's millis().
	private final static long long_then = then.getTime();
	private final static long long_send = send.getTime();
	private final static long long_now = now.getTime();
	private final static long long_future = future.getTime();

	private final static Header content_type = new BasicHeader("Content-Type", str_content_type);
	private final static Header content_encoding = new BasicHeader("Content-Encoding", str_content_encoding);
	private final static Header date = new BasicHeader("Date", str_send);
	private final static Header date_modified = new BasicHeader("Date", str_now);
	private final static Header last_modified = new BasicHeader("Last-Modified", str_then);
	private final static Header last_modified_modified = new BasicHeader("Last-Modified", str_send);
	private final static Header etag = new BasicHeader("ETag", str_etag);
	private final static Header etag_modified= new BasicHeader("ETag", str_etag_modified);
	private final static Header expires_valid = new BasicHeader("Expires", str_future);
	// An Expires value that isn't a valid HTTP date; HTTP caching rules treat such a value as
	// already expired.
	private final static Header expires_invalid = new BasicHeader("Expires", "0");
	private final static Header cache_control_no_cache = new BasicHeader("Cache-Control", str_no_cache);
	private final static Header cache_control_no_cache_qualified = new BasicHeader("Cache-Control", str_no_cache_qualified);
	private final static Header cache_control_max_age = new BasicHeader("Cache-Control", str_max_age);
	private final static Header cache_control_private = new BasicHeader("Cache-Control", str_private);
	private final static Header cache_control_revalidate = new BasicHeader("Cache-Control", str_revalidate);



	@Autowired
	HttpResources resources;

	@Autowired
	WebApplicationContext context;

	// JMockit supplies this mock Clock; it reaches the bean only through setClock at the start of
	// the test.
	@Mocked
	Clock clock;

	MockMvc mvc;


	// The autowired bean lives on in Spring's cached test context, so its clock is put back to the
	// system clock before each test; every exchange is printed so that failed comparisons can be
	// read.
	@Before
	public void setUp()
	{
		resources.setClock(Clock.systemDefaultZone());
		mvc = MockMvcBuilders
				.webAppContextSetup(context)
				.alwaysDo(MockMvcResultHandlers.print())
				.build();
	}

	// @Capturing mocks whichever CloseableHttpClient implementation the bean uses, so no real
	// connection is opened.
	@Test
	public void test(
			@Capturing CloseableHttpClient client,
			@Mocked HttpGet request,
			@Mocked CloseableHttpResponse response,
			@Mocked StatusLine status,
			@Mocked HttpEntity entity
		) throws Exception
	{
		LOG.info("<-- start of test-case");

		resources.setClock(clock);

		// local template from classpath
		new Expectations()
		{{
			// times=0 fails the test if serving the template from classpath:/static/ triggers any
			// remote request.
			client.execute((HttpUriRequest)any); times=0;
		}};
		// The controller returns the parameter as the view name, so "local" resolves under the
		// /templates/ prefix.
		mvc
				.perform(
						get(URI.create("http://test/controller.html?template=local")))
				.andExpect(status().isOk())
				.andExpect(content().string(read("/rendered/local.html")))
		;

		// remote file
		new Expectations()
		{{
			HttpGet get = new HttpGet(URI.create("http://remote/templates/remote.html"));
			times = 1;
			client.execute(get); result = response; times = 1;

			response.getStatusLine();
			result = ok;
			times = 1;
			response.getLastHeader("Content-Type"); result = content_type; times = 1;
			response.getLastHeader("Date"); result = date; times = 1;
			response.getLastHeader("Last-Modified"); result = last_modified; times = 1;
			response.getLastHeader("ETag"); result = etag; times = 1;

			// Request-Cache
			response.getHeaders("Cache-Control"); result = new Header[]{cache_control_max_age}; times = 1;

			// The body comes from /remote/remote.html, so the page is rendered from that file's
			// markup, not from the str_content constant.
			response.getEntity(); result = body("/remote/remote.html"); times = 1;

			// Pins the clock one second after the Date header (str_send) and far inside
			// max-age=600; the final request of the test depends on that freshness.
			clock.millis(); result = long_now;
		}};

		mvc
				.perform(
						get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read("/rendered/remote.html")))
		;

		// file missing on the remote is served from the fallback location
		new Expectations()
		{{
			HttpGet get = new HttpGet(URI.create("http://remote/templates/fallback.html"));
			times = 1;
			client.execute(get); result = response; times = 1;

			// A 404 from the remote makes the loader move on to the classpath fallback source; it
			// carries no caching headers, and no body is read.
			response.getStatusLine();
			result = not_found;
			times = 1;
			response.getLastHeader("Date"); result = null;
			response.getLastHeader("Last-Modified"); result = null;
			response.getLastHeader("ETag"); result = null;
			response.getLastHeader("Expires"); result = null;
			response.getHeaders("Cache-Control"); result = new Header[]{};
		}};

		mvc
				.perform(
						get(URI.create("http://test/controller.html?template=fallback")))
				.andExpect(status().isOk())
				.andExpect(content().string(read("/rendered/fallback.html")))
		;

		// remote file is served from the cache without a new request
		new Expectations()
		{{
			// No request is allowed here: the page fetched above must still be held in the cache.
			client.execute((HttpUriRequest)any); times=0;
		}};
		mvc
				.perform(
						get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read("/rendered/remote.html")))
		;
	}

	// Puts the template name into the model and also returns it as the view name, so one URL can
	// reach any template.
	@Controller
	public static class TestController
	{
		@RequestMapping("/controller.html")
		public String controller(@RequestParam String template, Model model)
		{
			model.addAttribute("template", template);
			return template;
		}
	}


	// Wraps a test resource's text as the entity of a mocked response.
	static StringEntity body(String resource)
			throws
			URISyntaxException,
			IOException
	{
		return new StringEntity(read(resource));
	}

	// Reads a classpath resource through the file system and joins its lines with "\n", which
	// normalises line endings and drops a trailing newline; if the resource is absent, getResource
	// returns null and toURI throws.
	static String read(String resource)
			throws
			URISyntaxException,
			IOException
	{
		URL url = ThymeleafTest.class.getResource(resource);
		URI uri = url.toURI();
		return
				Files
						.readAllLines(Paths.get(uri))
						.stream()
						.collect(Collectors.joining("\n"));
	}

	static String read(Resource resource)
			throws
			URISyntaxException,
			IOException
	{
		// The \A delimiter matches only at the start of input, so the first token is the whole
		// stream; an empty stream yields "".
		try (Scanner s = new Scanner(resource.getInputStream()).useDelimiter("\\A"))
		{
			return s.hasNext() ? s.next() : "";
		}
	}

	// Spring Boot's test scan leaves out classes nested in test classes, so the controller is
	// imported by name.
	@SpringBootApplication
	@Import(TestController.class)
	public static class Application
	{
	}
}
