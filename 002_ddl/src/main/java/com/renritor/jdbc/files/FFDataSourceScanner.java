/*
 * Finds the tables of a data source and returns them with the errors met while scanning, which
 * FFJdbcDriver turns into connection warnings.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.List;

public interface FFDataSourceScanner<T, TP extends FFTableProperties, P extends FFProperties> {
    FFResult<List<FFTable<T, TP>>, Exception> scan(FFDataSource<P> dataSource);
}
