package de.renlavex.thymeroot;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The settings of thymeroot, under the prefix <code>thymeroot</code>.
 */
@Component
@ConfigurationProperties(prefix = "thymeroot")
public class ThymerootProperties
{
  /**
   * The URL patterns (Ant style), whose requests render the template of the same name.
   */
  String[] patterns = new String[0];


  public String[] getPatterns()
  {
    return patterns;
  }

  /**
   * Stores the array as given, without copying. The empty default applies only while the property
   * is never bound.
   */
  public void setPatterns(String[] patterns)
  {
    this.patterns = patterns;
  }
}
