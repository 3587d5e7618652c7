/*
 * Single-method interface supplying a table's list of property strings.
 */
package com.renritor.jdbc.files.database;

import java.util.List;

@FunctionalInterface
public interface FFTableProperties {
    List<String> properties();
}
