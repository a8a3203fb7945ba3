package de.renlavex.httpresources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Creates {@link HttpResources} and switches on the parts of the library by the properties
 * under <code>renlavex.http-resources</code> (see {@link HttpResourcesProperties}).
 *
 * It runs before Spring MVC's auto-configuration, so that the resource loader is in place before
 * the resource handlers load their locations, and the remote resource handler before the default
 * one.
 */
@Configuration
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
@EnableConfigurationProperties({ HttpResourcesProperties.class, ResourceProperties.class, WebMvcProperties.class })
public class HttpResourcesAutoConfiguration
{
	@Bean
	@ConditionalOnMissingBean
	public HttpResources httpResources()
	{
		// With content compression disabled, the client neither asks for nor decodes gzip, so
		// HttpResources stores the bytes and Content-Encoding as the server sent them. Entries of
		// this cache are never evicted.
		return new HttpResources(HttpClients.custom().disableContentCompression().build(), new ConcurrentMapCache("http-resources"));
	}

	/**
	 * Static resources from remote servers are served with the content type that their server
	 * sent.
	 */
	@Bean
	@ConditionalOnMissingBean
	public static ResourceChainPostProcessor resourceChainPostProcessor()
	{
		return new ResourceChainPostProcessor();
	}


	@Configuration
	@ConditionalOnProperty(prefix = "renlavex.http-resources.resolver", name = "enabled")
	@Order(Ordered.HIGHEST_PRECEDENCE)
	static class ResolverConfiguration implements WebMvcConfigurer
	{
		private final HttpResourcesProperties properties;
		private final ResourceProperties resourceProperties;
		private final WebMvcProperties mvcProperties;
		private final HttpResources resources;


		ResolverConfiguration(
				HttpResourcesProperties properties,
				ResourceProperties resourceProperties,
				WebMvcProperties mvcProperties,
				HttpResources resources)
		{
			this.properties = properties;
			this.resourceProperties = resourceProperties;
			this.mvcProperties = mvcProperties;
			this.resources = resources;
		}


		@Bean
		public HttpResourceResolver httpResourceResolver()
		{
			HttpResourceResolver resolver = new HttpResourceResolver(this.resources);
			resolver.setExclusionPatterns(this.properties.getResolver().getExclusionPatterns());
			return resolver;
		}

		/**
		 * Registers the handler of the static path pattern before Spring MVC's default does, with
		 * the remote sources after the static locations.
		 */
		@Override
		public void addResourceHandlers(ResourceHandlerRegistry registry)
		{
			// The list is copied so it can be extended. Remote sources go after the static
			// locations, so local files win.
			List<String> locations = new ArrayList<>(Arrays.asList(this.resourceProperties.getStaticLocations()));
			locations.addAll(this.properties.getResolver().getSources());
			registry
					.addResourceHandler(this.mvcProperties.getStaticPathPattern())
					.addResourceLocations(locations.toArray(new String[0]))
					.resourceChain(false)
					.addResolver(httpResourceResolver());
		}
	}

	@Configuration
	@ConditionalOnProperty(prefix = "renlavex.http-resources.loader", name = "enabled")
	static class LoaderConfiguration
	{
		LoaderConfiguration(GenericApplicationContext context, HttpResourcesProperties properties, HttpResources resources)
		{
			// This replaces the resource loader of the whole context, so every getResource() on
			// the context goes through the source chain.
			context.setResourceLoader(new SpringResourceChainResourceLoader(resources, properties.getLoader().getSources()));
		}
	}

	@Configuration
	@ConditionalOnProperty(prefix = "renlavex.http-resources.protocol-resolver", name = "enabled")
	static class ProtocolResolverConfiguration
	{
		ProtocolResolverConfiguration(GenericApplicationContext context, HttpResources resources)
		{
			context.addProtocolResolver(new HttpResourceProtocolResolver(resources));
		}
	}
}
