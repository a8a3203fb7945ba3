package de.renlavex.httpresources;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The settings of {@link HttpResourcesAutoConfiguration}, under the prefix
 * <code>renlavex.http-resources</code>.
 *
 * The parts are switched on by <code>resolver.enabled</code>, <code>loader.enabled</code> and
 * <code>protocol-resolver.enabled</code>.
 */
@ConfigurationProperties(prefix = "renlavex.http-resources")
public class HttpResourcesProperties
{
	/**
	 * The nested settings are created once and filled through their getters when the properties
	 * are bound, so no setters are needed.
	 */
	private final Resolver resolver = new Resolver();
	private final Loader loader = new Loader();


	public Resolver getResolver()
	{
		return this.resolver;
	}

	public Loader getLoader()
	{
		return this.loader;
	}


	/**
	 * With no sources, no remote location is added, and the resolver leaves every request to the
	 * rest of the chain.
	 */
	public static class Resolver
	{
		/**
		 * The remote locations, that are added after the static locations.
		 */
		private List<String> sources = new ArrayList<>();
		/**
		 * Ant patterns of the paths, that are never looked up remotely.
		 */
		private String[] exclusionPatterns = new String[0];


		public List<String> getSources()
		{
			return this.sources;
		}

		public void setSources(List<String> sources)
		{
			this.sources = sources;
		}

		public String[] getExclusionPatterns()
		{
			return this.exclusionPatterns;
		}

		public void setExclusionPatterns(String[] exclusionPatterns)
		{
			this.exclusionPatterns = exclusionPatterns;
		}
	}

	/**
	 * With no sources, the loader behaves like DefaultResourceLoader.
	 */
	public static class Loader
	{
		/**
		 * The locations, that a plain path is looked up in, in order.
		 */
		private List<String> sources = new ArrayList<>();


		public List<String> getSources()
		{
			return this.sources;
		}

		public void setSources(List<String> sources)
		{
			this.sources = sources;
		}
	}
}
