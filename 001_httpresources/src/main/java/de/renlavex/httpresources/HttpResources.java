package de.renlavex.httpresources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Clock;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.core.io.AbstractResource;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.resource.EncodedResource;

/**
 * Loads resources from remote HTTP servers and keeps them, with their caching headers, in a
 * {@link Cache}.
 *
 * A {@link HttpResource} is fetched on first use and fetched again, conditionally where it has
 * validators, once its expiry has passed. How long it lives is taken from the caching headers of
 * the remote server (Cache-Control, Expires, Date), and is never shorter than {@link #minTTL} for
 * content that was found.
 */
public class HttpResources
{
	private final static Logger LOG = LoggerFactory.getLogger(HttpResources.class);

	/**
	 * The lifetime of a resource, for which the server named none, in milliseconds.
	 */
	final static long DEFAULT_TTL = 3600;
	/**
	 * How often a request is sent, before a connection failure is given up.
	 */
	final static int ATTEMPTS = 2;


	CloseableHttpClient client;
	Cache cache;
	/**
	 * The clock can be replaced, so expiry can be computed against a fixed time. All times here
	 * are epoch milliseconds.
	 */
	Clock clock = Clock.systemDefaultZone();
	/**
	 * Whether stale content is kept, where the server answers a revalidation with an error.
	 */
	boolean serveStale = false;
	/**
	 * The minimal lifetime of found content, in milliseconds.
	 */
	long minTTL = 0;


	public HttpResources(CloseableHttpClient client, Cache cache)
	{
		this.client = client;
		this.cache = cache;
	}


	public HttpResource getResource(String location)
	{
		return getResource(convert(location));
	}

	public HttpResource getResource(URI uri)
	{
		// Without a cache, every call hands out a new resource
		if (this.cache == null)
			return new HttpResource(uri);
		return this.cache.get(uri, () -> new HttpResource(uri));
	}


	/**
	 * Parses and normalizes a location: dot-segments are removed, scheme and host are lowercased,
	 * and an authority without a path gets the path "/".
	 */
	public static URI convert(String location)
	{
		// normalize() removes dot-segments before the rebuild. An opaque URI such as "mailto:x" is
		// returned as it is.
		URI uri = URI.create(location).normalize();
		if (uri.isOpaque())
			return uri;

		StringBuilder builder = new StringBuilder();
		if (uri.getScheme() != null)
			builder.append(uri.getScheme().toLowerCase()).append(':');
		if (uri.getRawAuthority() == null)
		{
			builder.append(uri.getRawPath());
		}
		else
		{
			builder.append("//");
			// An authority without a parsed host is kept raw.
			if (uri.getHost() == null)
			{
				builder.append(uri.getRawAuthority());
			}
			else
			{
				if (uri.getRawUserInfo() != null)
					builder.append(uri.getRawUserInfo()).append('@');
				builder.append(uri.getHost().toLowerCase());
				if (uri.getPort() != -1)
					builder.append(':').append(uri.getPort());
			}
			builder.append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
		}
		append(builder, uri);
		return URI.create(builder.toString());
	}

