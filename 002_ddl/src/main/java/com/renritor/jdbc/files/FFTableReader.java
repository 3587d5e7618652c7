/*
 * Gives a table's rows as arrays; FFDatabase closes it once done.
 */
package com.renritor.jdbc.files;

import java.io.Closeable;
import java.io.IOException;

public interface FFTableReader<T> extends Closeable {
    // null at the end
    T[] readRow() throws IOException;

    boolean isClosed();
}
