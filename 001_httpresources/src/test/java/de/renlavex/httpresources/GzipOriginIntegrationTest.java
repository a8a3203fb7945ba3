/*
 * Checks end to end that gzip content from a remote server passes through the auto-configured
 * resolver: it is handed on as sent to a client that accepts gzip, and decoded for one that does
 * not. The initializer starts a local HTTP server before the context is built and points the
 * resolver's source at its port, so /g.css, found in no static location, is fetched remotely. The
 * server is static so that the after-all hook can stop it.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;

import static de.renlavex.httpresources.HttpResourcesTest.content_gzipped;
import static de.renlavex.httpresources.HttpResourcesTest.str_content;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/**
 * Serves a stylesheet from a real remote server that sends it gzipped, through the client that
 * the auto-configuration builds.
 */
@SpringBootTest(properties = "renlavex.http-resources.resolver.enabled=true")
@ContextConfiguration(initializers = GzipOriginIntegrationTest.Origin.class)
@AutoConfigureMockMvc
public class GzipOriginIntegrationTest
{
  /**
   * Set by the initializer while the context starts and read again when the tests end, since the
   * initializer and the test are separate instances.
   */
  static HttpServer server;

  @Autowired
  MockMvc mvc;


  @Test
  public void gzipContentIsHandedOnAsSentOrDecoded() throws Exception
  {
    mvc
        .perform(get("/g.css").header("Accept-Encoding", "gzip"))
        .andExpect(header().string("Content-Encoding", "gzip"))
        .andExpect(content().bytes(content_gzipped));
    // Without Accept-Encoding the resolver decodes the bytes, so no Content-Encoding header is
    // sent and the body is the plain text.
    mvc
        .perform(get("/g.css"))
        .andExpect(header().doesNotExist("Content-Encoding"))
        .andExpect(content().string(str_content));
  }

  @AfterAll
  static void stopServer()
  {
    server.stop(0);
  }


  /**
   * Starts the remote server on a free port of localhost and points the sources at it.
   */
  static class Origin implements ApplicationContextInitializer<ConfigurableApplicationContext>
  {
    @Override
    public void initialize(ConfigurableApplicationContext context)
    {
      try
      {
        // Port 0 lets the system pick a free port, which is read back below to build the source
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      server.createContext("/g.css", exchange ->
      {
        exchange.getResponseHeaders().set("Content-Type", "text/css");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(200, content_gzipped.length);
        try (OutputStream out = exchange.getResponseBody())
        {
          out.write(content_gzipped);
        }
      });
      server.start();
      // Applied before the context refreshes, so the resolver configuration sees this source when
      // it registers the resource handler.
      TestPropertyValues
          .of("renlavex.http-resources.resolver.sources=http://localhost:" + server.getAddress().getPort() + "/")
          .applyTo(context);
    }
  }


  @SpringBootApplication
  static class Application
  {
  }
}
