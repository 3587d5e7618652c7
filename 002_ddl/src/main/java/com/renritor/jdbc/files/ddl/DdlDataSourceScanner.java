/*
 * Turns each matching file under a data source path into table entries whose definitions come from
 * an external metadata reader, not from reading the file's rows. scan picks the walk depth, and
 * scan0 collects the matching regular files. scan0 then asks the reader for the definitions in
 * each file and wraps each one in an FFTable bound to that file, with a reader that yields no
 * rows. A failure for one file is recorded and the remaining files are still processed, while a
 * failure of the walk itself ends the scan with no tables.
 */
package com.renritor.jdbc.files.ddl;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFResult;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.utils.FFLazyValue;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class DdlDataSourceScanner<T, TP extends FFTableProperties, P extends FFProperties> implements FFDataSourceScanner<T, TP, P> {

    /**
     * Shared by every table this scanner builds, so those tables expose a structure but no data.
     */
    private final FFTableReaderFactory<T, TP> emptyTableReaderFactory = new FFTableReaderFactory<T, TP>() {
        @Override
        public FFTableReader<T> createReader(FFTable<T, TP> table) throws IOException {
            return new FFTableReader<T>() {
                private boolean closed = false;

                @Override
                public T[] readRow() {
                    // Returns null on every call and never touches the file.
                    return null;
                }

                @Override
                public void close() {
                    closed = true;
                }

                @Override
                public boolean isClosed() {
                    return closed;
                }
            };
        }
    };

    private final FFExternalMetadataReaderImpl<TP> externalMetadataReader;

    public DdlDataSourceScanner(FFExternalMetadataReaderImpl<TP> externalMetadataReader) {
        this.externalMetadataReader = externalMetadataReader;
    }

    @Override
    public FFResult<List<FFTable<T, TP>>, Exception> scan(FFDataSource<P> dataSource) {
        // With subfolders off, depth 1 visits only the entries directly inside the start
        // directory; otherwise the walk has no depth limit.
        int maxDepth = dataSource.properties().scanSubfolders() ? Integer.MAX_VALUE : 1;
        try {
            return scan0(dataSource, maxDepth);
        } catch (IOException e) {
            // An I/O failure during the walk discards any partial work: the result holds no tables
            // and just this one exception.
            return new FFResult<>(List.of(), List.of(e));
        }
    }

    private FFResult<List<FFTable<T, TP>>, Exception> scan0(FFDataSource<P> dataSource, int maxDepth) throws IOException {
        Path start = dataSource.path();
        FFSchemaName defaultSchemaName = new FFSchemaName(dataSource.properties().defaultSchema());

        PathMatcher pathMatcher = Files.isRegularFile(start)
                // don't allow filtering out required file
                ? FFIOUtils.getAllFilesPathMatcher(start.getFileSystem())
                : FFIOUtils.getPathMatcher(dataSource);

        List<Path> allFiles = new ArrayList<>();

        Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), maxDepth, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Directories met at the depth limit are also passed to visitFile, so the
                // regular-file check keeps them out; with depth 1, a subfolder of start reaches
                // here and is skipped.
                if (pathMatcher.matches(FFIOUtils.relativePathOrFileName(start, file)) && Files.isRegularFile(file)) {
                    allFiles.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        List<FFTable<T, TP>> tables = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        for (Path file : allFiles) {
            // Catching per file lets one unreadable or malformed file add an error while the files
            // after it are still read.
            try {
                List<FFTableDefinition<T, TP>> tableDefs = externalMetadataReader.readTableDefinitions(defaultSchemaName, file);
                for (FFTableDefinition<T, TP> definition : tableDefs) {
                    tables.add(new FFTable<>(definition.tableName(),
                            new FFLazyValue<FFTableStructure<T, TP>, IOException>() {
                                @Override
                                protected FFTableStructure<T, TP> initialize() {
                                    return definition.tableStructure();
                                }
                            },
                            new FFTableSource(
                                    dataSource,
                                    Collections.emptyList(),
                                    file
                            ),
                            emptyTableReaderFactory
                    ));
                }
            } catch (Exception e) {
                errors.add(e);
            }
        }
        // Tables and errors can both be non-empty, so a caller gets every table that was read
        // along with the failures of the other files.
        return new FFResult<>(tables, errors);
    }
}
