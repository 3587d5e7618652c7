/*
 * File formats a data source can read, each with its extensions: CSV uses csv, DDL uses sql and
 * ddl.
 */
package com.renritor.jdbc.files.api;

import java.util.List;

public enum FFDataSourceFormat {
    CSV("csv"),
    DDL("sql", "ddl");

    private final List<String> fileExtensions;

    FFDataSourceFormat(String... fileExtensions) {
        this.fileExtensions = List.of(fileExtensions);
    }

    public List<String> fileExtensions() {
        return fileExtensions;
    }
}
