/*
 * Checks that, with the protocol-resolver property switched on, the application context hands an
 * http: location to the HttpResources bean while a classpath: location still loads the usual way.
 */
package de.renlavex.httpresources;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Loads an http: location through the application context, with the protocol resolver switched
 * on.
 */
@SpringBootTest(properties = "renlavex.http-resources.protocol-resolver.enabled=true")
public class HttpResourceProtocolResolverIntegrationTest
{
  @Autowired
  HttpResources resources;

  @Autowired
  ApplicationContext context;


  @Test
  public void httpLocationIsLoadedThroughHttpResources()
  {
    // isSameAs requires the context to return the very instance that HttpResources gives for the
    // same URL, not just an equal one.
    assertThat(context.getResource("http://remote/hello")).isSameAs(resources.getResource("http://remote/hello"));
    // The classpath location shows that other prefixes keep the context's default loading while
    // the resolver is active.
    assertThat(context.getResource("classpath:/static/foo").exists()).isTrue();
  }


  @SpringBootApplication
  static class Application
  {
  }
}
