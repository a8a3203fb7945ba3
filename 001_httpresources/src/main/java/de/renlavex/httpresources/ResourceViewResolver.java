/*
 * Resolves a view name to a Resource and renders its bytes. resolveViewName wraps the name in
 * prefix and suffix and loads it through the ResourceLoader. buildView then attaches a media type
 * from the path extension, a content encoding when the resource is an EncodedResource, and the
 * content length. The resulting ResourceView writes the whole resource through
 * ResourceHttpMessageConverter, or, when a Range header is present, one or more regions through
 * ResourceRegionHttpMessageConverter. afterPropertiesSet must run before the first resolution: it
 * supplies a default loader, both converters and the media type strategy, which has no setter.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourceRegion;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.accept.PathExtensionContentNegotiationStrategy;
import org.springframework.web.accept.ServletPathExtensionContentNegotiationStrategy;
import org.springframework.web.context.support.WebApplicationObjectSupport;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.resource.EncodedResource;

/**
 * A view resolver to render a {@link Resource}.
 *
 * Because {@link org.springframework.core.io.Resource} does not provide a way to carry the
 * {@link MediaType}, this view resolver is mainly suited to render static content with fixed file extensions,
 * that have a single MediaType assigned through the {@link PathExtensionContentNegotiationStrategy}.
 */
