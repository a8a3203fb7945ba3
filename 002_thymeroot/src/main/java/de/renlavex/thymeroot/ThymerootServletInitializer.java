/*
 * Lets an external servlet container start the Spring Boot application, with Application as its
 * configuration source.
 */
package de.renlavex.thymeroot;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ThymerootServletInitializer extends SpringBootServletInitializer
{
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder)
	{
		// A container deployment calls configure instead of main, so the sources must be named
		// here.
		return builder.sources(Application.class);
	}
}
