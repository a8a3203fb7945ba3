/*
 * Renders the view name returned by a one-method controller through a standalone MockMvc that has
 * exactly one resolver. One test uses a ResourceViewResolver over the classpath. The other uses an
 * HttpResourceViewResolver whose loader fetches from a mocked remote server that answers with
 * gzipped content. Both check the status, type and length of the whole response, and the headers
 * of a Range request answered with 206.
 */
package de.renlavex.httpresources;

import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

import static de.renlavex.httpresources.HttpResourcesTest.body_gzipped;
import static de.renlavex.httpresources.HttpResourcesTest.cache_control_max_age;
import static de.renlavex.httpresources.HttpResourcesTest.content_encoding;
import static de.renlavex.httpresources.HttpResourcesTest.content_gzipped;
import static de.renlavex.httpresources.HttpResourcesTest.content_type;
import static de.renlavex.httpresources.HttpResourcesTest.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Renders the views that a controller names through {@link ResourceViewResolver} and
 * {@link HttpResourceViewResolver}.
 */
public class ViewResolversTest
{
  /**
   * Without a Spring context nothing initialises the resolver, so afterPropertiesSet is called by
   * hand before the MockMvc is used.
   */
  MockMvc mvc(ResourceViewResolver resolver) throws Exception
  {
    MockMvc mvc = MockMvcBuilders.standaloneSetup(new ViewController()).setViewResolvers(resolver).build();
    resolver.afterPropertiesSet();
    return mvc;
  }


  @Test
  public void resourceIsRenderedWithItsMediaTypeAndLengthAndInParts() throws Exception
  {
    // The view static resolves to classpath:/static/css/ + static + .css.
    MockMvc mvc = mvc(new ResourceViewResolver(new DefaultResourceLoader(), "classpath:/static/css/", ".css"));

    MvcResult whole = mvc.perform(get("/view/static")).andReturn();
    assertThat(whole.getResponse().getStatus()).isEqualTo(200);
    assertThat(whole.getResponse().getContentType()).isEqualTo("text/css");
    // The file's content, "p { color: black; }", is 19 bytes long.
    assertThat(whole.getResponse().getContentLength()).isEqualTo(19);
    assertThat(whole.getResponse().getContentAsString()).isEqualTo("p { color: black; }");

    // The range is inclusive: bytes 4 to 8 are the five characters c, o, l, o, r.
    MvcResult part = mvc.perform(get("/view/static").header("Range", "bytes=4-8")).andReturn();
    assertThat(part.getResponse().getStatus()).isEqualTo(206);
    assertThat(part.getResponse().getHeader("Content-Range")).isEqualTo("bytes 4-8/19");
    assertThat(part.getResponse().getContentAsString()).isEqualTo("color");
  }

  @Test
  public void httpResourceIsRenderedWithTheContentTypeAndEncodingOfItsServer() throws Exception
  {
    CloseableHttpResponse response = MockedOrigin.response(ok, body_gzipped, content_type, content_encoding, cache_control_max_age);
    CloseableHttpClient client = mock(CloseableHttpClient.class);
    given(client.execute(any(HttpUriRequest.class))).willReturn(response);
    HttpResources resources = new HttpResources(client, null);
    MockMvc mvc = mvc(new HttpResourceViewResolver(
        new SpringResourceChainResourceLoader(resources, List.of("http://remote/")), null, ".txt"));

    MvcResult result = mvc.perform(get("/view/hello")).andReturn();
    assertThat(result.getResponse().getStatus()).isEqualTo(200);
    assertThat(result.getResponse().getContentType()).isEqualTo("text/html");
    assertThat(result.getResponse().getHeader("Content-Encoding")).isEqualTo("gzip");
    // The length is that of the gzipped bytes, because the content is sent still encoded rather
    // than unpacked.
    assertThat(result.getResponse().getContentLength()).isEqualTo(content_gzipped.length);
    assertThat(result.getResponse().getContentAsByteArray()).isEqualTo(content_gzipped);

    MvcResult part = mvc.perform(get("/view/hello").header("Range", "bytes=0-3")).andReturn();
    assertThat(part.getResponse().getStatus()).isEqualTo(206);
    // The partial response is a slice of the encoded bytes, so it keeps Content-Encoding gzip too.
    assertThat(part.getResponse().getHeader("Content-Encoding")).isEqualTo("gzip");
  }


  @Controller
  static class ViewController
  {
    /**
     * The path variable is returned as the view name, so the URL picks which resource the resolver
     * renders.
     */
    @GetMapping("/view/{name}")
    public String view(@PathVariable String name)
    {
      return name;
    }
  }
}
