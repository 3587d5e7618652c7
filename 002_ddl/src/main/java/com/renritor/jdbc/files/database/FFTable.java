/*
 * A scanned table whose structure is resolved on first use and whose rows come from its reader
 * factory.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.utils.FFLazyValue;

import java.io.IOException;

public record FFTable<T, TP extends FFTableProperties>(
        String name,
        FFLazyValue<FFTableStructure<T, TP>, IOException> structure,
        FFTableSource source,
        FFTableReaderFactory<T, TP> readerFactory) {
}
