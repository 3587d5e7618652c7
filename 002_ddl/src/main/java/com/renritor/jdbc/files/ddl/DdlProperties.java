package com.renritor.jdbc.files.ddl;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class DdlProperties extends FFProperties {
    public static final FFPropertyInfo<String> WILDCARD_PROPERTY = buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.DDL.fileExtensions()));

    /**
     * Construct new properties with empty settings
     */
    public DdlProperties() {
        super(new Properties());
    }

    /**
     * Construct new properties from an existing map
     */
    public DdlProperties(Map<String, String> properties) {
        super(properties);
    }

    /**
     * Construct new properties from an existing JDK {@link Properties}
     */
    DdlProperties(Properties properties) {
        super(properties);
    }

    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        return List.of(WILDCARD_PROPERTY);
    }
}
