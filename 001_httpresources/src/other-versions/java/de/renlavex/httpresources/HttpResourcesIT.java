/*
 * Integration tests that boot the Spring context and fetch resources through HttpResources from
 * the mock server and address helpers inherited from IntegrationTestBase. Each test starts with an
 * empty cache, requests a URI, checks existence, content type, modification flag and content
 * against a classpath copy, then counts the requests the server received. The caching test moves
 * the shared clock forward so a cached entry expires and checks that a conditional request
 * follows.
 */
package de.renlavex.httpresources;

import java.time.Duration;

import de.renlavex.httpresources.HttpResources.HttpResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockserver.model.HttpRequest;
import org.mockserver.verify.VerificationTimes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.Resource;
import org.springframework.util.MimeType;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
public class HttpResourcesIT extends IntegrationTestBase
{
  private final static Logger LOG = LoggerFactory.getLogger(HttpResourcesIT.class);

  @Autowired
  HttpResources resources;
  /**
   * Expected body, compared byte for byte with every fetched stream.
   */
  @Value("classpath:remote/remote.html")
  Resource remote;


  /**
   * Without clearing, entries cached by an earlier test would answer requests and break the exact
   * request counts verified at the end.
   */
  @BeforeEach
  public void clearCache()
  {
    resources.getCache().clear();
  }


  @Test
  public void testFetchExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    HttpResource resource = resources.getResource(address("/remote.html"));

    assertThat(resource.exists()).isTrue();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    // exactly(1) shows the content came from one server request.
    server.verify(FETCH("/remote.html"), VerificationTimes.exactly(1));
  }

  @Test
  public void testFetchNonExistent() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Unlike the 500 case, no response is set up for this path here.
    HttpResource resource = resources.getResource(address("/peter.html"));

    assertThat(resource.exists()).isFalse();

    // A missing resource still costs exactly one request.
    server.verify(FETCH("/peter.html"), VerificationTimes.exactly(1));
  }

  @Test
  public void testFetchServerResponse500() throws Exception
  {
    LOG.info("<-- Start of test-case");
    
    // A server error is reported the same way as a missing resource: exists() is false.
    server
        .when(FETCH("/peter.html"))
        .respond(INTERNAL_SERVER_ERROR());

    HttpResource resource = resources.getResource(address("/peter.html"));

    assertThat(resource.exists()).isFalse();

    server.verify(FETCH("/peter.html"), VerificationTimes.exactly(1));
  }

  @Test
  public void testCaching() throws Exception
  {
    LOG.info("<-- Start of test-case");

    String uri = address("/remote.html");

    LOG.debug("First access to {}", uri);
    // The first access leaves the cache holding this URI.
    HttpResource resource = resources.getResource(uri);
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    LOG.debug("Second access to {}", uri);
    // The second and third accesses are counted against the totals verified at the end.
    resource = resources.getResource(uri);
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    LOG.debug("Third access to {}", uri);
    resource = resources.getResource(uri);
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    LOG.debug("Fourth access to {} after a pause of 10 seconds -- resource should be expired", uri);
    // The log text states the entry should have expired after ten seconds; the held resource is
    // queried again without calling getResource.
    CLOCK.timetravel(Duration.ofSeconds(10));
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    LOG.debug("Fifth access to {}", uri);
    resource = resources.getResource(uri);
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    LOG.debug("Sixth access to {}", uri);
    resource = resources.getResource(uri);
    assertThat(resource.exists()).isTrue();
    assertThat(resource.isModified()).isFalse();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());

    // The FETCH matcher must see two requests in total, and exactly one request must carry both
    // conditional headers.
    server.verify(FETCH("/remote.html"), VerificationTimes.exactly(2));
    server.verify(
        HttpRequest.request()
            .withPath("/remote.html")
            .withHeader("If-Modified-Since")
            .withHeader("If-None-Match"),
        VerificationTimes.exactly(1));
  }

  @Test
  public void testFetchEncoded() throws Exception
  {
    LOG.info("<-- Start of test-case");

    // Uses a different base URI from the other tests and checks only the result, not the server's
    // request count.
    String uri = NGINX_URI() + "/remote.html";

    HttpResource resource = resources.getResource(uri);

    assertThat(resource.exists()).isTrue();
    assertThat(resource.contentType()).isEqualTo(MimeType.valueOf("text/html"));
    assertThat(resource.getInputStream()).hasSameContentAs(remote.getInputStream());
  }


  @SpringBootApplication
  static class Application
  {
  }
}
