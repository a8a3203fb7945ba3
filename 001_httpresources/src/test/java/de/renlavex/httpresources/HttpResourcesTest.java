/*
 * Tests the HTTP caching of HttpResources.HttpResource against a mocked CloseableHttpClient and
 * CloseableHttpResponse. Each scenario helper records the status line, headers and entity the mock
 * returns. It then runs one method under test, passed in as a MethodExecution, and verifies both
 * the exact calls made on the client and response and the cache fields left on the resource. setUp
 * builds a fresh HttpResources whose clock is fixed at the now fixture, and each test swaps in the
 * mocked client and may set minTTL or serveStale before calling its helper. Fetch helpers start
 * from an empty resource, while Update helpers pre-fill data, expiry, validators and the
 * revalidate flag to model a fresh or expired entry. The last groups check convert() and
 * createRelative() URL normalization, with small helpers for gzip bodies and reading test
 * resources.
 */
package de.renlavex.httpresources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.ZoneId;
import java.util.Date;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import mockit.Expectations;
import mockit.FullVerifications;
import mockit.Injectable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

import de.renlavex.httpresources.HttpResources.HttpResource;

import static de.renlavex.httpresources.HttpResources.convert;

public class HttpResourcesTest
{
	/**
	 * Marks the start of every test case and logs the exception that GET_INPUTSTREAM_FAILURE
	 * expects.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(HttpResourcesTest.class);
	
	@Injectable
	CloseableHttpClient client;
	/**
	 * Returned by every stubbed client.execute. Each helper's second FullVerifications lets
	 * close() be the only call on it beyond the calls recorded in its Expectations block.
	 */
	@Injectable
	CloseableHttpResponse response;
	
	/**
	 * Rebuilt before every test. Tests change its client, minTTL and serveStale fields directly,
	 * so those assignments must happen before the resource under test is used.
	 */
	HttpResources resources;
	Resource base;

	/**
	 * In seconds, as in a Cache-Control max-age value. Assertions multiply it by 1000, so a
	 * max-age lifetime is 600 * 1000 = 600000 ms.
	 */
	static final long max_age = 600;
	/**
	 * Already in milliseconds: 666 * 1000 = 666000 ms. That is larger than the 600000 ms max-age
	 * lifetime, so a MinTTL test can tell whether the floor replaced the header lifetime.
	 */
	static final int min_ttl = 666*1000;
	/**
	 * The fixture times keep the order then < send < now < future. send is one second before now,
	 * and now is the fixed clock.
	 */
	static final String str_then = "Sat, 29 Oct 1994 19:43:31 GMT";
	static final String str_send = "Tue, 15 Nov 1994 12:45:25 GMT";
	static final String str_now = "Tue, 15 Nov 1994 12:45:26 GMT";
	static final String str_future = "Thu, 01 Dec 1994 16:00:00 GMT";
	/**
	 * Twelve ASCII characters, so str_content.length() equals the byte count that the
	 * contentLength assertions compare against.
	 */
	static final String str_content = "hello world!";
	/**
	 * Assigned in the static block below, because producing it can throw IOException.
	 */
	static final byte[] content_gzipped;
	static final String str_content_modified = "Hello again...";
	static final String str_content_type = "text/html";
	static final String str_content_encoding = "gzip";
	static final String str_etag = "F345AB884";
	static final String str_etag_modified = "NewNewNew";
	static final String str_no_cache = "no-cache";
	/**
	 * A no-cache directive qualified by a field name, combined with max-age.
	 * Fetch_HTTP11_NoCacheQualified_200 expects long_send + 600000 ms, so the qualified no-cache
	 * does not cut the lifetime to zero the way the plain one does.
	 */
	static final String str_no_cache_qualified = "max-age="+max_age+", no-cache=\"Cookie\"";
	static final String str_max_age = "public, max-age="+max_age;
	static final String str_private = "private, no-store";
	/**
	 * max-age together with must-revalidate. The fetch test expects resource.revalidate to become
	 * true, while the plain max-age value leaves it false.
	 */
	static final String str_revalidate = "public, max-age="+max_age+", must-revalidate";
	/**
	 * Assigning the blank finals before their declarations further down is legal because these are
	 * plain assignments, not reads. StringEntity can declare an encoding exception and gzip throws
	 * IOException, so any failure is rethrown unchecked and stops the class from initializing.
	 */
	static
	{
		try
		{
			body = new StringEntity(str_content);
			body_modified = new StringEntity(str_content_modified);
			// content_gzipped must be filled before body_gzipped wraps the same bytes, so that the
			// Encoding test can compare the stored data with it.
			content_gzipped = gzip(str_content);
			body_gzipped = new ByteArrayEntity(content_gzipped);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * These entities are shared by every test. StringEntity and ByteArrayEntity are repeatable, so
	 * each test can read the same content again.
	 */
	static final HttpEntity body;
	static final HttpEntity body_gzipped;
	static final HttpEntity body_modified;
	static final ProtocolVersion protocol = new ProtocolVersion("HTTP", 1, 1);
	static final StatusLine ok = new BasicStatusLine(protocol, 200, "OK");
	/**
	 * Answer to a conditional request. It drives the path in Update_Expired_Unmodified where the
	 * stored body is kept and only the freshness data is renewed.
	 */
	static final StatusLine not_modified = new BasicStatusLine(protocol, 304, "NOT MODIFIED");
	static final StatusLine not_found = new BasicStatusLine(protocol, 404, "NOT FOUND");
	static final StatusLine server_error = new BasicStatusLine(protocol, 500, "INTERNAL SERVER ERROR");
	/**
	 * Parsed once with the same HTTP date parser, so that assertions can compare the epoch
	 * milliseconds below with the resource's long fields.
	 */
	static final Date then = DateUtils.parseDate(str_then);
	static final Date send = DateUtils.parseDate(str_send);
	static final Date now = DateUtils.parseDate(str_now);
	static final Date future = DateUtils.parseDate(str_future);
	/**
	 * Milliseconds since the epoch, the unit that resource.expires and resource.lastModified are
	 * asserted in.
	 */
	static final long long_then = then.getTime();
	static final long long_send = send.getTime();
	static final long long_now = now.getTime();
	static final long long_future = future.getTime();
	static final Header content_type = new BasicHeader("Content-Type", str_content_type);
	static final Header content_encoding = new BasicHeader("Content-Encoding", str_content_encoding);
	/**
	 * Carries str_send, one second before the fixed clock. An expiry counted from this Date
	 * therefore differs by 1000 ms from one counted from the clock (long_send + 600000 vs long_now
	 * + 600000), which lets tests tell the two bases apart.
	 */
	static final Header date = new BasicHeader("Date", str_send);
	/**
	 * Equals the fixed clock. Update_Expired_Modified uses it, so its expected expiry is long_now
	 * + 600000.
	 */
	static final Header date_modified = new BasicHeader("Date", str_now);
	static final Header last_modified = new BasicHeader("Last-Modified", str_then);
	/**
	 * Uses str_send as the new modification time. After the modified update the expected
	 * lastModified is long_send instead of long_then.
	 */
	static final Header last_modified_modified = new BasicHeader("Last-Modified", str_send);
	static final Header etag = new BasicHeader("ETag", str_etag);
	static final Header etag_modified = new BasicHeader("ETag", str_etag_modified);
	static final Header expires_valid = new BasicHeader("Expires", str_future);
	/**
	 * "0" is not an HTTP date. Fetch_HTTP10_InvalidExpires_200 expects expires to end as 0, which
	 * lies before the fixed clock and so leaves the entry expired.
	 */
	static final Header expires_invalid = new BasicHeader("Expires", "0");
	static final Header cache_control_no_cache = new BasicHeader("Cache-Control", str_no_cache);
	static final Header cache_control_no_cache_qualified =
			new BasicHeader("Cache-Control", str_no_cache_qualified);
	static final Header cache_control_max_age = new BasicHeader("Cache-Control", str_max_age);
	static final Header cache_control_private = new BasicHeader("Cache-Control", str_private);
	static final Header cache_control_revalidate =
			new BasicHeader("Cache-Control", str_revalidate);
	
	/**
	 * Lets each scenario helper reuse one mock setup and one set of post-state assertions while
	 * the method under test (exists, getInputStream or isModified) varies. Any exception thrown
	 * fails the test.
	 */
	static interface MethodExecution
	{
		public void execute(HttpResources.HttpResource resource) throws Exception;
	}
	
	/**
	 * Instance fields rather than static ones. Each one only asserts the return value; the calling
	 * helper checks the side effects.
	 */
	final MethodExecution EXISTS = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource)
		{
			Assert.assertTrue("The resource should have been reported as existent.", resource.exists());
		}
	};
	
