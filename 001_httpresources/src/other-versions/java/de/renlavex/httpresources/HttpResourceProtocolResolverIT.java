package de.renlavex.httpresources;

import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import static de.renlavex.httpresources.TestUtil.CONTENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockserver.verify.VerificationTimes.exactly;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;


/**
 * Enabling the protocol resolver lets context.getResource resolve the http location used in
 * getRemoteHtml. The **.txt exclusion is configured, but no test here requests a .txt file.
 */
@SpringBootTest({
    "renlavex.http-resources.protocol-resolver.enabled=true",
    "renlavex.http-resources.resolver.exclusion-patterns=**.txt"
})
public class HttpResourceProtocolResolverIT extends IntegrationTestBase
{
  private final static Logger LOG = LoggerFactory.getLogger(HttpResourceProtocolResolverIT.class);

  @Autowired
  HttpResources resources;
  @Autowired
  WebApplicationContext context;
  @Value("classpath:remote/remote.html")
  Resource html;

  MockMvc mvc;


  @BeforeEach
  public void setUp()
  {
    // Hiermit wird der Zustand des Cache für jeden einzelnen Test-Case neu
    // initialisiert.
    resources.getCache().clear();

    this.mvc = MockMvcBuilders
        .webAppContextSetup(context)
        .alwaysDo(print())
        .build();
  }

