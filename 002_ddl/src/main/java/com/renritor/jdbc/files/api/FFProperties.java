/*
 * Keeps a connection's properties as strings and reads typed values through FFPropertyInfo
 * descriptors, using a descriptor's default when its key is absent; subclasses define the wildcard
 * and their own properties.
 */
package com.renritor.jdbc.files.api;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public abstract class FFProperties {
    public static final FFPropertyInfo<Boolean> SCAN_SUBFOLDERS_PROPERTY = new FFPropertyInfo<>("scanSubfolders", false, Boolean::valueOf);
    public static final FFPropertyInfo<String> DEFAULT_SCHEMA_PROPERTY = new FFPropertyInfo<>("defaultSchema", "PUBLIC", Function.identity());
    public static final List<FFPropertyInfo<?>> COMMON_PROPERTIES = List.of(SCAN_SUBFOLDERS_PROPERTY, DEFAULT_SCHEMA_PROPERTY);

    private final Properties properties = new Properties();

    protected FFProperties(Properties properties) {
        this.properties.putAll(properties);
    }

    protected FFProperties(Map<String, String> properties) {
        // Copies the entries; a null key or value throws NullPointerException, because Properties
        // is a Hashtable.
        this.properties.putAll(properties);
    }

    protected static FFPropertyInfo<String> buildWildcardProperty(String defaultWildcard) {
        return new FFPropertyInfo<>("wildcard", defaultWildcard, Function.identity());
    }

    public <T> T getProperty(FFPropertyInfo<T> info) {
        String value = properties.getProperty(info.name());
        // The parser sees only values that are set: scanSubfolders=yes gives false, since
        // Boolean.valueOf is true only for true, in any case.
        return value == null ? info.defaultValue() : info.parser().apply(value);
    }

    public boolean scanSubfolders() {
        return getProperty(SCAN_SUBFOLDERS_PROPERTY);
    }

    public String defaultSchema() {
        return getProperty(DEFAULT_SCHEMA_PROPERTY);
    }

    public abstract String wildcard();

    public abstract List<FFPropertyInfo<?>> implementationProperties();
}