	final MethodExecution EXISTS_NOT = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource)
		{
			Assert.assertFalse("The resource should have been reported as non-existent.", resource.exists());
		}
	};
	
	/**
	 * FileCopyUtils.copyToByteArray reads the stream to its end and closes it. The bytes are
	 * decoded with the platform charset, which is enough for the ASCII fixtures.
	 */
	final MethodExecution GET_INPUTSTREAM = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource) throws IOException
		{
			InputStream is = resource.getInputStream();
			Assert.assertEquals(str_content, new String(FileCopyUtils.copyToByteArray(is)));
		}
	};
	
	final MethodExecution GET_INPUTSTREAM_MODIFIED = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource) throws IOException
		{
			InputStream is = resource.getInputStream();
			Assert.assertEquals(str_content_modified, new String(FileCopyUtils.copyToByteArray(is)));
		}
	};
	
	/**
	 * Makes the same content check as GET_INPUTSTREAM. It is passed to helpers that either forbid
	 * any request or make the request fail, so the bytes it sees must come from the stored data.
	 */
	final MethodExecution GET_INPUTSTREAM_FROM_CACHE = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource) throws Exception
		{
			InputStream is = resource.getInputStream();
			Assert.assertEquals(str_content, new String(FileCopyUtils.copyToByteArray(is)));
		}
	};
	
	/**
	 * Passes only when getInputStream throws IOException. A normal return reaches Assert.fail, and
	 * an unchecked exception propagates and fails the test.
	 */
	final MethodExecution GET_INPUTSTREAM_FAILURE = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource)
		{
			try
			{
				resource.getInputStream();
				Assert.fail("The method should have thrown an exception");
			}
			catch (IOException e)
			{
				LOG.debug("expected exception: {}", e.toString());
			}
		}
	};
	
	/**
	 * Passed to failure scenarios as well as to fetched ones. A failed first fetch or a discarded
	 * entry is expected to count as modified.
	 */
	final MethodExecution IS_MODIFIED_TRUE = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource)
		{
			Assert.assertTrue("The resource should have been reported as modified.", resource.isModified());
		}
	};
	
	/**
	 * Used where the stored entry is either still fresh or kept after a failed or 304 update, so
	 * nothing observable has changed.
	 */
	final MethodExecution IS_MODIFIED_FALSE = new MethodExecution()
	{
		@Override
		public void execute(HttpResource resource)
		{
			Assert.assertFalse("The resource should have been reported as not modified.", resource.isModified());
		}
	};



	
	/**
	 * Runs before every test, so each test starts with an unfetched resource, serveStale off and
	 * the same fixed time.
	 */
	@Before
	public void setUp()
	{
		// The client built here is overwritten by the mock in each cache test before any resource
		// method is called.
		resources = new HttpResources(new DefaultHttpClient(), null);
		// Fixing the clock at now makes every expiry computed from local time exactly long_now
		// plus a lifetime. It also puts long_then and long_send in the past and long_future ahead.
		resources.clock = Clock.fixed(now.toInstant(), ZoneId.of("GMT"));
		// Off by default. Only the ServeStale tests turn it on, to check that stale data is then
		// kept on 404 and on 500 with must-revalidate.
		resources.serveStale = false;
		// Resolved from the absolute base URI. createRelative results are compared against it.
		base = resources.new HttpResource(convert("http://a/b/c/d;p?q"));
	}



	/*****************
	 * Initial fetch *
	 *****************/

	@Test
	public void test_exists_Fetch_NoHeaders_NoBody_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		// Has to be assigned before the helper creates and exercises the resource, since the
		// resource's requests go through resources.client.
		resources.client = client;
		Fetch_NoHeaders_NoBody_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_NoHeaders_NoBody_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		// With no entity the stored body is an empty array, so the stream is expected to yield the
		// empty string rather than throw.
		MethodExecution execution =  new MethodExecution()
		{
			@Override
			public void execute(HttpResource resource) throws IOException
			{
				InputStream is = resource.getInputStream();
				Assert.assertEquals("", new String(FileCopyUtils.copyToByteArray(is)));
			}
		};
		Fetch_NoHeaders_NoBody_200(execution);
	}
	@Test
	public void test_isModified_Fetch_NoHeaders_NoBody_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_NoHeaders_NoBody_200(IS_MODIFIED_TRUE);
	}
	/**
	 * A 200 with no headers and a null entity. It checks that the resource still counts as
	 * fetched, with empty data and the default lifetime.
	 */
	private void Fetch_NoHeaders_NoBody_200(MethodExecution execution) throws Exception
	{
		// Calls recorded in an Expectations block are expected at least once and count as verified
		// for the FullVerifications blocks that follow. getLastHeader(anyString) answers null for
		// every header name, so this scenario does not pin which headers are looked up.
		new Expectations()
		{{
			// withInstanceLike matches any argument of the same class as the given HttpGet, so
			// this stub answers every GET whatever its URI, including the one built for
			// http:/foo/bar below.
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader(anyString);
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
			response.getEntity();
			result = null;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		// FullVerifications on the client alone requires exactly one execute and no other call on
		// the client.
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		// Apart from the recorded stubs, close() is the only call allowed on the response, and it
		// must happen. This requires the response to be closed after it is read.
		new FullVerifications(response)
		{{
			response.close();
		}};
		// A null entity still leaves data as an empty, non-null array with contentLength 0. The
		// failure scenarios, in contrast, expect data to be null.
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals("", new String(resource.data));
		// With no headers and no entity, the expected expiry is the fixed clock plus DEFAULT_TTL, in
		// the same millisecond unit as long_now.
		Assert.assertEquals(long_now+HttpResources.DEFAULT_TTL, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_NoHeaders_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_NoHeaders_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_NoHeaders_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_NoHeaders_200(GET_INPUTSTREAM);
	}
	@Test
	public void test_isModified_Fetch_NoHeaders_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_NoHeaders_200(IS_MODIFIED_TRUE);
	}
	/**
	 * Same as the previous scenario but with a body. contentLength becomes 12 from the entity, and
	 * contentType stays null because every header lookup returns null.
	 */
	private void Fetch_NoHeaders_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader(anyString);
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_now+HttpResources.DEFAULT_TTL, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_200(GET_INPUTSTREAM);
	}
	@Test
	public void test_isModified_Fetch_HTTP11_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_200(IS_MODIFIED_TRUE);
	}
	/**
	 * A complete HTTP/1.1 200 with Content-Type, ETag, Last-Modified, Date and max-age. Each
	 * header is stubbed by name, and since FullVerifications allows nothing unrecorded, Expires
	 * must not be looked up when Cache-Control is present.
	 */
	private void Fetch_HTTP11_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		// No Content-Encoding header is stubbed, so the body counts as uncompressed.
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// Expiry counts from the server's Date header, not from the local clock. It is long_send
		// plus 600 * 1000 = 600000 ms from the max-age of Cache-Control.
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		// Last-Modified carries str_then, so lastModified is long_then in milliseconds.
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_200_MinTTL() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		// Set on resources before the helper runs. The stored expiry becomes long_send + 666000,
		// so the 600000 ms max-age lifetime is raised to the minimum.
		resources.minTTL = min_ttl;
		Fetch_HTTP11_200_MinTTL(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_200_MinTTL() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.minTTL = min_ttl;
		Fetch_HTTP11_200_MinTTL(GET_INPUTSTREAM);
	}
	/**
	 * Same responses as Fetch_HTTP11_200, so the only difference in the outcome is the expiry
	 * produced by minTTL.
	 */
	private void Fetch_HTTP11_200_MinTTL(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// Example: the Date is long_send and max-age gives 600000 ms, but min_ttl is 666000 ms, so
		// the expected expiry is long_send + 666000, still counted from the Date.
		Assert.assertEquals(long_send+min_ttl, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_DateMissing_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_DateMissing_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_DateMissing_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_DateMissing_200(GET_INPUTSTREAM);
	}
	/**
	 * Like Fetch_HTTP11_200 but without a Date header. The expected expiry shows the lifetime is
	 * counted from the local clock instead.
	 */
	private void Fetch_HTTP11_DateMissing_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// Without Date the base is the fixed clock, long_now, so 600000 ms is added to it. That is
		// 1000 ms later than the long_send-based results.
		Assert.assertEquals(long_now+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_NoCache_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_NoCache_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_NoCache_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_NoCache_200(GET_INPUTSTREAM);
	}
	@Test
	public void test_isModified_Fetch_HTTP11_NoCache_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_NoCache_200(IS_MODIFIED_TRUE);
	}
	/**
	 * Plain no-cache with a Date. The body is still stored, but the expiry equals the Date, so the
	 * entry is stale as soon as it is read.
	 */
	private void Fetch_HTTP11_NoCache_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_no_cache };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		// The expiry equals long_send, one second before the clock: zero lifetime counted from the
		// Date. getInputStream still returns the fetched body in this same call.
		Assert.assertEquals(long_send, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_NoCacheQualified_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_NoCacheQualified_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_NoCacheQualified_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_NoCacheQualified_200(GET_INPUTSTREAM);
	}
	/**
	 * Checks that no-cache with a field name does not zero the lifetime when max-age is also
	 * present.
	 */
	private void Fetch_HTTP11_NoCacheQualified_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_no_cache_qualified };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP10_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP10_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP10_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP10_200(GET_INPUTSTREAM);
	}
	/**
	 * An HTTP/1.0-style 200 with no ETag, no Date and no Cache-Control, whose freshness comes only
	 * from an absolute Expires.
	 */
	private void Fetch_HTTP10_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = null;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = null;
			response.getLastHeader("Expires");
			result = expires_valid;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// Expires is an absolute date, so it is stored as is (long_future) and not added to any
		// base time.
		Assert.assertEquals(long_future, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP10_InvalidExpires_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP10_InvalidExpires_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP10_InvalidExpires_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP10_InvalidExpires_200(GET_INPUTSTREAM);
	}
	/**
	 * Same as the HTTP/1.0 case, but with an Expires value that does not parse as a date.
	 */
	private void Fetch_HTTP10_InvalidExpires_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = null;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = null;
			response.getLastHeader("Expires");
			result = expires_invalid;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		// The unparsable Expires ends as 0, so the entry is already expired by the fixed clock,
		// but the fetched body is still stored and served.
		Assert.assertEquals(0, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_Mixed_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_Mixed_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_Mixed_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_Mixed_200(GET_INPUTSTREAM);
	}
	/**
	 * Date and Expires with no Cache-Control. The expiry is expected to be the Expires date
	 * (long_future), not a lifetime added to the Date.
	 */
	private void Fetch_Mixed_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getLastHeader("Expires");
			result = expires_valid;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_future, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_Mixed_ExpiresOverwritten_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_Mixed_ExpiresOverwritten_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_Mixed_ExpiresOverwritten_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_Mixed_ExpiresOverwritten_200(GET_INPUTSTREAM);
	}
	/**
	 * Same headers as Fetch_HTTP11_200. No Expires lookup is recorded, so FullVerifications also
	 * requires that Expires is never read once max-age is present.
	 */
	private void Fetch_Mixed_ExpiresOverwritten_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertFalse(resource.gzipped);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// When both are present, max-age wins over Expires: long_send plus 600000 ms instead of
		// long_future.
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_200_Encoding() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_200_Encoding(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_Encoding() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_200_Encoding(GET_INPUTSTREAM);
	}
	/**
	 * The body arrives gzip-encoded with a Content-Encoding header. It checks that the compressed
	 * bytes are stored unchanged while getInputStream still yields the plain text.
	 */
	private void Fetch_HTTP11_200_Encoding(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = content_encoding;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body_gzipped;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		// The stored data and contentLength describe the compressed bytes. GET_INPUTSTREAM still
		// expects "hello world!", so getInputStream must decompress when gzipped is set.
		Assert.assertTrue(resource.gzipped);
		Assert.assertEquals(content_gzipped.length, resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(new String(content_gzipped), new String(resource.data));
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_MustRevalidate_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_MustRevalidate_200(EXISTS);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_MustRevalidate_200() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_MustRevalidate_200(GET_INPUTSTREAM);
	}
	/**
	 * must-revalidate comes in the same Cache-Control value as max-age. The lifetime is unchanged
	 * and only the revalidate flag is set.
	 */
	private void Fetch_HTTP11_MustRevalidate_200(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_revalidate };
			response.getEntity();
			result = body;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertTrue(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_400(EXISTS_NOT);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_400(GET_INPUTSTREAM_FAILURE);
	}
	@Test
	public void test_isModified_Fetch_HTTP11_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_400(IS_MODIFIED_TRUE);
	}
	/**
	 * minTTL is set, yet the shared helper still expects expiry long_send, so the minimum does not
	 * extend a 404 that carries no freshness headers.
	 */
	@Test
	public void test_getInputStream_Fetch_HTTP11_400_MinTTL() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.minTTL = min_ttl;
		Fetch_HTTP11_400(GET_INPUTSTREAM_FAILURE);
	}
	/**
	 * A 404 carrying only a Date. No Content-Type or entity is recorded, so FullVerifications
	 * requires that an error response's body and type are never read.
	 */
	private void Fetch_HTTP11_400(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = not_found;
			response.getLastHeader("ETag");
			result = null;
			response.getLastHeader("Last-Modified");
			result = null;
			response.getLastHeader("Date");
			result = date;
			response.getLastHeader("Expires");
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		// A 404 leaves no body: data stays null and contentLength 0, in contrast to the empty
		// array kept for a 200 without entity.
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		// Only a Date is stubbed for this 404. Nothing is stored, and the expected expiry is
		// long_send.
		Assert.assertEquals(long_send, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_400_Cacheable() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_400_Cacheable(EXISTS_NOT);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_400_Cacheable() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_400_Cacheable(GET_INPUTSTREAM_FAILURE);
	}
	/**
	 * Even with minTTL set, the helper expects long_send + 600000 rather than long_send + 666000,
	 * so the minimum is not applied to a 404.
	 */
	@Test
	public void test_getInputStream_Fetch_HTTP11_400_Cacheable_MinTTL() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.minTTL = min_ttl;
		Fetch_HTTP11_400_Cacheable(GET_INPUTSTREAM_FAILURE);
	}
	/**
	 * A 404 that carries validators and max-age. The resource keeps the ETag, Last-Modified and
	 * expiry but no body.
	 */
	private void Fetch_HTTP11_400_Cacheable(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = not_found;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		// The ETag and Last-Modified of the 404 are stored although data stays null, so the
		// resource has validators without content.
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_HTTP11_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_500(EXISTS_NOT);
	}
	@Test
	public void test_getInputStream_Fetch_HTTP11_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_500(GET_INPUTSTREAM_FAILURE);
	}
	@Test
	public void test_isModified_Fetch_HTTP11_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_HTTP11_500(IS_MODIFIED_TRUE);
	}
	/**
	 * Only the status line is recorded, so FullVerifications requires that no header or entity of
	 * a 500 is read. The resource stays completely empty, with expires 0.
	 */
	private void Fetch_HTTP11_500(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = server_error;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		Assert.assertEquals(0, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Fetch_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_ServerDown(EXISTS_NOT);
	}
	@Test
	public void test_getInputStream_Fetch_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_ServerDown(GET_INPUTSTREAM_FAILURE);
	}
	@Test
	public void test_isModified_Fetch_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Fetch_ServerDown(IS_MODIFIED_TRUE);
	}
	/**
	 * Every execute throws HttpHostConnectException. Because response is never returned, the empty
	 * FullVerifications below requires that no call reaches it.
	 */
	private void Fetch_ServerDown(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			// Every attempt fails to connect; a fetch tries twice.
			result = new HttpHostConnectException(null, null) ;
			times = 2;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			// Two attempts are expected no matter which method ran, and getInputStream is expected
			// to report the failure as IOException.
			times = 2;
		}};
		new FullVerifications(response)
		{{
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		Assert.assertEquals(0, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}



	/***************************************
	 * Prepared updates (cache expiration) *
	 ***************************************/

	@Test
	public void test_exists_Update_NotExpired_Revalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired_Revalidate(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_NotExpired_Revalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired_Revalidate(GET_INPUTSTREAM);
	}

	@Test
	public void test_isModified_Update_NotExpired_Revalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired_Revalidate(IS_MODIFIED_FALSE);
	}

	/**
	 * A fresh entry marked for revalidation. The empty Expectations together with times = 0
	 * require that no request is made, so revalidate only matters once the entry has expired.
	 */
	private void Update_NotExpired_Revalidate(MethodExecution execution) throws Exception
	{
		new Expectations() {{}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		// long_future lies after the fixed clock, so this entry is still fresh.
		resource.expires = long_future;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = true;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};
		new FullVerifications(response)
		{{
			response.close();
			times = 0;
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_future, resource.expires);
		Assert.assertTrue(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_Unmodified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Unmodified(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_Unmodified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Unmodified(GET_INPUTSTREAM);
	}

	@Test
	public void test_isModified_Update_Expired_Unmodified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Unmodified(IS_MODIFIED_FALSE);
	}

	/**
	 * An expired entry whose server answers 304 with new freshness headers. The stored body is
	 * kept and only the expiry and flag are renewed.
	 */
	private void Update_Expired_Unmodified(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = not_modified;
			response.getLastHeader("ETag");
			result = etag;
			response.getLastHeader("Last-Modified");
			result = last_modified;
			response.getLastHeader("Date");
			result = date;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		// long_then is in the past relative to the fixed clock, so the entry is expired and a
		// request must be made.
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = true;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// Example: 304 with Date long_send and max-age 600 gives long_send + 600000. revalidate
		// turns false because this Cache-Control lacks must-revalidate, although the entry had it
		// set.
		Assert.assertEquals(long_send+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_Modified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Modified(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_Modified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Modified(GET_INPUTSTREAM_MODIFIED);
	}

	@Test
	public void test_isModified_Update_Expired_Modified() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_Modified(IS_MODIFIED_TRUE);
	}

	/**
	 * An expired entry whose server returns 200 with a different body. The whole entry is
	 * replaced, body and validators alike, and isModified reports true.
	 */
	private void Update_Expired_Modified(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = ok;
			response.getLastHeader("Content-Type");
			result = content_type;
			response.getLastHeader("Content-Encoding");
			result = null;
			response.getLastHeader("ETag");
			result = etag_modified;
			response.getLastHeader("Last-Modified");
			result = last_modified_modified;
			response.getLastHeader("Date");
			result = date_modified;
			response.getHeaders("Cache-Control");
			result = new Header[] { cache_control_max_age };
			response.getEntity();
			result = body_modified;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = false;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content_modified.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content_modified, new String(resource.data));
		// date_modified equals the clock, so the new expiry is long_now + 600000.
		Assert.assertEquals(long_now+max_age*1000, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag_modified, resource.eTag);
		Assert.assertEquals(long_send, resource.lastModified);
	}

	@Test
	public void test_exists_Update_NotExpired() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_NotExpired() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired(GET_INPUTSTREAM_FROM_CACHE);
	}

	@Test
	public void test_isModified_Update_NotExpired() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_NotExpired(IS_MODIFIED_FALSE);
	}

	/**
	 * A fresh entry without revalidation. Like the revalidate variant it must be served from
	 * memory with no request at all.
	 */
	private void Update_NotExpired(MethodExecution execution) throws Exception
	{
		new Expectations() {{}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_future;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = false;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute((HttpUriRequest) any);
			times = 0;
		}};
		new FullVerifications(response)
		{{
			response.close();
			times = 0;
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content,  new String(resource.data));
		Assert.assertEquals(long_future, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_400(EXISTS_NOT);
	}

	@Test
	public void test_getInputStream_Update_Expired_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_400(GET_INPUTSTREAM_FAILURE);
	}

	@Test
	public void test_isModified_Update_Expired_400() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_400(IS_MODIFIED_TRUE);
	}

	/**
	 * An expired entry answered by 404 with only a Date. With serveStale off the stored body and
	 * validators are discarded, and revalidate keeps its initial value.
	 */
	private void Update_Expired_400(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = not_found;
			response.getLastHeader("ETag");
			result = null;
			response.getLastHeader("Last-Modified");
			result = null;
			response.getLastHeader("Date");
			result = date;
			response.getLastHeader("Expires");
			result = null;
			response.getHeaders("Cache-Control");
			result = new Header[] {};
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		// Everything cached is cleared, but the expiry is taken from the 404's Date (long_send),
		// as for a first fetch that returns 404.
		Assert.assertEquals(long_send, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500(GET_INPUTSTREAM_FROM_CACHE);
	}

	@Test
	public void test_isModified_Update_Expired_500() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500(IS_MODIFIED_FALSE);
	}

	/**
	 * An expired entry answered by 500 while revalidate is left at its initial false value. The
	 * stale entry is kept unchanged and still reported as existing.
	 */
	private void Update_Expired_500(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = server_error;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		// The expiry stays long_then, so the entry remains expired and the next call will request
		// again.
		Assert.assertEquals(long_then, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_500_MustRevalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500_MustRevalidate(EXISTS_NOT);
	}

	@Test
	public void test_getInputStream_Update_Expired_500_MustRevalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500_MustRevalidate(GET_INPUTSTREAM_FAILURE);
	}

	@Test
	public void test_isModified_Update_Expired_500_MustRevalidate() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_500_MustRevalidate(IS_MODIFIED_TRUE);
	}

	/**
	 * Same 500 answer, but the entry was marked must-revalidate. This time it is discarded even
	 * though serveStale is off, and expires drops to 0.
	 */
	private void Update_Expired_500_MustRevalidate(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = server_error;

		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = true;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertNull(resource.contentType);
		Assert.assertEquals(0, resource.contentLength);
		Assert.assertNull(resource.data);
		Assert.assertEquals(0, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertNull(resource.eTag);
		Assert.assertEquals(0, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_400_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_400_ServeStale(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_400_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_400_ServeStale(GET_INPUTSTREAM_FROM_CACHE);
	}

	@Test
	public void test_isModified_Update_Expired_400_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_400_ServeStale(IS_MODIFIED_FALSE);
	}

	/**
	 * With serveStale on, a 404 for an expired entry keeps the stale body. Only the status line is
	 * recorded, so no header of the 404 may be read here.
	 */
	private void Update_Expired_400_ServeStale(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = not_found;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_then, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_500_MustRevalidate_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_500_MustRevalidate_ServeStale(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_500_MustRevalidate_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_500_MustRevalidate_ServeStale(GET_INPUTSTREAM_FROM_CACHE);
	}

	@Test
	public void test_isModified_Update_Expired_500_MustRevalidate_ServeStale() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		resources.serveStale = true;
		Update_Expired_500_MustRevalidate_ServeStale(IS_MODIFIED_FALSE);
	}

	/**
	 * serveStale on as well as must-revalidate on the entry. The stale copy is kept, revalidate
	 * stays true, and the expiry is left at long_then.
	 */
	private void Update_Expired_500_MustRevalidate_ServeStale(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = response;

			response.getStatusLine();
			result = server_error;

		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		resource.revalidate = true;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 1;
		}};
		new FullVerifications(response)
		{{
			response.close();
		}};
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_then, resource.expires);
		Assert.assertTrue(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}

	@Test
	public void test_exists_Update_Expired_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_ServerDown(EXISTS);
	}

	@Test
	public void test_getInputStream_Update_Expired_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_ServerDown(GET_INPUTSTREAM_FROM_CACHE);
	}

	@Test
	public void test_isModified_Update_Expired_ServerDown() throws Exception
	{
		LOG.info("<-- start of test-case");
		resources.client = client;
		Update_Expired_ServerDown(IS_MODIFIED_FALSE);
	}

	private void Update_Expired_ServerDown(MethodExecution execution) throws Exception
	{
		new Expectations()
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			result = new HttpHostConnectException(null, null) ;
			// Four attempts in all are expected for one method call on an expired entry when every
			// connection fails, twice as many as for the first fetch in Fetch_ServerDown.
			times = 4;
		}};
		HttpResource resource = resources.new HttpResource(convert("http:/foo/bar"));
		resource.data = str_content.getBytes();
		resource.contentLength = str_content.length();
		resource.contentType = str_content_type;
		resource.expires = long_then;
		resource.lastModified = long_then;
		resource.eTag = str_etag;
		execution.execute(resource);
		new FullVerifications(client)
		{{
			client.execute(
					withInstanceLike(new HttpGet("http://a/b/c/d;p?q")));
			times = 4;
		}};
		new FullVerifications(response)
		{{
		}};
		// revalidate is left at its initial false value, so a connection failure keeps the whole
		// stale entry unchanged, expiry included.
		Assert.assertEquals(str_content_type, resource.contentType);
		Assert.assertEquals(str_content.length(), resource.contentLength);
		Assert.assertNotNull(resource.data);
		Assert.assertEquals(str_content, new String(resource.data));
		Assert.assertEquals(long_then, resource.expires);
		Assert.assertFalse(resource.revalidate);
		Assert.assertEquals(str_etag, resource.eTag);
		Assert.assertEquals(long_then, resource.lastModified);
	}



	/**********************************
	 * Test the parsing of URI-strings.
	 **********************************/

	@Test
	public void testConvertValid() throws Exception
	{
		// Basics: reference to a file
		checkConvertValid("g", "g");

		// Normalizing file-paths
		checkConvertValid("g", "./g");

		// Referencing a directory
		checkConvertValid("g/", "g/");
		// A leading slash is kept as given; only scheme and host are touched by the cases further
		// down.
		checkConvertValid("/g", "/g");

		// Referencing the server-root
		checkConvertValid("//g/", "//g");

		// Reference the query-string
		checkConvertValid("?y", "?y");
		// When an authority has no path, a "/" is inserted before the query: "//g?y" becomes
		// "//g/?y".
		checkConvertValid("//g/?y", "//g?y");

		// Reference a path and the query-string
		checkConvertValid("//g/h?y", "//g/h?y");

		// Reference a query-string with a relative path
		checkConvertValid("g?y", "g?y");

		// Reference a fragment
		checkConvertValid("//g/h?y", "//g/h?y");
		// A fragment-only or query-only reference comes back unchanged, without a path being
		// added.
		checkConvertValid("#s", "#s");
		checkConvertValid("g#s", "g#s");
		checkConvertValid("g?y#s", "g?y#s");

		// Reference a parameterized path
		checkConvertValid(";x", ";x");
		// Matrix-style parameters after ";" are kept verbatim in the path segment.
		checkConvertValid("g;x", "g;x");
		checkConvertValid("g;x?y#s", "g;x?y#s");

		// Current directory
		checkConvertValid("", ".");
		// "." and "./" both normalize to the empty string, so a current-directory reference loses
		// its dot segment entirely.
		checkConvertValid("", "./");

		// Parent directory
		checkConvertValid("..", "..");
		// ".." segments are not removed by convert, because a relative reference has nothing above
		// it to collapse into.
		checkConvertValid("../", "../");
		checkConvertValid("../g", "../g");
		checkConvertValid("../..", "../..");
		checkConvertValid("../../", "../../");
		checkConvertValid("../../g", "../../g");

		// Referencing the server root
		checkConvertValid("//g/", "//G");

		// Using mixed-case for the protocol-specifier
		checkConvertValid("https://g/", "HTTPs://G");
		checkConvertValid("https://g/H", "HTTPs://G/H");
	}

	/**
	 * Compares the string form of the converted URI. A URISyntaxException from convert fails the
	 * test.
	 */
	private void checkConvertValid(String result, String url) throws URISyntaxException
	{
		Assert.assertEquals(result, HttpResources.convert(url).toString());
	}



	/*************************************************************************
	 * Test the creation of relative HttpResource-objects.                   *
	 *                                                                       *
	 * createRelative() always resolves against the base resource, so every  *
	 * result is an absolute URL below the directory of the base resource.   *
	 *************************************************************************/

	@Test
	public void testNormalExamplesForceRelative() throws IOException
	{
		// Basics: reference to a file
		checkCreateRelative("http://a/b/c/g", "g");

		// Normalizing file-paths
		checkCreateRelative("http://a/b/c/g", "./g");

		// Referencing a directory
		checkCreateRelative("http://a/b/c/g/", "g/");
		checkCreateRelative("http://a/b/c/g", "/g");

		// Referencing the server-root
		checkCreateRelative("http://a/b/c/", "//g");

		// Reference the query-string
		checkCreateRelative("http://a/b/c/?y", "?y");

		// Reference a query-string with a relative path
		checkCreateRelative("http://a/b/c/g?y", "g?y");

		// Reference a fragment
		checkCreateRelative("http://a/b/c/d;p?q#s", "#s");
		// A fragment-only reference keeps the base's file and query (d;p?q); every other case here
		// replaces the last path segment.
		checkCreateRelative("http://a/b/c/g#s", "g#s");
		checkCreateRelative("http://a/b/c/g?y#s", "g?y#s");

		// Reference a parameterized path
		checkCreateRelative("http://a/b/c/;x", ";x");
		checkCreateRelative("http://a/b/c/g;x", "g;x");
		checkCreateRelative("http://a/b/c/g;x?y#s", "g;x?y#s");

		// Current directory
		checkCreateRelative("http://a/b/c/", ".");
		checkCreateRelative("http://a/b/c/", "./");

		// Parent directory
		checkCreateRelative("http://a/b/c/", "..");
		checkCreateRelative("http://a/b/c/", "../");
		checkCreateRelative("http://a/b/c/g", "../g");
		checkCreateRelative("http://a/b/c/", "../..");
		checkCreateRelative("http://a/b/c/", "../../");
		checkCreateRelative("http://a/b/c/g", "../../g");

		// Referencing the server root
		checkCreateRelative("http://a/b/c/G", "G");
		// "G" keeps its case as a path segment, while "//G" is treated as an authority and
		// dropped, leaving the directory.
		checkCreateRelative("http://a/b/c/", "//G");

		// Using mixed-case for the protocol-specifier
		checkCreateRelative("http://a/b/c/", "HTTPS://G");
		checkCreateRelative("http://a/b/c/H", "HTTPS://G/H");

		// Abnormal examples
		checkCreateRelative("http://a/b/c/", "https://g");
		checkCreateRelative("http://a/b/c/", "https://g/.");
		checkCreateRelative("http://a/b/c/", "https://g/./");
		checkCreateRelative("http://a/b/c/h", "https://g/./h");
		checkCreateRelative("http://a/b/c/h/", "https://g/./h/.");
		checkCreateRelative("http://a/b/c/h/", "https://g/./h/./");
		checkCreateRelative("http://a/b/c/", "https://g/./h/..");
		checkCreateRelative("http://a/b/c/", "https://g/./h/../");
		checkCreateRelative("http://a/b/c/h", "https://g/../h");
		checkCreateRelative("http://a/b/c/h/", "https://g/../h/.");
		checkCreateRelative("http://a/b/c/h/", "https://g/../h/./");
		checkCreateRelative("http://a/b/c/", "https://g/../h/..");
		checkCreateRelative("http://a/b/c/", "https://g/../h/../");
		checkCreateRelative("http://a/b/c/", "http://h@g");
		checkCreateRelative("http://a/b/c/", "http://g:1");
		checkCreateRelative("http://a/b/c/", "http://h@g:1");
		checkCreateRelative("http://a/b/c/i", "http://h@g:1/i");
		checkCreateRelative("http://a/b/c/", "//g");
		checkCreateRelative("http://a/b/c/", "//g/.");
		checkCreateRelative("http://a/b/c/", "//g/./");
		checkCreateRelative("http://a/b/c/h", "//g/./h");
		checkCreateRelative("http://a/b/c/h/", "//g/./h/.");
		checkCreateRelative("http://a/b/c/h/", "//g/./h/./");
		checkCreateRelative("http://a/b/c/", "//g/./h/..");
		checkCreateRelative("http://a/b/c/", "//g/./h/../");
		checkCreateRelative("http://a/b/c/h", "//g/../h");
		checkCreateRelative("http://a/b/c/h/", "//g/../h/.");
		checkCreateRelative("http://a/b/c/h/", "//g/../h/./");
		checkCreateRelative("http://a/b/c/", "//g/../h/..");
		checkCreateRelative("http://a/b/c/", "//g/../h/../");
		checkCreateRelative("http://a/b/c/", "//h@g");
		checkCreateRelative("http://a/b/c/", "//g:1");
		checkCreateRelative("http://a/b/c/", "//h@g:1");
		// Network-path references with user info and port behave like the absolute ones above:
		// only "/i" is applied below the base directory.
		checkCreateRelative("http://a/b/c/i", "//h@g:1/i");
	}

	private void checkCreateRelative(String result, String relative) throws IOException
	{
		// Compares URI objects, so the match is exact apart from what URI.equals normalizes.
		// IOException from createRelative fails the test.
		Assert.assertEquals(URI.create(result), base.createRelative(relative).getURI());
	}



	/**********************************
	 * Helpers
	 **********************************/

	public static byte[] gzip(String input) throws IOException
	{
		// input.getBytes() encodes with the platform default charset, which gives the same bytes
		// as the ASCII fixture text.
		ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		byte[] data = new byte[1024];
		// Copies in chunks of up to 1024 bytes until read returns -1 at the end of input.
		int read;
		while ((read = bais.read(data)) > -1)
			gzos.write(data, 0, read);
		bais.close();
		// Closing the GZIPOutputStream finishes the deflater and writes the gzip trailer; without
		// it toByteArray would return a truncated stream. Closing a ByteArrayOutputStream has no
		// effect, so its bytes stay readable afterwards.
		gzos.close();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * Wraps the text of a classpath resource in a StringEntity, so that it can be returned as a
	 * stubbed response body.
	 */
	static StringEntity body(String resource) throws URISyntaxException, IOException
	{
		return new StringEntity(read(resource));
	}

	static String read(String resource) throws URISyntaxException, IOException
	{
		// The name is resolved by Class.getResource relative to the package of
		// HttpResourceLoaderIntegrationTest unless it starts with "/". The result must be a file
		// on disk for Paths.get to accept the URI.
		URI uri = HttpResourceLoaderIntegrationTest.class.getResource(resource).toURI();
		// readAllLines drops the line terminators and the join puts back only "\n", so CRLF files
		// come back with LF and any final newline is lost.
		return Files.readAllLines(Paths.get(uri)).stream().collect(Collectors.joining("\n"));
	}

	static String read(Resource resource) throws URISyntaxException, IOException
	{
		// The "\A" delimiter matches only at the start of input, so the first token is the whole
		// stream. Try-with-resources closes the Scanner and with it the resource's stream.
		try (Scanner s = new java.util.Scanner(resource.getInputStream()).useDelimiter("\\A"))
		{
			// An empty stream has no token, so the method returns the empty string instead of
			// letting next() throw.
			return s.hasNext() ? s.next() : "";
		}
	}
}
