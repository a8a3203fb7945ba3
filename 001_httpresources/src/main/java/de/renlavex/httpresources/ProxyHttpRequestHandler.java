/*
 * Forwards an incoming servlet request to a remote origin and relays the answer. handleRequest
 * appends the request's lookup path and query string to the configured origin, issues a GET
 * through the injected Apache HttpClient, and copies the status, selected headers and, for 200,
 * the body back. The Cache-Control sent to the caller comes from computeCacheControl, which reads
 * the upstream Cache-Control or Expires headers and falls back to the ttl. setClient and setOrigin
 * must be called before the first request, because handleRequest uses both.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.CacheControl;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.support.WebContentGenerator;
import org.springframework.web.util.UriUtils;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

public class ProxyHttpRequestHandler extends WebContentGenerator implements HttpRequestHandler
{
	private final static Logger LOG = LoggerFactory.getLogger(ProxyHttpRequestHandler.class);

	/**
	 * Five minutes in milliseconds: 5*60*1000 = 300000.
	 */
	public static final Long DEFAULT_TTL = 5*60*1000l;


	private UrlPathHelper urlPathHelper = new UrlPathHelper();

	private CloseableHttpClient client;
	private String origin;
	/**
	 * Time-to-live in milliseconds, used only when upstream sends neither Cache-Control nor
	 * Expires; null makes every response no-store.
	 */
	private Long ttl;
	/**
	 * Read only to measure the time left until an upstream Expires date; the no-argument
	 * constructor uses the system default zone clock.
	 */
	private final Clock clock;


	public ProxyHttpRequestHandler()
	{
		this.clock = Clock.systemDefaultZone();
	}

	public ProxyHttpRequestHandler(Clock clock)
	{
		this.clock = clock;
	}


	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		LOG.debug("handling: {}", request.getRequestURI());
		String path = this.urlPathHelper.getLookupPathForRequest(request);
		if (this.urlPathHelper.isUrlDecode())
		{
			// A decoded path is encoded again, so that it forms a valid URI.
			String encoding = request.getCharacterEncoding();
			path = UriUtils.encodePath(path, encoding == null ? WebUtils.DEFAULT_CHARACTER_ENCODING : encoding);
		}
		StringBuilder builder = new StringBuilder();
		builder.append(this.origin);
		builder.append(path);
		String query = request.getQueryString();
		if (query != null)
		{
			builder.append('?');
			builder.append(query);
		}
		String resource = builder.toString();
		CloseableHttpResponse clientResponse = null;

		try
		{
			HttpGet clientRequest = new HttpGet(resource);
			clientResponse = this.client.execute(clientRequest);
			StatusLine status = clientResponse.getStatusLine();
			int code = status.getStatusCode();
			LOG.info("{} - {}: {}", code, status.getReasonPhrase(), resource);

			prepareResponse(response);
			// The cache headers are written to this response alone, since concurrent requests share
			// the handler.
			applyCacheControl(response, computeCacheControl(clientResponse));

			// Each header is copied whatever the upstream status turns out to be, and only the
			// last upstream value of each is forwarded.
			copyHeader(clientResponse, response, HttpHeaders.DATE);
			copyHeader(clientResponse, response, HttpHeaders.ETAG);
			copyHeader(clientResponse, response, HttpHeaders.LAST_MODIFIED);
			copyHeader(clientResponse, response, HttpHeaders.CONTENT_LENGTH);
			copyHeader(clientResponse, response, HttpHeaders.CONTENT_TYPE);

			switch (code)
			{
				// Only 200 streams a body: the entity content is copied to the servlet output,
				// then consumed so the connection can be released.
				case HttpStatus.SC_OK:
					response.setStatus(code);
					HttpEntity entity = clientResponse.getEntity();
					StreamUtils.copy(entity.getContent(), response.getOutputStream());
					EntityUtils.consume(entity);
					clientResponse.close();
					return;

				// 404 and 410 become servlet errors with the upstream reason phrase, so the
				// container's error handling takes over.
				case HttpStatus.SC_GONE:
				case HttpStatus.SC_NOT_FOUND:
					response.sendError(code, status.getReasonPhrase());
					break;

				// Every other status, such as 304 or 500, aborts with an unchecked exception
				// carrying the status line and URL.
				default:
					LOG.error("{} -- {}", clientResponse.getStatusLine(), resource);
					throw new RuntimeException(clientResponse.getStatusLine().toString() + " -- " +resource);
			}
		}
		catch (IOException e)
		{
			// I/O failures inside the try block, from the upstream call, the copy or sendError,
			// are logged with the URL and rethrown wrapped in a RuntimeException.
			LOG.error("unexpected error while resolving {}: {}", resource, e.getMessage());
			throw new RuntimeException(e);
		}
		finally
		{
			if (clientResponse != null)
			{
				// This also runs after the 200 branch has returned; consumeQuietly ignores errors
				// while draining the entity.
				EntityUtils.consumeQuietly(clientResponse.getEntity());
				clientResponse.close();
			}
		}
	}


	/**
	 * Copies one header by name; an absent header is skipped, and addHeader appends to rather than
	 * replaces a value already on the servlet response.
	 */
	public static void copyHeader(HttpResponse source, HttpServletResponse target, String name)
	{
		Header header = source.getLastHeader(name);
		if (header != null)
		{
			LOG.trace("copy header {}: {}", header.getName(), header.getValue());
			target.addHeader(header.getName(), header.getValue());
		}
	}

	/**
	 * Cache-Control directives are collected first, and only when none exist do Expires and then
	 * the ttl decide max-age. The base is picked in the order no-store, no-cache, max-age, else
	 * empty, and the remaining flags and s-maxage are added on top.
	 */
	public CacheControl computeCacheControl(HttpResponse response)
	{
		if (this.ttl == null)
		{
			return CacheControl.noStore();
		}

		boolean has_cache_control = false;
		boolean is_public = false;
		boolean is_private = false;
		boolean no_cache = false;
		boolean no_store = false;
		boolean no_transform = false;
		boolean must_revalidate = false;
		boolean proxy_revalidate = false;
		Long max_age = null;
		Long s_maxage = null;
		// Several Cache-Control headers and comma-separated directives are merged; a repeated
		// max-age or s-maxage keeps the last value that parsed.
		for (Header header : response.getHeaders(HttpHeaders.CACHE_CONTROL))
		{
			has_cache_control = true;
			for (HeaderElement element : header.getElements())
			{
				switch (element.getName())
				{
					case "public":
						is_public = true; break;
					case "private":
						is_private = true; break;
					case "no-cache":
						no_cache = true; break;
					case "no-store":
						no_store = true; break;
					case "no-transform":
						no_transform = true; break;
					case "must-revalidate":
						must_revalidate = true; break;
					case "proxy-revalidate":
						proxy_revalidate = true; break;
					case "max-age":
						try
						{
							max_age = Long.parseLong(element.getValue());
						}
						catch (NumberFormatException e)
						{
							// An unparsable value leaves max_age unchanged, so an earlier valid
							// max-age, or none, still applies.
							LOG.warn("invalid header \"Cache-Control: max-age={}\"", element.getValue());
						}
						break;
					case "s-maxage":
						try
						{
							s_maxage = Long.parseLong(element.getValue());
						}
						catch (NumberFormatException e)
						{
							LOG.warn("invalid header \"Cache-Control: s-maxage={}\"", element.getValue());
						}
						break;
					default:
						LOG.warn(
								"invalid header \"Cache-Control: {}{}\"",
								element.getName(),
								element.getValue() == null ? "" : "="+element.getValue());
				}
			}
		}

		// A Cache-Control header without max-age does not fall back to ttl: "Cache-Control:
		// public" alone yields just "public".
		if (!has_cache_control)
		{
			Header header = response.getLastHeader(HttpHeaders.EXPIRES);
			if (header == null)
			{
				// The ttl is given in milliseconds, max-age counts seconds
				max_age = this.ttl / 1000;
			}
			else
			{
				try
				{
					// Example: clock at 12:00:00 GMT and Expires 12:10:00 GMT give a delta of 600
					// seconds, so max-age=600; a past date gives no-store, a malformed one
					// max-age=0.
					OffsetDateTime expires = OffsetDateTime.parse(header.getValue(), DateTimeFormatter.RFC_1123_DATE_TIME);
					Duration delta = Duration.between(OffsetDateTime.now(this.clock), expires);
					if (delta.isNegative())
					{
						no_store = true;
					}
					else
					{
						max_age = delta.getSeconds();
					}
				}
				catch (DateTimeParseException e)
				{
					LOG.warn("invalid header \"Expires: {}\"", header.getValue());
					max_age = 0l;
				}
			}
		}

		CacheControl cache_control;
		// no-store wins even if max-age was also sent: "no-store, max-age=60, public" yields
		// "no-store, public".
		if (no_store)
		{
			cache_control = CacheControl.noStore();
		}
		else if (no_cache)
		{
			cache_control = CacheControl.noCache();
		}
		else if (max_age != null)
		{
			cache_control = CacheControl.maxAge(max_age, TimeUnit.SECONDS);
		}
		else
		{
			cache_control = CacheControl.empty();
		}

		if (is_private)
		{
			cache_control.cachePrivate();
		}
		if (is_public)
		{
			cache_control.cachePublic();
		}
		if (no_transform)
		{
			cache_control.noTransform();
		}
		if (must_revalidate)
		{
			cache_control.mustRevalidate();
		}
		if (proxy_revalidate)
		{
			cache_control.proxyRevalidate();
		}
		if (s_maxage != null)
		{
			cache_control.sMaxAge(s_maxage, TimeUnit.SECONDS);
		}

		return cache_control;
	}


	public ProxyHttpRequestHandler setClient(CloseableHttpClient client)
	{
		this.client = client;
		return this;
	}

	public ProxyHttpRequestHandler setOrigin(String origin)
	{
		this.origin = origin;
		return this;
	}

	public ProxyHttpRequestHandler setTtl(Long ttl)
	{
		this.ttl = ttl;
		return this;
	}


	public ProxyHttpRequestHandler setAlwaysUseFullPath(boolean alwaysUseFullPath)
	{
		this.urlPathHelper.setAlwaysUseFullPath(alwaysUseFullPath);
		return this;
	}

	public ProxyHttpRequestHandler setUrlDecode(boolean urlDecode)
	{
		this.urlPathHelper.setUrlDecode(urlDecode);
		return this;
	}

	public ProxyHttpRequestHandler setRemoveSemicolonContent(boolean removeSemicolonContent)
	{
		this.urlPathHelper.setRemoveSemicolonContent(removeSemicolonContent);
		return this;
	}

	/**
	 * Replaces the helper outright, so settings made earlier through setAlwaysUseFullPath,
	 * setUrlDecode or setRemoveSemicolonContent are lost; call it before those.
	 */
	public ProxyHttpRequestHandler setUrlPathHelper(UrlPathHelper urlPathHelper)
	{
		Assert.notNull(urlPathHelper, "UrlPathHelper must not be null");
		this.urlPathHelper = urlPathHelper;
		return this;
	}
}
