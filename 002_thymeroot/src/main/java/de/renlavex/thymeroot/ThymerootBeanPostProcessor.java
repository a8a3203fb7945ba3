/*
 * Before the view-controller mapping is initialized, adds each configured pattern to its URL map
 * with the controller as handler, then has the mapping register its handlers.
 */
package de.renlavex.thymeroot;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

@Component
public class ThymerootBeanPostProcessor
implements BeanPostProcessor
{
  @Autowired
  ThymerootController controller;

  @Autowired
  ThymerootProperties properties;


  @Override
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
  {
    // Maps the configured patterns to the controller before the view-controller mapping registers its handlers
    if (beanName.equals("viewControllerHandlerMapping"))
    {
      // The cast throws ClassCastException if the bean under that name is not a
      // SimpleUrlHandlerMapping.
      SimpleUrlHandlerMapping mapping = (SimpleUrlHandlerMapping)bean;
      Map map = mapping.getUrlMap();

      // A pattern already in the map is overwritten, so it goes to the controller.
      for (String pattern : properties.patterns)
        map.put(pattern, controller);

      mapping.initApplicationContext();
    }

    return bean;
  }
}
