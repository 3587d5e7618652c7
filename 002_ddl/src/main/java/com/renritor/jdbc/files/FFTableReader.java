package com.renritor.jdbc.files;

import java.io.Closeable;
import java.io.IOException;

public interface FFTableReader<T> extends Closeable {
    /**
     * @return the next row, or null at the end of the table
     */
    T[] readRow() throws IOException;

    boolean isClosed();
}
