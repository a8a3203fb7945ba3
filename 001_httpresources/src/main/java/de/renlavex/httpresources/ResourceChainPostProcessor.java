/*
 * Swaps in an http-resources aware content-negotiation strategy for Spring's static resource
 * handlers once each handler mapping bean is initialized. For every bean, it checks whether it is
 * a SimpleUrlHandlerMapping and walks its URL map. For each ResourceHttpRequestHandler found
 * there, it reads the handler's strategy field and wraps that strategy in place.
 */
package de.renlavex.httpresources;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.web.accept.PathExtensionContentNegotiationStrategy;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

@Component
public class ResourceChainPostProcessor implements BeanPostProcessor
{
  private final static Logger LOG = LoggerFactory.getLogger(ResourceChainPostProcessor.class);

  @Override
  public Object postProcessAfterInitialization(Object bean, String name) throws BeansException
  {
    // The class comparison is exact, so subclasses of SimpleUrlHandlerMapping are returned
    // untouched, like every other bean.
    if (!bean.getClass().equals(SimpleUrlHandlerMapping.class))
      return bean;

    SimpleUrlHandlerMapping mapping = (SimpleUrlHandlerMapping)bean;
    for (Object handler : mapping.getUrlMap().values())
    {
      // This is also an exact class match, so subclassed resource handlers keep their strategy.
      if (!handler.getClass().equals(ResourceHttpRequestHandler.class))
        continue;

      ResourceHttpRequestHandler resourceHandler = (ResourceHttpRequestHandler)handler;
      try
      {
        // The strategy is held in a private field of the handler, so it is replaced via reflection
        Field strategyField = resourceHandler
          .getClass()
          .getDeclaredField("contentNegotiationStrategy");
        strategyField.setAccessible(true);
        Object parentStrategy = strategyField.get(resourceHandler);
        // Skipping an already wrapped strategy stops a second pass from nesting one wrapper inside
        // another.
        if (parentStrategy.getClass().equals(HttpResourceAwarePathExtensionContentNegotiationStrategy.class))
        {
          LOG.info("ignoring handler {} of mapping {}: strategy is already aware of http-resources", handler, name);
          continue;
        }
        LOG.info("Injecting http-resources aware strategy for content-negotiation into handler {} of mapping {}", handler, name);
        // The existing strategy becomes the wrapper's parent. Any other strategy type fails the
        // cast, and a null field fails at getClass above.
        HttpResourceAwarePathExtensionContentNegotiationStrategy strategy =
          new HttpResourceAwarePathExtensionContentNegotiationStrategy((PathExtensionContentNegotiationStrategy)parentStrategy);
        strategyField.set(resourceHandler, strategy);
      }
      catch (Exception e)
      {
        // Failures are only logged, so the loop goes on with the next handler.
        LOG.error("Error while injecting HttpResourceAwarePathExtensionContentNegotiationStrategy into bean {}", name, e);
      }
    }

    // The same instance is returned, because only its handlers were changed in place.
    return bean;
  }
}
