/*
 * Metadata of an FFConnection: it delegates to the inner connection's metadata with the
 * FFConnection as owner, but reports the URL the driver was given instead of the inner one.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.database.FFDatabase;
import org.apache.commons.dbcp2.DelegatingDatabaseMetaData;

public class FFDatabaseMetaData extends DelegatingDatabaseMetaData {
    private final String url;

    public FFDatabaseMetaData(FFConnection connection, String url, FFDatabase database, FFPropertiesFactory<? extends FFProperties> propertiesFactory) {
        super(connection, connection.delegateMetaData);
        this.url = url;
    }

    @Override
    public String getURL() {
        return url;
    }
}
