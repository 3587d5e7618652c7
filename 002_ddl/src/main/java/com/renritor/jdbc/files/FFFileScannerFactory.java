package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

/**
 * Creates the scanners of single files, for drivers whose tables are read from the files' contents.
 */
public interface FFFileScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
}