  // Lokale und entfernte Ressourcen werden über die Resource-Handler-Kette
  // abgerufen. Anschließend wird geprüft, welche davon beim Mockserver
  // angefragt wurden.
  @Test
  public void testResourceHandling() throws Exception
  {
    LOG.info("<-- start of test-case");

    // Der /foo-endpunkt muss von der clientseite lokalisiert werden und damit
    // nicht das Mockserver abgefragt werden
    mvc.perform(get(URI.create("http://test/foo")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().string("FOO\n"));

    // Der /bar-endpunkt muss von der clientseite lokalisiert werden und damit
    // nicht das Mockserver abgefragt werden
    mvc.perform(get(URI.create("http://test/bar")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().string("BAR\n"));

    // /hello ist im Classpath nicht vorhanden und wird daher vom Mockserver
    // geliefert
    mvc.perform(get(URI.create("http://test/hello")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().bytes(CONTENT));

    // "/remote.html" ist nur am Remoteserver vorhanden und wird daher mit
    // dem Inhalt ausgeliefert, der im Mock-server konfiguriert wurde
    // (ebenfalls im Ressourcenpfad im classpath vorhanden)
    mvc.perform(get(URI.create("http://test/remote.html")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.TEXT_HTML_VALUE))
        .andExpect(content().bytes(FileCopyUtils.copyToByteArray(html.getInputStream())));

    // Die ausgelieferte Version von "/foobar" ist die vom Server (also "FOOBAR")
    mvc.perform(get(URI.create("http://test/foobar")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().string("FOOBAR\n"));

    // Weitere Abrufe von /hello werden aus dem Cache bedient
    mvc.perform(get(URI.create("http://test/hello")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().bytes(CONTENT));

    // Together with the request above, there are three more requests for /hello. If any of them
    // reached the server, the count checked below would rise above one.
    mvc.perform(get(URI.create("http://test/hello")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().bytes(CONTENT));

    mvc.perform(get(URI.create("http://test/hello")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().bytes(CONTENT));

    // Hiermit wird nun abgesichert, dass die lokal ausgelieferten Ressourcen
    // nicht beim Server-remote angefragt wurden
    server.verify(FETCH("/foo"), exactly(0));
    server.verify(FETCH("/bar"), exactly(0));
    // Hiermit wird nun abgesichert, dass /hello trotz mehrfacher Abrufe nur
    // einmal beim Server remote angefragt wurde
    server.verify(FETCH("/hello"), exactly(1));
    // Nachweis, dass die entfernten Endpunkte genau einmal angefragt wurden
    server.verify(FETCH("/remote.html"), exactly(1));
    server.verify(FETCH("/foobar"), exactly(1));
  }

  // Die zu ladende Ressource wird hier nicht per MockMvc, sondern
  // programmseitig über den Spring Boot Application Context geladen.
  @Test
  public void testFetchExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Es wird sichergestellt, dass die Ressource vom Server geladen wird sowie,
    // dass sie dem Client zur Verfügung gestellt wird
    getRemoteHtml();

    // Nachweis, dass der Endpunkt *genau einmal* angefragt wurde
    server.verify(FETCH("/remote.html"), exactly(1));
  }

  // Dabei wird getestet, ob...
  //  1) alle Abrufe den erwarteten Inhalt liefern
  //  2) das remote dabei nur einmal angefragt wurde
  @Test
  public void testCachingOfExisting() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Die Ressource wird achtmal abgerufen
    getRemoteHtml();
    // All eight calls must still produce only one request at the mock server.
    getRemoteHtml();
    getRemoteHtml();
    getRemoteHtml();
    getRemoteHtml();
    getRemoteHtml();
    getRemoteHtml();
    getRemoteHtml();

    // Hiermit wird nun abgesichert, dass die Ressource, unabhänig von der
    // Anzahl der Zugriffe auf den Endpunkt, nur einmal vom Server angefragt
    // wurde
    server.verify(FETCH("/remote.html"), exactly(1));
  }

  // This goes through the application context instead of MockMvc, so only the protocol resolver
  // and the cache are exercised. Both sides are decoded as UTF-8 before they are compared.
  private void getRemoteHtml() throws Exception {
    Resource resource = context.getResource(address("/remote.html"));
    assertNotNull(resource);
    assertTrue(resource.exists());

    String expected = FileCopyUtils.copyToString(new InputStreamReader(html.getInputStream(), Charset.forName("UTF-8")));
    String content = FileCopyUtils.copyToString(new InputStreamReader(resource.getInputStream(), Charset.forName("UTF-8")));
    assertEquals(expected, content);
  }


  // Eine am Mockserver nicht vorhandene Ressource existiert nicht.
  @Test
  public void testFetchNonExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Hiermit wird nun sichergestellt, dass der Endpunkt /peter.html nicht
    // erreichbar ist
    getNonExistingHtml();

    // Der Mockserver wurde dabei genau einmal angefragt
    server.verify(FETCH("/peter.html"), exactly(1));
  }

  // Negative Ergebnisse werden nicht gecacht: jeder Abruf erreicht den
  // Mockserver.
  @Test
  public void testCachingOfNonExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Sieben Abrufe der nicht vorhandenen Ressource
    getNonExistingHtml();
    // Seven calls in all. Each one must reach the server, because the test expects exactly(7).
    getNonExistingHtml();
    getNonExistingHtml();
    getNonExistingHtml();
    getNonExistingHtml();
    getNonExistingHtml();
    getNonExistingHtml();

    // Jeder der sieben Abrufe hat den Mockserver erreicht
    server.verify(FETCH("/peter.html"), exactly(7));
  }

  private void getNonExistingHtml() throws Exception
  {
    Resource resource = context.getResource(address("/peter.html"));
    // The resolver still hands back a resource object for a missing path; only exists() reports
    // that it is absent.
    assertNotNull(resource);
    assertFalse(resource.exists());
  }


  // Unlike HttpResourceResolverIT, no resolver is added here. The http location is turned into a
  // resource through the application context, where the enabled protocol resolver applies.
  @SpringBootApplication
  public static class Application implements WebMvcConfigurer
  {
    @Autowired
    ClientAndServer server;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry)
    {
      LOG.info(
          "{} resource-handler for static location {}",
          registry.hasMappingForPattern("/**") ? "Overwriting" : "Setting",
          "/**");
      // The first location holding the path wins. /foo and /bar are found on the classpath before
      // the mock server is asked, and classpath:/fallback/ is consulted only after the server.
      // resourceChain(false) adds no caching resolver, so repeat hits are absorbed only by the
      // HttpResources cache that these tests count.
      registry
          .addResourceHandler("/**")
          .addResourceLocations(
              "classpath:/static/",
              "classpath:/public/",
              "http://localhost:" + server.getLocalPort(),
              "classpath:/fallback/")
          .resourceChain(false);
    }
  }
}
