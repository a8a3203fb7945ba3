package de.renlavex.httpresources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.resource.EncodedResource;
import org.springframework.web.servlet.resource.ResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

/**
 * A {@link ResourceResolver}, that serves resources from the first <code>http:</code> or
 * <code>https:</code> location through {@link HttpResources}.
 *
 * The locations before it are asked first, through the rest of the chain. Then, unless the path
 * matches one of the exclusion patterns, the remote resource is used, if it exists. Else the
 * locations after it are asked, through the rest of the chain.
 */
public class HttpResourceResolver implements ResourceResolver
{
	private final static Logger LOG = LoggerFactory.getLogger(HttpResourceResolver.class);

	private final HttpResources resources;
	private final PathMatcher matcher = new AntPathMatcher();
	private String[] exclusionPatterns = new String[0];


	public HttpResourceResolver(HttpResources resources)
	{
		this.resources = resources;
	}


	@Override
	public Resource resolveResource(
			HttpServletRequest request,
			String path,
			List<? extends Resource> locations,
			ResourceResolverChain chain)
	{
		// Without an http or https location, this resolver steps aside and the rest of the chain
		// handles every location.
		int index = indexOfHttpLocation(locations);
		if (index < 0)
			return chain.resolveResource(request, path, locations);

		// Earlier locations win, so a local file shadows a remote one with the same path.
		Resource resource = chain.resolveResource(request, path, locations.subList(0, index));
		if (resource != null)
			return resource;

		HttpResources.HttpResource remote = getRemoteResource(path, locations.get(index));
		if (remote != null)
			return serve(request, remote);

		// Later locations are asked only where the path is excluded, does not exist remotely, or
		// cannot be resolved against the remote location.
		return chain.resolveResource(request, path, locations.subList(index + 1, locations.size()));
	}

	@Override
	public String resolveUrlPath(
			String path,
			List<? extends Resource> locations,
			ResourceResolverChain chain)
	{
		int index = indexOfHttpLocation(locations);
		if (index < 0)
			return chain.resolveUrlPath(path, locations);

		String url = chain.resolveUrlPath(path, locations.subList(0, index));
		if (url != null)
			return url;

		// The URL path is the request path unchanged. Looking up the remote resource may fetch it,
		// because exists() updates it.
		if (getRemoteResource(path, locations.get(index)) != null)
			return path;

		return chain.resolveUrlPath(path, locations.subList(index + 1, locations.size()));
	}


	public void setExclusionPatterns(String[] exclusionPatterns)
	{
		this.exclusionPatterns = exclusionPatterns;
	}


	/**
	 * Only the first http or https location counts; any later one is passed on to the rest of the
	 * chain.
	 */
	private int indexOfHttpLocation(List<? extends Resource> locations)
	{
		for (int i = 0; i < locations.size(); i++)
		{
			try
			{
				String scheme = locations.get(i).getURI().getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					return i;
			}
			catch (IOException e)
			{
				LOG.trace("location {} has no URI: {}", locations.get(i), e.toString());
			}
		}
		return -1;
	}

	/**
	 * @return the existing resource for the path below the location, or null if the path is
	 *         excluded or no such resource exists
	 */
	private HttpResources.HttpResource getRemoteResource(String path, Resource location)
	{
		// Exclusions are checked before any remote lookup, so an excluded path never causes a
		// request.
		for (String pattern : this.exclusionPatterns)
		{
			if (this.matcher.match(pattern, path))
			{
				LOG.debug("{} is excluded by {}", path, pattern);
				return null;
			}
		}
		try
		{
			HttpResources.HttpResource resource = this.resources.getResource(location.getURI()).createRelative(path);
			// exists() fetches or revalidates the resource once its expiry has passed, so this
			// call may block on the network.
			return resource.exists() ? resource : null;
		}
		catch (IOException e)
		{
			LOG.warn("cannot resolve {} against {}: {}", path, location, e.toString());
			return null;
		}
	}

	/**
	 * Gzip-encoded content is handed as it is to a request that accepts gzip, and decoded for one
	 * that does not.
	 */
	private Resource serve(HttpServletRequest request, HttpResources.HttpResource resource)
	{
		if (!resource.gzipped)
			return resource;

		// A request without Accept-Encoding gets decoded content.
		String accepted = request.getHeader(HttpHeaders.ACCEPT_ENCODING);
		if (accepted != null && accepted.toLowerCase().contains("gzip"))
			return new ServedResource(resource, resource.data, "gzip");

		try
		{
			// getInputStream() decodes gzip. The whole decoded content is held in memory for this
			// one request.
			return new ServedResource(resource, StreamUtils.copyToByteArray(resource.getInputStream()), null);
		}
		catch (IOException e)
		{
			LOG.warn("cannot decode {}: {}", resource, e.toString());
			return null;
		}
	}


	/**
	 * The content of a remote resource, as it is served to one request, with the headers that the
	 * remote server sent for it.
	 */
	static class ServedResource extends AbstractResource
		implements EncodedResource, org.springframework.web.servlet.resource.HttpResource
	{
		private final HttpResources.HttpResource resource;
		private final byte[] content;
		private final String contentEncoding;


		ServedResource(HttpResources.HttpResource resource, byte[] content, String contentEncoding)
		{
			this.resource = resource;
			this.content = content;
			this.contentEncoding = contentEncoding;
		}


		@Override
		public InputStream getInputStream()
		{
			return new ByteArrayInputStream(this.content);
		}

		@Override
		public long contentLength()
		{
			// This is the length of the bytes served here, which for a decoded form is not the
			// length held by the remote resource.
			return this.content.length;
		}

		@Override
		public long lastModified()
		{
			return this.resource.lastModified();
		}

		@Override
		public String getContentEncoding()
		{
			return this.contentEncoding;
		}

		@Override
		public HttpHeaders getResponseHeaders()
		{
			HttpHeaders headers = new HttpHeaders();
			if (this.resource.contentType() != null)
				headers.set(HttpHeaders.CONTENT_TYPE, this.resource.contentType());
			if (this.contentEncoding != null)
				headers.set(HttpHeaders.CONTENT_ENCODING, this.contentEncoding);
			// The same path answers with gzip or decoded bytes depending on the request, so shared
			// caches must key on Accept-Encoding.
			headers.set(HttpHeaders.VARY, HttpHeaders.ACCEPT_ENCODING);
			return headers;
		}

		@Override
		public URI getURI()
		{
			return this.resource.getURI();
		}

		@Override
		public URL getURL() throws IOException
		{
			return this.resource.getURL();
		}

		@Override
		public String getFilename()
		{
			return this.resource.getFilename();
		}

		@Override
		public String getDescription()
		{
			// The encoding tells the forms of one resource apart, e.g. as keys of a cache
			return this.resource.getDescription() + (this.contentEncoding == null ? " decoded" : " " + this.contentEncoding);
		}
	}
}
