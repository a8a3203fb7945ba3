package de.renlavex.httpresources;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

/**
 * A {@link ResourceViewResolver}, that is aware of resources from remote HTTP servers.
 *
 * For a {@link HttpResources.HttpResource}, the content type, content encoding and content length
 * reported by the remote server are used. If the content type is missing or cannot be parsed, the
 * {@link MediaType} is derived from the path instead.
 */
public class HttpResourceViewResolver extends ResourceViewResolver
{

	public HttpResourceViewResolver()
	{
	}


	public HttpResourceViewResolver(ResourceLoader loader)
	{
		super(loader);
	}

	public HttpResourceViewResolver(ResourceLoader loader, String prefix, String suffix)
	{
		this(loader);
		// Prefix and suffix are applied after construction through the parent setters, so
		// buildPath sees them.
		super.setPrefix(prefix);
		super.setSuffix(suffix);
	}


	@Override
	public ResourceView buildView(Resource resource)
	{
		if (resource instanceof HttpResources.HttpResource)
		{
			HttpResources.HttpResource httpResource = (HttpResources.HttpResource)resource;
			MediaType mediaType = null;
			// A missing remote content type falls back to the path-extension lookup of the parent.
			if (httpResource.contentType() == null)
			{
				mediaType = getMediaTypeForResource(resource);
			}
			else
			{
				try
				{
					mediaType = MediaType.parseMediaType(httpResource.contentType());
				}
				catch (InvalidMediaTypeException e)
				{
					// An unparsable remote content type is treated like a missing one rather than
					// failing the view.
					mediaType = getMediaTypeForResource(resource);
				}
			}
			// Unlike the parent, no IOException can arise here because the length comes from the
			// stored remote response, not from reading the resource. Encoded content is written as
			// the server sent it, since the header names its encoding.
			String contentEncoding = httpResource.getContentEncoding();
			return new ResourceView(
					contentEncoding == null ? resource : new HttpResourceResolver.ServedResource(httpResource, httpResource.data, contentEncoding),
					mediaType,
					contentEncoding,
					httpResource.contentLength());
		}
		else
		{
			return super.buildView(resource);
		}
	}
}
