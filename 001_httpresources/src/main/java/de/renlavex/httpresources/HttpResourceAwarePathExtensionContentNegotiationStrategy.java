package de.renlavex.httpresources;

import org.springframework.core.io.Resource;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.web.accept.PathExtensionContentNegotiationStrategy;

/**
 * A {@link PathExtensionContentNegotiationStrategy}, that answers the content type reported by the
 * remote server for a {@link HttpResources.HttpResource}.
 *
 * Everything else, and a resource without a usable content type, is answered by the strategy that
 * this one replaces.
 */
public class HttpResourceAwarePathExtensionContentNegotiationStrategy extends PathExtensionContentNegotiationStrategy
{
	private final PathExtensionContentNegotiationStrategy parent;


	public HttpResourceAwarePathExtensionContentNegotiationStrategy(PathExtensionContentNegotiationStrategy parent)
	{
		// The parent's extension-to-type mappings are copied, so a lookup by extension answers as
		// before; every resource that is not handled below goes back to the parent.
		super(parent.getMediaTypes());
		this.parent = parent;
	}


	@Override
	public MediaType getMediaTypeForResource(Resource resource)
	{
		// Only remote resources carry a type sent by their server; every other kind of resource
		// goes straight to the parent.
		if (resource instanceof HttpResources.HttpResource)
		{
			String contentType = ((HttpResources.HttpResource)resource).contentType();
			if (contentType != null)
			{
				try
				{
					return MediaType.parseMediaType(contentType);
				}
				catch (InvalidMediaTypeException e)
				{
					// An unparsable remote content type is treated like a missing one
				}
			}
		}
		// This is reached for other resources, for a missing remote type and for one that fails to
		// parse.
		return this.parent.getMediaTypeForResource(resource);
	}
}