	/**
	 * Resolves a relative path always below the directory of the base: an absolute path is taken
	 * as relative, and ".." never climbs above that directory. A bare fragment refers to the base
	 * itself.
	 *
	 * @throws IOException if the path names its own scheme or authority
	 */
	public static URI resolve(URI path, URI base) throws IOException
	{
		// Only a path below the base is allowed, never a different server.
		if (path.getScheme() != null || path.getRawAuthority() != null)
			throw new IOException("not a relative path: " + path);

		String raw = path.getRawPath();
		// A bare fragment such as "#top" follows standard resolution and yields the base with that
		// fragment.
		if (raw.isEmpty() && path.getRawQuery() == null)
			return base.resolve(path);

		LinkedList<String> segments = new LinkedList<>();
		// The limit -1 keeps a trailing empty segment, so "a/b/" splits into ["a", "b", ""] and
		// the trailing slash is seen.
		String[] parts = raw.split("/", -1);
		for (String segment : parts)
		{
			if (segment.equals(".."))
				segments.pollLast();
			else if (!segment.isEmpty() && !segment.equals("."))
				segments.add(segment);
		}
		String last = parts[parts.length - 1];
		// A path ending in "/", "." or ".." names a directory: "a/b/.." gives "a/".
		boolean directory = last.isEmpty() || last.equals(".") || last.equals("..");

		StringBuilder builder = new StringBuilder();
		if (base.getScheme() != null)
			builder.append(base.getScheme()).append(':');
		if (base.getRawAuthority() != null)
			builder.append("//").append(base.getRawAuthority());
		// This is the base path up to and including its last slash: "/d/f" gives "/d/". An empty
		// base path gives "/".
		String dir = base.getRawPath().substring(0, base.getRawPath().lastIndexOf('/') + 1);
		builder.append(dir.isEmpty() ? "/" : dir);
		builder.append(String.join("/", segments));
		if (directory && !segments.isEmpty())
			builder.append('/');
		append(builder, path);
		return URI.create(builder.toString());
	}

	private static void append(StringBuilder builder, URI uri)
	{
		if (uri.getRawQuery() != null)
			builder.append('?').append(uri.getRawQuery());
		if (uri.getRawFragment() != null)
			builder.append('#').append(uri.getRawFragment());
	}


	public void setClock(Clock clock)
	{
		this.clock = clock;
	}

	public Cache getCache()
	{
		return this.cache;
	}


	/**
	 * A resource on a remote HTTP server, held with the caching state of its last response.
	 *
	 * Content sent with "Content-Encoding: gzip" is kept as it was sent: {@link #data} and
	 * {@link #contentLength} are those of the encoded bytes, and {@link #getInputStream()} decodes
	 * them.
	 */
	public class HttpResource extends AbstractResource implements EncodedResource
	{
		final URI uri;

		/**
		 * Null means nothing is held. A 200 response without a body still gives an empty array, so
		 * the resource exists.
		 */
		byte[] data;
		String contentType;
		long contentLength;
		/**
		 * This starts at 0, so the first use always fetches.
		 */
		long expires;
		boolean revalidate;
		String eTag;
		long lastModified;
		boolean gzipped;
		/**
		 * This is set on every 200 response and on every clear(), and reset only by isModified().
		 */
		boolean modified;


		public HttpResource(URI uri)
		{
			this.uri = uri;
		}


		@Override
		public boolean exists()
		{
			update();
			return this.data != null;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			update();
			// The array is read once, so the null check and the stream refer to the same content.
			byte[] content = this.data;
			if (content == null)
				throw new FileNotFoundException(getDescription() + " cannot be served");
			InputStream stream = new ByteArrayInputStream(content);
			return this.gzipped ? new GZIPInputStream(stream) : stream;
		}

		/**
		 * Whether the content has changed since the last call: fetched, replaced or gone.
		 */
		public boolean isModified()
		{
			update();
			boolean result = this.modified;
			// Reading the flag resets it, so each change is reported to one caller only.
			this.modified = false;
			return result;
		}

		public String contentType()
		{
			return this.contentType;
		}

		@Override
		public long contentLength()
		{
			return this.contentLength;
		}

		@Override
		public long lastModified()
		{
			return this.lastModified;
		}

		@Override
		public String getContentEncoding()
		{
			return this.gzipped ? "gzip" : null;
		}

		@Override
		public HttpResource createRelative(String relativePath) throws IOException
		{
			// Scheme and authority of the path are dropped: only what lies below them counts
			URI relative = convert(relativePath);
			StringBuilder builder = new StringBuilder(relative.getRawPath());
			append(builder, relative);
			// The result goes through getResource(), so it is shared through the cache like any
			// other location.
			return getResource(resolve(URI.create(builder.toString()), this.uri));
		}

