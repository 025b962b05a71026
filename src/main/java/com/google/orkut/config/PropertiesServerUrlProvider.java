package com.google.orkut.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Implementation of {@link ServerUrlProvider} that reads the server URL from
 * the oauth.properties file.
 *
 */
public class PropertiesServerUrlProvider implements ServerUrlProvider {

  /**
   * Relative path, resolved against the process's working directory, so loading only works when
   * started from the directory that holds sample/.
   */
  public final String propertiesPath = "sample/oauth.properties";

  /** Key of the server URL in the properties file. */
  private final String serverUrlKey = "serverUrl";

  /** OAuth properties, read from the properties file. */
  private final Properties properties;

  public PropertiesServerUrlProvider() throws IOException {
    FileInputStream inputStream = new FileInputStream(propertiesPath);
    properties = new Properties();
    properties.load(inputStream);
    inputStream.close();
  }

  /**
   * Get the server URL defined in the properties file.
   * @return The server URL from the properties file.
   */
  @Override
  public String getServerUrl() {
    // Returns null when the file has no serverUrl entry.
    return properties.getProperty(serverUrlKey);
  }
}
