package de.renlavex.thymeproxy;

import org.springframework.boot.autoconfigure.template.TemplateAvailabilityProvider;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafProperties;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;

/**
 * A {@link TemplateAvailabilityProvider} for Thymeleaf, that asks the given resource loader for the
 * template.
 *
 * Templates are looked up with the prefix and suffix of Thymeleaf's settings, so a resource loader,
 * that loads from remote servers, makes their templates available too.
 */
public class ThymeproxyTemplateAvailabilityProvider
implements TemplateAvailabilityProvider
{
  @Override
  public boolean isTemplateAvailable(String view, Environment environment, ClassLoader classLoader, ResourceLoader resourceLoader)
  {
    String prefix = environment.getProperty("spring.thymeleaf.prefix", ThymeleafProperties.DEFAULT_PREFIX);
    String suffix = environment.getProperty("spring.thymeleaf.suffix", ThymeleafProperties.DEFAULT_SUFFIX);
    // Builds the location Thymeleaf itself would resolve, e.g. "classpath:/templates/" + "index" +
    // ".html" with the defaults. A missing resource yields false, not an exception.
    return resourceLoader.getResource(prefix + view + suffix).exists();
  }
}