public class ResourceViewResolver extends WebApplicationObjectSupport
	implements ViewResolver, Ordered, InitializingBean
{
	private ResourceLoader loader;
	private ContentNegotiationManager contentNegotiationManager;
	private PathExtensionContentNegotiationStrategy contentNegotiationStrategy;
	private ResourceHttpMessageConverter resourceHttpMessageConverter;
	private ResourceRegionHttpMessageConverter resourceRegionHttpMessageConverter;
	private String prefix;
	private String suffix;
	/**
	 * A lower value is consulted earlier, so this resolver is asked just before any resolver left
	 * at LOWEST_PRECEDENCE.
	 */
	private int order = Ordered.LOWEST_PRECEDENCE - 5;


	public ResourceViewResolver() {}

	public ResourceViewResolver(ResourceLoader loader)
	{
		this.loader = loader;
	}

	public ResourceViewResolver(ResourceLoader loader, String prefix, String suffix)
	{
		this(loader);
		this.prefix = prefix;
		this.suffix = suffix;
	}


	@Override
	public View resolveViewName(String name, Locale locale)
	{
		// A null from buildView tells the dispatcher to try the next ViewResolver in order.
		return buildView(this.loader.getResource(buildPath(name, locale)));
	}

	/**
	 * The locale is ignored. Example: prefix "static/", name "app" and suffix ".js" give
	 * "static/app.js"; with neither set the name is returned as is.
	 */
	protected String buildPath(String name, Locale locale)
	{
		if (this.suffix == null && this.prefix == null)
			return name;

		StringBuilder builder = new StringBuilder();
		if (this.prefix != null)
			builder.append(this.prefix);
		builder.append(name);
		if (this.suffix != null)
			builder.append(this.suffix);
		return builder.toString();
	}


	/**
	 * Yields null for a null resource or when contentLength throws an IOException, so such
	 * resources fall through to later resolvers; HttpResourceViewResolver overrides this to take
	 * the metadata from the remote response.
	 */
	protected ResourceView buildView(Resource resource)
	{
		if (resource == null)
			return null;

		try
		{
			return new ResourceView(
					resource,
					getMediaTypeForResource(resource),
					(resource instanceof EncodedResource) ? ((EncodedResource)resource).getContentEncoding() : null,
					resource.contentLength());
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Relies on the strategy created in afterPropertiesSet; until that call the field is unset.
	 */
	protected MediaType getMediaTypeForResource(Resource resource)
	{
		return this.contentNegotiationStrategy.getMediaTypeForResource(resource);
	}


	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Defaults are filled in only for fields still unset, so values given through the
		// constructors or setters survive.
		if (this.loader == null)
		{
			this.loader = new SpringResourceChainResourceLoader();
		}

		if (this.resourceHttpMessageConverter == null)
		{
			this.resourceHttpMessageConverter = new ResourceHttpMessageConverter();
		}

		if (this.resourceRegionHttpMessageConverter == null)
		{
			this.resourceRegionHttpMessageConverter = new ResourceRegionHttpMessageConverter();
		}

		this.contentNegotiationStrategy = initContentNegotiationStrategy();
	}


	public void setOrder(int order)
	{
		this.order = order;
	}

	@Override
	public int getOrder()
	{
		return this.order;
	}

	public ResourceLoader getResourceLoader()
	{
		return this.loader;
	}

	public void setResourceLoader(ResourceLoader loader) {
		this.loader = loader;
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getSuffix()
	{
		return this.suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}


	@SuppressWarnings("unchecked")
	protected PathExtensionContentNegotiationStrategy initContentNegotiationStrategy()
	{
		// The mappings of a configured manager's path-extension strategy are copied into a new
		// map, so this resolver's strategy does not share the manager's map; without a manager the
		// map stays null.
		Map<String, MediaType> mediaTypes = null;
		if (getContentNegotiationManager() != null)
		{
			PathExtensionContentNegotiationStrategy strategy = getContentNegotiationManager().getStrategy(PathExtensionContentNegotiationStrategy.class);
			if (strategy != null)
			{
				mediaTypes = new HashMap<String, MediaType>(strategy.getMediaTypes());
			}
		}
		// With a servlet context the servlet variant is used, which can also consult the
		// container's MIME type mappings.
		return getServletContext() != null ?
				new ServletPathExtensionContentNegotiationStrategy(getServletContext(), mediaTypes) :
				new PathExtensionContentNegotiationStrategy(mediaTypes);
	}

	/**
	 * Views read the resolver's converter fields at render time, so a converter replaced later
	 * takes effect for views already built.
	 */
	public void setResourceHttpMessageConverter(ResourceHttpMessageConverter resourceHttpMessageConverter)
	{
		this.resourceHttpMessageConverter = resourceHttpMessageConverter;
	}

	public ResourceHttpMessageConverter getResourceHttpMessageConverter()
	{
		return this.resourceHttpMessageConverter;
	}

	public void setResourceRegionHttpMessageConverter(ResourceRegionHttpMessageConverter resourceRegionHttpMessageConverter)
	{
		this.resourceRegionHttpMessageConverter = resourceRegionHttpMessageConverter;
	}

	public ResourceRegionHttpMessageConverter getResourceRegionHttpMessageConverter()
	{
		return this.resourceRegionHttpMessageConverter;
	}

	public void setContentNegotiationManager(ContentNegotiationManager manager)
	{
		this.contentNegotiationManager = manager;
	}

	public ContentNegotiationManager getContentNegotiationManager()
	{
		return this.contentNegotiationManager;
	}


	/**
	 * Holds what is needed to write one resource; as an inner class, render uses the enclosing
	 * resolver's converters.
	 */
	public class ResourceView implements View
	{
		private final Resource resource;
		private final MediaType mediaType;
		private final String contentEncoding;
		private final long contentLength;


		public ResourceView(
				Resource resource,
				MediaType mediaType,
				String contentEncoding,
				long contentLength)
		{
			this.resource = resource;
			this.mediaType = mediaType;
			this.contentEncoding = contentEncoding;
			this.contentLength = contentLength;
		}

		@Override
		public String getContentType()
		{
			return this.mediaType == null ? null : this.mediaType.toString();
		}

		@Override
		public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			// The stream is opened before anything is written, so a resource that cannot be opened
			// fails render with no headers set.
			try (InputStream inputStream = this.resource.getInputStream())
			{
				ServletServerHttpResponse message = new ServletServerHttpResponse(response);
				// Without a Range header the whole resource is written with the precomputed
				// headers; with one, setHeaders is skipped and the region converter sets them, all
				// but the content encoding.
				if (request.getHeader(HttpHeaders.RANGE) == null)
				{
					setHeaders(response);
					ResourceViewResolver.this.resourceHttpMessageConverter.write(this.resource, this.mediaType, message);
				}
				else
				{
					response.setHeader(HttpHeaders.ACCEPT_RANGES, "bytes");
					if (this.contentEncoding != null)
					{
						response.setHeader(HttpHeaders.CONTENT_ENCODING, this.contentEncoding);
					}
					ServletServerHttpRequest inputMessage = new ServletServerHttpRequest(request);
					try
					{
						List<HttpRange> httpRanges = inputMessage.getHeaders().getRange();
						// 206 is set before writing; a malformed or unsatisfiable range throws
						// below, and sendError then replaces it with 416.
						response.setStatus(HttpStatus.PARTIAL_CONTENT.value());
						if (httpRanges.size() == 1)
						{
							// Example: "Range: bytes=0-99" on a 1000-byte resource yields one
							// 100-byte region starting at 0; several ranges are written as a
							// multipart/byteranges body.
							ResourceRegion resourceRegion = httpRanges.get(0).toResourceRegion(this.resource);
							ResourceViewResolver.this.resourceRegionHttpMessageConverter.write(resourceRegion, this.mediaType, message);
						}
						else
						{
							ResourceViewResolver.this.resourceRegionHttpMessageConverter.write(HttpRange.toResourceRegions(httpRanges, this.resource), this.mediaType, message);
						}
					}
					catch (IllegalArgumentException ex)
					{
						response.setHeader(HttpHeaders.CONTENT_RANGE, "bytes */" + this.resource.contentLength());
						response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					}
				}
			}
		}

		/**
		 * @return The underlying resource.
		 */
		public Resource getResource()
		{
			return this.resource;
		}

		/**
		 * Set the HTTP headers to the response.
		 *
		 * @param response the {@link HttpServletResponse} to set the headers.
		 */
		protected void setHeaders(HttpServletResponse response)
		{
			// A null media type, a length of zero or below, or a null encoding each leave the
			// matching header unset.
			if (this.mediaType != null)
			{
				response.setContentType(this.mediaType.toString());
			}
			if (this.contentLength > 0)
			{
				response.setContentLengthLong(this.contentLength);
			}
			if (this.contentEncoding != null)
			{
				response.setHeader(HttpHeaders.CONTENT_ENCODING, this.contentEncoding);
			}
		}
	}
}
