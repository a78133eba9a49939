package com.nordanix.plugins.ajavatools.util;

import java.util.HashMap;
import java.util.Map;

/** The build properties: the "properties" section of the config, each value as text. */
public class PropertiesUtil {
  public static final String CONFIG_KEY = "properties";

  public static Map<String, String> getProperties(Map<String, Object> config) {
    Map<String, String> ret = new HashMap<>();
    Object section = config.get(CONFIG_KEY);
    if (section instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) section).entrySet()) {
        if (e.getValue() != null) {
          ret.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
      }
    }
    return ret;
  }
}
