/*
 * Marker interface binding scan element, table property and driver property types.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

public interface FFFileScannerFactory<T, TP extends FFTableProperties, P extends FFProperties> {
}
