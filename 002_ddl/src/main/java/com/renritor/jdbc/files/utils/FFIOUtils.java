/*
 * Builds glob matchers and relative names for paths in a data source.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.api.FFDataSource;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

public final class FFIOUtils {

    private FFIOUtils() {
    }

    public static PathMatcher getAllFilesPathMatcher(FileSystem fileSystem) {
        return fileSystem.getPathMatcher("glob:**");
    }

    public static PathMatcher getPathMatcher(FFDataSource<?> dataSource) {
        return dataSource.path().getFileSystem().getPathMatcher("glob:" + dataSource.properties().wildcard());
    }

    public static Path relativePathOrFileName(Path start, Path file) {
        // Relativizing a path to itself gives an empty path, so the file name is used: start
        // /d/a.csv gives a.csv, while start /d with file /d/x/a.csv gives x/a.csv.
        return start.equals(file) ? file.getFileName() : start.relativize(file);
    }

    // in any folder: the paths matched are relative to the data source folder
    public static String wildcardForExtensions(List<String> extensions) {
        // e.g. csv and txt give **.{csv,txt}.
        return "**.{" + String.join(",", extensions) + "}";
    }
}
