package com.renritor.jdbc.files.database;

import java.util.Map;

@FunctionalInterface
public interface FFTableProperties {
    Map<String, String> properties();
}
