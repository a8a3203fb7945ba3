package de.renlavex.httpresources;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static de.renlavex.httpresources.HttpResourcesTest.body;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.content_type;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Serves static resources through Spring Boot's resource handler, whose locations hold a remote
 * server, and checks the content type that {@link ResourceChainPostProcessor} makes it send.
 */
@SpringBootTest(properties = {
    "renlavex.http-resources.loader.enabled=true",
    "renlavex.http-resources.loader.sources=classpath:/static/,http://remote/",
    "spring.resources.static-locations=classpath:/static/,http://remote/" })
@AutoConfigureMockMvc
public class RemoteContentTypeTest
{
  @Autowired
  HttpResources resources;

  @Autowired
  MockMvc mvc;


  String contentType(String path) throws Exception
  {
    return mvc.perform(get(path)).andReturn().getResponse().getContentType();
  }


  @Test
  public void remoteResourceHasTheContentTypeOfItsServerAndLocalOneThatOfItsExtension() throws Exception
  {
    CloseableHttpResponse response = MockedOrigin.response(ok, body, content_type, cache_control_max_age);
    CloseableHttpClient client = mock(CloseableHttpClient.class);
    given(client.execute(any(HttpUriRequest.class))).willReturn(response);
    // The package-visible client field of the context's HttpResources bean is replaced, so any
    // remote fetch after this point reaches the mock.
    resources.client = client;

    // The path /hello has no extension, so text/html can only come from the Content-Type header of
    // the mocked remote response.
    assertThat(contentType("/hello")).isEqualTo("text/html");
    // Despite the .css extension, the remote resource keeps its server's text/html rather than a
    // type guessed from the name.
    assertThat(contentType("/hello.css")).isEqualTo("text/html");
    // This file is found in classpath:/static/, which is listed first, so its type comes from the
    // .css extension.
    assertThat(contentType("/css/static.css")).isEqualTo("text/css");
  }


  @SpringBootApplication
  static class Application
  {
  }
}
