package de.renlavex.thymeroot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.DefaultRequestToViewNameTranslator;

/**
 * Renders the Thymeleaf template named by the request path, for every path that matches one of
 * the patterns in <code>thymeroot.patterns</code>; the root renders the template
 * <code>index</code>.
 */
@SpringBootApplication
public class Application
implements WebMvcConfigurer
{
  public static void main(String[] args)
  {
    SpringApplication.run(Application.class, args);
  }


  /**
   * Turns a request path into the name of a view: "/foo/bar.html" into "foo/bar".
   */
  @Bean
  public RequestToViewNameTranslator viewNameTranslator()
  {
    return new DefaultRequestToViewNameTranslator();
  }

  /**
   * The translator would turn "/" into an empty name, so the root is given the view index
   * explicitly.
   */
  @Override
  public void addViewControllers(ViewControllerRegistry registry)
  {
    // Without a view controller, the mapping that ThymerootBeanPostProcessor fills is not built
    registry.addViewController("/").setViewName("index");
  }
}
