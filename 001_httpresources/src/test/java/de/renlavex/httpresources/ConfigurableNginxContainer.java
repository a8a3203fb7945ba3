/*
 * Sets up an nginx test container whose command line is built from an ordered map of global
 * directives, and whose configuration can be bound in from the host as a single file or as a whole
 * directory. Directives collect through withGlobalDirective before start. configure then exposes
 * port 80 and turns each entry into a "-g" argument after "nginx". "daemon off" is put in first,
 * so by default nginx runs in the foreground.
 */
package de.renlavex.httpresources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.containers.BindMode;
import org.testcontainers.containers.NginxContainer;

public class ConfigurableNginxContainer extends NginxContainer<ConfigurableNginxContainer>
{
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurableNginxContainer.class);
  public static final int DEFAULT_NGINX_PORT = 80;


  /**
   * LinkedHashMap keeps insertion order, so the directives reach the command line in the order
   * they were added. Re-adding a key replaces its value but keeps its first position.
   */
  private final Map<String, String> directives = new LinkedHashMap<>();


  public ConfigurableNginxContainer()
  {
    directives.put("daemon", "off");
  }


  public ConfigurableNginxContainer withGlobalDirective(String key, String value)
  {
    directives.put(key, value);
    return this;
  }

  public Map<String, String> getGlobalDirectives()
  {
    // The live map is returned, so changes made through it before start alter the command.
    return directives;
  }

  public ConfigurableNginxContainer withConfiguration(String path)
  {
    Path config = Paths.get(path);
    // A path that exists as neither a regular file nor a directory, including one that does not
    // exist at all, falls through to the exception.
    if (Files.isRegularFile(config))
    {
      LOG.info(
          "Binding file {} as /etc/nginx/nginx.conf",
          config.toAbsolutePath());
      addFileSystemBind(path, "/etc/nginx/nginx.conf", BindMode.READ_ONLY);
    }
    else if(Files.isDirectory(config))
    {
      LOG.info(
          "Binding directory {} as /etc/nginx/",
          config.toAbsolutePath());
      addFileSystemBind(path, "/etc/nginx/", BindMode.READ_ONLY);
    }
    else
    {
      throw new IllegalArgumentException(
          config.toAbsolutePath() + " has to represent either a directory, or a regular file!");
    }
    return this;
  }

  @Override
  protected void configure()
  {
    addExposedPort(DEFAULT_NGINX_PORT);

    // nginx wird mit allen globalen Direktiven als "-g"-Parameter gestartet
    List<String> commands = new LinkedList<>();
    commands.add("nginx");
    // Example: adding worker_processes with value 1 gives nginx -g "daemon off;" -g
    // "worker_processes 1;".
    directives.entrySet().forEach(directive -> {
      commands.add("-g");
      commands.add(directive.getKey()+" "+directive.getValue()+";");
    });
    LOG.info("CMD: {}", commands);
    this.setCommand(commands.toArray(new String[commands.size()]));
  }
}
