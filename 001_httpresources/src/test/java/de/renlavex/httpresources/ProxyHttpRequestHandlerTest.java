package de.renlavex.httpresources;

import java.time.Clock;
import java.time.ZoneId;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

import static de.renlavex.httpresources.HttpResourcesTest.body;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.content_type;
import static de.renlavex.httpresources.HttpResourcesTest.date;
import static de.renlavex.httpresources.HttpResourcesTest.etag;
import static de.renlavex.httpresources.HttpResourcesTest.expires_valid;
import static de.renlavex.httpresources.HttpResourcesTest.last_modified;
import static de.renlavex.httpresources.HttpResourcesTest.not_found;
import static de.renlavex.httpresources.HttpResourcesTest.now;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Passes requests through {@link ProxyHttpRequestHandler}, mapped to <code>/proxy/**</code>, to an
 * origin, that a mocked client answers.
 */
@SpringBootTest
@AutoConfigureMockMvc
public class ProxyHttpRequestHandlerTest
{
  /**
   * MockBean puts this mock into the context in place of a real client, so proxyMapping receives
   * the same object that the tests stub and verify.
   */
  @MockBean
  CloseableHttpClient client;

  @Autowired
  MockMvc mvc;


  /**
   * Every execute call, whatever the request, returns the given response, and it does so before
   * the request is performed.
   */
  MockHttpServletResponse proxy(String path, CloseableHttpResponse response) throws Exception
  {
    given(client.execute(any(HttpUriRequest.class))).willReturn(response);
    return mvc.perform(get(path)).andReturn().getResponse();
  }


  @Test
  public void requestIsAnsweredWithTheStatusBodyAndHeadersOfTheOrigin() throws Exception
  {
    MockHttpServletResponse response = proxy("/proxy/hello?x=1", MockedOrigin.response(
        ok, body, date, etag, last_modified, content_type, cache_control_max_age, new BasicHeader("Content-Length", "12")));

    // The origin URI is the origin plus the whole request path and query string, with the /proxy
    // prefix kept.
    verify(client).execute(argThat(request -> request.getURI().toString().equals("http://origin/proxy/hello?x=1")));
    assertThat(response.getStatus()).isEqualTo(200);
    assertThat(response.getContentAsString()).isEqualTo("hello world!");
    assertThat(response.getHeader("Date")).isEqualTo(date.getValue());
    assertThat(response.getHeader("ETag")).isEqualTo(etag.getValue());
    assertThat(response.getHeader("Last-Modified")).isEqualTo(last_modified.getValue());
    assertThat(response.getHeader("Content-Length")).isEqualTo("12");
    assertThat(response.getContentType()).isEqualTo("text/html");
    assertThat(response.getHeader("Cache-Control")).isEqualTo("max-age=600, public");
  }

  @Test
  public void anEscapedPathIsPassedOnEscaped() throws Exception
  {
    MockHttpServletResponse response = proxy("/proxy/a b", MockedOrigin.response(ok, body));

    // MockMvc encodes the space in the request path as %20. The handler must pass %20 on as it is,
    // neither decoding it nor escaping it again to %2520.
    verify(client).execute(argThat(request -> request.getURI().toString().equals("http://origin/proxy/a%20b")));
    assertThat(response.getStatus()).isEqualTo(200);
  }

  @Test
  public void notFoundAtTheOriginIsNotFound() throws Exception
  {
    // A 404 response with a null entity is passed on as the 404 status, without a body to copy.
    assertThat(proxy("/proxy/missing", MockedOrigin.response(not_found, null)).getStatus()).isEqualTo(404);
  }

  /**
   * With a clock fixed at now, the Expires value gives 16·86400 + 3·3600 + 14·60 + 34 = 1394074
   * seconds. DEFAULT_TTL gives 300 seconds.
   */
  @Test
  public void cacheControlComesFromExpiresWithoutCacheControlAndElseFromTheTtl() throws Exception
  {
    // Expires lies 16 days, 3 hours, 14 minutes and 34 seconds after now
    assertThat(proxy("/proxy/expires", MockedOrigin.response(ok, body, expires_valid)).getHeader("Cache-Control"))
        .isEqualTo("max-age=1394074");
    // The ttl is five minutes
    assertThat(proxy("/proxy/plain", MockedOrigin.response(ok, body)).getHeader("Cache-Control"))
        .isEqualTo("max-age=300");
  }


  @SpringBootApplication
  static class Application
  {
    @Bean
    public SimpleUrlHandlerMapping proxyMapping(CloseableHttpClient client)
    {
      // A fixed clock in GMT keeps the max-age computed from Expires the same on every run.
      ProxyHttpRequestHandler proxy = new ProxyHttpRequestHandler(Clock.fixed(now.toInstant(), ZoneId.of("GMT")))
          .setClient(client)
          .setOrigin("http://origin")
          .setTtl(ProxyHttpRequestHandler.DEFAULT_TTL);
      SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
      mapping.setUrlMap(Map.of("/proxy/**", proxy));
      mapping.setOrder(0);
      return mapping;
    }
  }
}
