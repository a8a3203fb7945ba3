/*
 * Lets a Spring resource loader hand every location that starts with http: or https:, in any
 * letter case, to the shared HttpResources, so that it is served through its cache where it has
 * one.
 */
package de.renlavex.httpresources;

import org.springframework.core.io.ProtocolResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * A {@link ProtocolResolver}, that loads <code>http:</code> and <code>https:</code> locations
 * through {@link HttpResources}.
 */
public class HttpResourceProtocolResolver implements ProtocolResolver
{
	private final HttpResources resources;


	public HttpResourceProtocolResolver(HttpResources resources)
	{
		this.resources = resources;
	}


	@Override
	public Resource resolve(String location, ResourceLoader loader)
	{
		if (StringUtils.startsWithIgnoreCase(location, "http:") || StringUtils.startsWithIgnoreCase(location, "https:"))
			return this.resources.getResource(location);
		// Returning null lets the loader try its other resolvers and then load the location its
		// own way.
		return null;
	}
}
