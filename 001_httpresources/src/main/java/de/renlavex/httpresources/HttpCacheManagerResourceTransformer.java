package de.renlavex.httpresources;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.web.servlet.resource.ResourceTransformer;
import org.springframework.web.servlet.resource.ResourceTransformerChain;

/**
 * A transformer that evicts a resource from the configured {@link Cache}, if it is a
 * {@link HttpResources.HttpResource}, that was modified, and then passes it on to the chain
 * without caching anything itself.
 */
public class HttpCacheManagerResourceTransformer implements ResourceTransformer
{
	private final static Logger LOG = LoggerFactory.getLogger(HttpCacheManagerResourceTransformer.class);

	private final Cache cache;


	public HttpCacheManagerResourceTransformer(CacheManager cacheManager, String cacheName)
	{
		// The cache name must resolve to an existing cache, otherwise the assertion in the other
		// constructor fails.
		this(cacheManager.getCache(cacheName));
	}

	public HttpCacheManagerResourceTransformer(Cache cache)
	{
		Assert.notNull(cache, "Cache is required");
		this.cache = cache;
	}


	/**
	 * Return the configured {@link Cache}.
	 */
	public Cache getCache()
	{
		return this.cache;
	}


	@Override
	public Resource transform(HttpServletRequest request, Resource resource, ResourceTransformerChain chain) throws IOException
	{
		// If a resource is modified, remove it from the cache
		if (resource instanceof HttpResources.HttpResource)
		{
			HttpResources.HttpResource httpResource = (HttpResources.HttpResource)resource;
			if (httpResource.isModified())
			{
				LOG.trace("evicting modified resource from cache: {}", resource);
				// Only evicts; whatever cache lookup and storage happens is left to other
				// transformers sharing the same cache, which therefore must run after this one.
				this.cache.evict(resource);
			}
		}

		// The chain result is returned without being stored here.
		return chain.transform(request, resource);
	}
}
