/*
 * Boots the whole thymeroot application with its own configuration and requests pages through
 * MockMvc. Both /index.html and / are expected to render the index template. A path for which no
 * template exists is expected to answer 404.
 */
package de.renlavex.thymeroot;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Renders the templates of the program, as it is configured in its application.properties.
 */
@SpringBootTest
@AutoConfigureMockMvc
public class ApplicationTest
{
  @Autowired
  MockMvc mvc;


  @Test
  public void rendersTheTemplateOfAPathAndAnswers404WithoutOne() throws Exception
  {
    // The view name translator strips the leading slash and the extension, so this path asks for
    // the view index.
    mvc.perform(get("/index.html"))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString("<p>RENDERED BY THYMEROOT</p>")));
    // The root has no name to translate; the view controller registered for / names index instead.
    mvc.perform(get("/"))
        .andExpect(status().isOk())
        .andExpect(content().string(containsString("<p>RENDERED BY THYMEROOT</p>")));
    // No template exists for no/such/page, so the expected answer is 404 rather than a rendered
    // page.
    mvc.perform(get("/no/such/page.html"))
        .andExpect(status().isNotFound());
  }
}
