package de.renlavex.httpresources;

import java.net.URI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.verify.VerificationTimes;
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
import static org.mockserver.verify.VerificationTimes.exactly;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;


/**
 * With the resolver enabled and **.txt excluded, hallo.txt, welt.txt and fallback.txt must never
 * reach the mock server, whether or not a local copy exists.
 */
@SpringBootTest({
    "renlavex.http-resources.resolver.enabled=true",
    "renlavex.http-resources.resolver.exclusion-patterns=**.txt"
})
public class HttpResourceResolverIT extends IntegrationTestBase
{
  private final static Logger LOG = LoggerFactory.getLogger(HttpResourceResolverIT.class);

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


  /**
   * The test requests local and remote resources through the chain of
   * resource-handlers and verifies, which of them were fetched from the
   * mock-server.
   */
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
    mvc.perform(get(URI.create("http://foo.bar/remote.html")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.TEXT_HTML_VALUE))
        .andExpect(content().bytes(FileCopyUtils.copyToByteArray(html.getInputStream())));

    // Die ausgelieferte Version von "/foobar" ist die vom Server (also "FOOBAR")
    mvc.perform(get(URI.create("http://test/foobar")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
        .andExpect(content().string("FOOBAR\n"));

    // Hiermit wird nun abgesichert, dass die lokal ausgelieferten Ressourcen
    // nicht beim Server-remote angefragt wurden
    server.verify(FETCH("/foo"), exactly(0));
    server.verify(FETCH("/bar"), exactly(0));
    // Nachweis, dass die entfernten Endpunkte *genau einmal* angefragt wurden
    server.verify(FETCH("/hello"), exactly(1));
    server.verify(FETCH("/remote.html"), exactly(1));
    server.verify(FETCH("/foobar"), exactly(1));
  }


  /**
   * The test makes sure, that a resource can be fetched from a remote server.
   * It ensures, that the mocked endpoint is queried and the result is delivered in the response.
   */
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

  /**
   * The test makes sure, that multiple accesses to a resource (it is repeated 8 times) results in only one access to
   * the remote server.
   *
   * This is ensured by verifying the requests, that reached the mock-server.
   */
  @Test
  public void testCachingOfExisting() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Hiermit wird sichergestellt, dass die Ressource dem Klienten bei jedem
    // Abruf in Form einer 200er Response angeboten wird
    getRemoteHtml();
    // Each of the eight calls must return 200 with the full HTML, including the ones served from
    // the cache.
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

  private void getRemoteHtml() throws Exception {
    mvc.perform(get(URI.create("http://foo.bar/remote.html")))
      .andExpect(status().isOk())
      .andExpect(content().contentType(MediaType.TEXT_HTML_VALUE))
      .andExpect(content().bytes(FileCopyUtils.copyToByteArray(html.getInputStream())));
  }


  /**
   * The test makes sure, that accessing a non-existent resource on the remote server produces an 404 on the client side.
   */
  @Test
  public void testFetchNonExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Hiermit wird nun sichergestellt, dass der Endpunkt /peter.html nicht
    // erreichbar ist (er muss 404 liefern)
    getNonExistingHtml();

    // Der Mockserver wurde dabei genau einmal angefragt
    server.verify(FETCH("/peter.html"), exactly(1));
  }

  /**
   * The test makes sure, that negative results are not cached: every access to a resource, that does not exist on
   * the remote server, reaches the remote server again.
   */
  @Test
  public void testCachingOfNonExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Sieben Abrufe der nicht vorhandenen Ressource
    getNonExistingHtml();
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
    // A resource missing at the server must end in 404, not in an error status. Because negative
    // results are not cached, every call reaches the server.
    mvc.perform(get(URI.create("http://foo.bar/peter.html")))
      .andExpect(status().isNotFound())
    ;
  }


  /**
   * The test makes sure, that an excluded resource is not fetched from the remote server, but served from the
   * fallback location on the classpath.
   */
  @Test
  public void testFetchExistingExcludedWithFallback() throws Exception
  {
    // The exclusion pattern makes the resolver skip the remote location, so classpath:/fallback/
    // serves the file. The text/plain type follows from the .txt extension.
    LOG.info("<-- Start of test-case");

    // fallback.txt ist ausgeschlossen und wird aus den /fallback-Resourcen
    // (ein vom classpath eingebundener Ordner) geliefert
    mvc.perform(get(URI.create("http://foo.bar/fallback.txt")))
        .andExpect(status().isOk())
        .andExpect(content().contentType(MediaType.TEXT_PLAIN_VALUE))
        .andExpect(content().string("FALLBACK\n"));

    // Mithin wird eben doch nicht versucht die Ressource von MockServer
    // anzufragen
    server.verify(FETCH("/fallback.txt"), VerificationTimes.exactly(0));
  }


  /**
   * The test makes sure, that an excluded resource without a fallback results in a 404, without accessing the
   * remote server.
   */
  @Test
  public void testFetchExistingExcludedWithoutFallback() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Hiermit wird wieder sichergestellt, dass keine remote verfügbare Recource geladen wurde
    mvc.perform(get(URI.create("http://foo.bar/hallo.txt")))
        .andExpect(status().isNotFound());

    // The exclusion holds even when no local copy exists: the server is not asked, and the result
    // is a plain 404.
    server.verify(FETCH("/hallo.txt"), VerificationTimes.exactly(0));
  }


  /**
   * The test makes sure, that an excluded resource, that exists nowhere, results in a 404, without accessing the
   * remote server.
   */
  @Test
  public void testFetchNonExistingExcluded() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // welt.txt matches the exclusion and exists nowhere, so it must fail without any request at
    // the server.
    mvc.perform(get(URI.create("http://foo.bar/welt.txt")))
        .andExpect(status().isNotFound())
    ;

    server.verify(FETCH("/welt.txt"), exactly(0));
  }


  // The HttpResourceResolver is added to the chain explicitly here, and resourceChain(false) adds
  // no caching resolver. Repeated fetches are therefore absorbed only by the HttpResources cache.
  @SpringBootApplication
  public static class Application implements WebMvcConfigurer
  {
    @Autowired
    HttpResourceResolver resolver;
    @Autowired
    ClientAndServer server;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry)
    {
      LOG.info(
          "{} resource-handler for static location {}",
          registry.hasMappingForPattern("/**") ? "Overwriting" : "Setting",
          "/**");
      // The first location holding the path wins. The remote location comes before
      // classpath:/fallback/, so the fallback serves only what the server lacks or the exclusion
      // skips.
      registry
          .addResourceHandler("/**")
          .addResourceLocations(
              "classpath:/static/",
              "classpath:/public/",
              "http://localhost:" + server.getLocalPort(),
              "classpath:/fallback/")
          .resourceChain(false)
          .addResolver(resolver);
    }
  }
}
