package de.renlavex.httpresources;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.ResourceUtils;

/**
 * A {@link org.springframework.core.io.ResourceLoader}, that asks a chain of sources in order.
 *
 * Absolute <code>http:</code> and <code>https:</code> locations are loaded through
 * {@link HttpResources}, other locations with a prefix like <code>classpath:</code> as the
 * {@link DefaultResourceLoader} loads them. A plain path is looked up relative to each source
 * (e.g. <code>classpath:/static/</code> or <code>http://remote/</code>), and the first resource
 * that exists is returned. Without sources, it loads as the {@link DefaultResourceLoader} does.
 */
public class SpringResourceChainResourceLoader extends DefaultResourceLoader
{
	private final static Logger LOG = LoggerFactory.getLogger(SpringResourceChainResourceLoader.class);

	private final List<String> sources;


	public SpringResourceChainResourceLoader()
	{
		// Without HttpResources, http locations are loaded as DefaultResourceLoader loads them.
		this(null, Collections.emptyList());
	}

	public SpringResourceChainResourceLoader(HttpResources resources, List<String> sources)
	{
		if (resources != null)
			addProtocolResolver(new HttpResourceProtocolResolver(resources));
		this.sources = sources;
	}


	@Override
	public Resource getResource(String location)
	{
		// Any location with a URL prefix, such as "classpath:" or "http:", is loaded directly
		// rather than looked up in the sources.
		if (this.sources.isEmpty() || ResourceUtils.isUrl(location))
			return super.getResource(location);

		for (String source : this.sources)
		{
			try
			{
				Resource resource = getResource(source).createRelative(location);
				if (resource.exists())
				{
					LOG.debug("found {} in {}", location, source);
					return resource;
				}
			}
			catch (IOException e)
			{
				LOG.warn("cannot look up {} in {}: {}", location, source, e.toString());
			}
		}
		// Where no source has the path, a resource is still returned, and it may not exist.
		return super.getResource(location);
	}
}
