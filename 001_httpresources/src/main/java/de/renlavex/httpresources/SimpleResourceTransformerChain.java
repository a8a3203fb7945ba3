/*
 * Runs a list of ResourceTransformers through a shared cursor. Each transform call advances index,
 * hands the next transformer this chain, and steps back in the finally block once it returns.
 * After the outermost call, index is -1 again, so the chain can be reused, though one instance
 * serves one traversal at a time.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.web.servlet.resource.ResourceResolverChain;
import org.springframework.web.servlet.resource.ResourceTransformer;
import org.springframework.web.servlet.resource.ResourceTransformerChain;

/**
 * A {@link ResourceTransformerChain} that simply executes the configured transformers in order,
 * without doing anything else.
 */
public class SimpleResourceTransformerChain implements ResourceTransformerChain
{
	private final List<ResourceTransformer> transformers;
	private final ResourceResolverChain resolverChain;
	/**
	 * -1 means no transformer has run yet.
	 */
	private int index = -1;


	public SimpleResourceTransformerChain(
			List<ResourceTransformer> transformers,
			ResourceResolverChain resolverChain)
	{
		this.transformers = transformers;
		this.resolverChain = resolverChain;
	}

	@Override
	public ResourceResolverChain getResolverChain()
	{
		return this.resolverChain;
	}


	@Override
	public Resource transform(HttpServletRequest request, Resource resource) throws IOException
	{
		ResourceTransformer transformer = getNext();
		if (transformer == null)
		{
			return resource;
		}
		else
		{
			try
			{
				return transformer.transform(request, resource, this);
			}
			finally
			{
				index--;
			}
		}
	}

	private ResourceTransformer getNext()
	{
		Assert.state(
				this.index <= this.transformers.size(),
				"Current index exceeds the number of configured ResourceTransformer's");
		// At the end, e.g. index 1 with two transformers, or at once for an empty list where
		// size-1 is -1, null is returned and index stays put, so transform hands back the resource
		// unchanged.
		if (this.index == this.transformers.size()-1)
		{
			return null;
		}
		else
		{
			this.index++;
			return this.transformers.get(index);
		}
	}
}