		@Override
		public URI getURI()
		{
			return this.uri;
		}

		@Override
		public URL getURL() throws IOException
		{
			return this.uri.toURL();
		}

		@Override
		public String getFilename()
		{
			return StringUtils.getFilename(this.uri.getPath());
		}

		@Override
		public String getDescription()
		{
			return "HTTP resource [" + this.uri + "]";
		}


		/**
		 * Fetches the resource, if its expiry has passed: conditionally, where content with
		 * validators is cached, and without conditions, if that request cannot be sent.
		 */
		synchronized void update()
		{
			long now = HttpResources.this.clock.millis();
			if (this.expires > now)
				return;

			HttpGet request = new HttpGet(this.uri);
			// A conditional request is sent only where content is held and at least one validator
			// is known.
			if (this.data != null && (this.eTag != null || this.lastModified > 0))
			{
				if (this.eTag != null)
					request.setHeader(HttpHeaders.IF_NONE_MATCH, this.eTag);
				if (this.lastModified > 0)
					request.setHeader(HttpHeaders.IF_MODIFIED_SINCE, DateUtils.formatDate(new Date(this.lastModified)));
				try
				{
					handle(request, now);
					return;
				}
				catch (IOException e)
				{
					LOG.warn("revalidation of {} failed, sending an unconditional request: {}", this.uri, e.toString());
					// The fallback request carries no conditions. If it fails as well, failed()
					// decides whether the stale content stays.
					request = new HttpGet(this.uri);
				}
			}
			try
			{
				handle(request, now);
			}
			catch (IOException e)
			{
				LOG.warn("cannot fetch {}: {}", this.uri, e.toString());
				failed();
			}
		}

		private void handle(HttpGet request, long now) throws IOException
		{
			try (CloseableHttpResponse response = execute(request))
			{
				int status = response.getStatusLine().getStatusCode();
				LOG.debug("{} - {}", status, this.uri);
				if (status == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					byte[] content = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
					long date = date(response, now);
					this.contentType = header(response, HttpHeaders.CONTENT_TYPE);
					// Only gzip is recognized. Any other encoding is stored as sent and is not
					// decoded.
					this.gzipped = "gzip".equalsIgnoreCase(header(response, HttpHeaders.CONTENT_ENCODING));
					validators(response);
					this.expires = expires(response, date, DEFAULT_TTL, HttpResources.this.minTTL);
					this.data = content;
					this.contentLength = content.length;
					this.modified = true;
				}
				else if (status == HttpStatus.SC_NOT_MODIFIED && this.data != null)
				{
					long date = date(response, now);
					String eTag = this.eTag;
					long lastModified = this.lastModified;
					validators(response);
					// A 304 may omit the validators, so the old ones are kept where no new ones
					// came.
					if (this.eTag == null)
						this.eTag = eTag;
					if (this.lastModified == 0)
						this.lastModified = lastModified;
					this.expires = expires(response, date, DEFAULT_TTL, HttpResources.this.minTTL);
				}
				else if (status >= 400 && status < 500)
				{
					if (this.data != null && HttpResources.this.serveStale)
					{
						LOG.info("serving stale content of {} after {}", this.uri, status);
						// The expiry is left in the past, so the next use asks the server again.
						return;
					}
					clear();
					long date = date(response, now);
					validators(response);
					// The absence of a resource expires at once, unless the server says otherwise
					this.expires = expires(response, date, 0, 0);
				}
				else
				{
					LOG.warn("unexpected status {} for {}", status, this.uri);
					// Where stale content is kept, its expiry stays in the past, so every later
					// use retries.
					failed();
				}
			}
		}

