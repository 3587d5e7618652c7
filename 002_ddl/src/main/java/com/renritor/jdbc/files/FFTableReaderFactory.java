/*
 * Opens a row reader for a table; FFDatabase calls it once per table, after resolving the
 * structure.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;

public interface FFTableReaderFactory<T, TP extends FFTableProperties> {
    FFTableReader<T> createReader(FFTable<T, TP> table) throws IOException;
}
