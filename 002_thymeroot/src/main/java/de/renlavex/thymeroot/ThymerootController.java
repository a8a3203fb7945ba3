/*
 * Serves any request routed to it by rendering the template named after the request path. The
 * injected translator turns the request into a view name. The provider checks that a template with
 * that name exists. If it does, a ModelAndView naming it is returned; if not, the nested exception
 * ends the request with 404.
 */
package de.renlavex.thymeroot;

import de.renlavex.thymeproxy.ThymeproxyTemplateAvailabilityProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.mvc.Controller;

@Component
public class ThymerootController
implements Controller
{
  /**
   * Created here rather than injected, so each controller holds its own provider instance.
   */
  public final ThymeproxyTemplateAvailabilityProvider templateAvailabilityProvider = new ThymeproxyTemplateAvailabilityProvider();

  @Autowired
  @Qualifier("viewNameTranslator")
  RequestToViewNameTranslator viewNameTranslator;

  @Autowired
  Environment environment;

  @Autowired
  WebApplicationContext context;


  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String view = viewNameTranslator.getViewName(request);
    // The context serves as both the class loader source and the resource loader for the lookup.
    if (templateAvailabilityProvider.isTemplateAvailable(view, environment, context.getClassLoader(), context))
    {
      return new ModelAndView(view);
    }
    else
    {
      throw new TemplateNotAvailableException("Template not available: " + view);
    }
  }



  /**
   * Spring maps this annotation to a 404 status when the exception leaves the handler.
   */
  @ResponseStatus(HttpStatus.NOT_FOUND)
  public static class TemplateNotAvailableException
    extends RuntimeException
  {
    public TemplateNotAvailableException(String message)
    {
      super(message);
    }
  }
}
