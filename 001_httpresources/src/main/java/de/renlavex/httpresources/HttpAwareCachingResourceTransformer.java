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
 * A transformer that works similar to the {@link org.springframework.web.servlet.resource.CachingResourceTransformer},
 * but evicts a resource from the cache, if it is a {@link HttpResources.HttpResource}, that was modified.
 */
public class HttpAwareCachingResourceTransformer implements ResourceTransformer
{
	private final static Logger LOG = LoggerFactory.getLogger(HttpAwareCachingResourceTransformer.class);

	private final Cache cache;


	public HttpAwareCachingResourceTransformer(CacheManager cacheManager, String cacheName)
	{
		// The cache name must resolve to an existing cache, otherwise the assertion in the other
		// constructor fails.
		this(cacheManager.getCache(cacheName));
	}

	public HttpAwareCachingResourceTransformer(Cache cache)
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
		// If a resource is modified, remove its cached transformation from the cache
		if (resource instanceof HttpResources.HttpResource)
		{
			HttpResources.HttpResource httpResource = (HttpResources.HttpResource)resource;
			if (httpResource.isModified())
			{
				LOG.trace("evicting modified resource from cache: {}", resource);
				// Evicting before the lookup is what makes a changed remote resource miss the
				// cache, so the stale transformation is rebuilt below instead of being served
				// again.
				this.cache.evict(resource);
			}
		}

		// The resource itself is the cache key, so lookups depend on the equals and hashCode of
		// the resource implementation.
		Resource transformed = this.cache.get(resource, Resource.class);
		if (transformed != null)
		{
			LOG.trace("found match: {}", transformed);
			return transformed;
		}
		// On a miss the rest of the chain runs and its result is stored, even when it is the
		// untransformed input.
		transformed = chain.transform(request, resource);
		LOG.trace("putting transformed resource in cache: {}", transformed);
		this.cache.put(resource, transformed);
		return transformed;
	}
}