		private CloseableHttpResponse execute(HttpGet request) throws IOException
		{
			// With ATTEMPTS = 2, an IOException is retried once. Error status codes are never
			// retried.
			for (int attempt = 1; ; attempt++)
			{
				try
				{
					return HttpResources.this.client.execute(request);
				}
				catch (IOException e)
				{
					if (attempt >= ATTEMPTS)
						throw e;
					LOG.debug("attempt {} for {} failed: {}", attempt, this.uri, e.toString());
				}
			}
		}

		/**
		 * Stale content is kept, where the server failed, unless it must be revalidated and stale
		 * content is not to be served.
		 */
		private void failed()
		{
			// Stale content is dropped only when must-revalidate was sent and serveStale is off.
			if (this.data != null && (HttpResources.this.serveStale || !this.revalidate))
			{
				LOG.info("serving stale content of {}", this.uri);
				return;
			}
			clear();
		}

		private void clear()
		{
			this.data = null;
			this.contentType = null;
			this.contentLength = 0;
			this.expires = 0;
			this.revalidate = false;
			this.eTag = null;
			this.lastModified = 0;
			this.gzipped = false;
			this.modified = true;
		}

		private void validators(HttpResponse response)
		{
			this.eTag = header(response, HttpHeaders.ETAG);
			// An unparsable Last-Modified becomes 0 and counts as no validator.
			this.lastModified = time(header(response, HttpHeaders.LAST_MODIFIED), 0);
		}

		/**
		 * Computes the expiry from the caching headers: no-cache and no-store expire at the date
		 * of the response, max-age counts from it, and Expires is read only where no
		 * Cache-Control came. A lifetime counted from the date is never shorter than the minimum;
		 * an Expires, that is no date, expires at once.
		 */
		private long expires(HttpResponse response, long date, long ttl, long min)
		{
			Long lifetime = null;
			boolean noCache = false;
			// This is reset on every response, so must-revalidate holds only while the latest
			// response carries it.
			this.revalidate = false;
			Header[] cacheControl = response.getHeaders(HttpHeaders.CACHE_CONTROL);
			for (Header header : cacheControl)
			{
				for (HeaderElement element : header.getElements())
				{
					switch (element.getName().toLowerCase())
					{
						case "no-cache":
							// A no-cache, that names header fields, does not concern the content
							noCache |= element.getValue() == null;
							break;
						case "no-store":
							noCache = true;
							break;
						case "must-revalidate":
							this.revalidate = true;
							break;
						case "max-age":
							try
							{
								// Seconds become milliseconds: max-age=60 gives 60000. A later
								// max-age overrides an earlier one.
								lifetime = Long.parseLong(element.getValue()) * 1000;
							}
							catch (NumberFormatException e)
							{
								LOG.warn("invalid header \"Cache-Control: max-age={}\"", element.getValue());
							}
							break;
						default:
					}
				}
			}

			if (noCache)
			{
				lifetime = 0l;
			}
			else if (cacheControl.length == 0)
			{
				String expires = header(response, HttpHeaders.EXPIRES);
				if (expires != null)
				{
					long time = time(expires, -1);
					// This returns before the minimum is applied.
					if (time < 0)
						return 0;
					// The lifetime is measured from the response Date: Date 12:00:00 and Expires
					// 12:05:00 give 300000 ms.
					lifetime = time - date;
				}
			}
			// For example, date 1000, max-age=60 and min 120000 give 121000. With no-cache and min
			// 0, the expiry is the date itself, so it has already passed.
			return date + Math.max(lifetime == null ? ttl : lifetime, min);
		}

		private long date(HttpResponse response, long now)
		{
			// A missing or unparsable Date falls back to the local clock.
			return time(header(response, HttpHeaders.DATE), now);
		}
	}


	private static String header(HttpResponse response, String name)
	{
		Header header = response.getLastHeader(name);
		return header == null ? null : header.getValue();
	}

	private static long time(String value, long fallback)
	{
		Date date = value == null ? null : DateUtils.parseDate(value);
		return date == null ? fallback : date.getTime();
	}
}
