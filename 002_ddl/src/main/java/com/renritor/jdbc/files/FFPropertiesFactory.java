/*
 * Builds driver properties of type P from either a Properties object or a string map.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;

import java.util.Map;
import java.util.Properties;

public interface FFPropertiesFactory<P extends FFProperties> {
    P createProperties(Properties properties);

    P createProperties(Map<String, String> properties);
}
