/*
 * Reads table definitions from a DDL file with JSqlParser. Each CREATE TABLE becomes a definition
 * holding its schema, its columns with their type text, and properties made by the given factory;
 * other statements are skipped.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class FFExternalMetadataReaderImpl<TP extends FFTableProperties> {

    private final Function<List<String>, TP> tablePropertiesFactory;

    // the table properties are made from the table options, as ENGINE = InnoDB
    public FFExternalMetadataReaderImpl(Function<List<String>, TP> tablePropertiesFactory) {
        this.tablePropertiesFactory = tablePropertiesFactory;
    }

    /**
     * Read and parse failures surface as IOException; an unqualified table gets defaultSchemaName,
     * e.g. CREATE TABLE s.t gives schema s and CREATE TABLE t the default.
     */
    public <T> List<FFTableDefinition<T, TP>> readTableDefinitions(FFSchemaName defaultSchemaName, Path file) throws IOException {
        List<Statement> statements;
        try {
            // null for a file with no statement
            statements = Objects.requireNonNullElse(CCJSqlParserUtil.parseStatements(Files.readString(file)), List.of());
        } catch (IOException | JSQLParserException e) {
            // the parser adds the list of all tokens it expected: keep the first paragraph
            throw new IOException("Cannot read DDL file " + file + ": " + String.valueOf(e.getMessage()).split("\\R\\R")[0], e);
        }
        List<FFTableDefinition<T, TP>> definitions = new ArrayList<>();
        for (Statement statement : statements) {
            if (statement instanceof CreateTable createTable) {
                // Keeps declaration order, which FFDatabase uses for both CREATE TABLE and the
                // positional INSERT; a repeated column name keeps its first place but its last
                // type, e.g. a INT, b INT, a TEXT gives a TEXT, b INT.
                Map<String, String> columnTypes = new LinkedHashMap<>();
                for (ColumnDefinition column : createTable.getColumnDefinitions()) {
                    columnTypes.put(column.getColumnName(), column.getColDataType().toString());
                }
                String schemaName = createTable.getTable().getSchemaName();
                definitions.add(new FFTableDefinition<>(createTable.getTable().getName(), new FFTableStructure<>(
                        schemaName == null ? defaultSchemaName : new FFSchemaName(schemaName),
                        columnTypes,
                        tablePropertiesFactory.apply(Objects.requireNonNullElse(createTable.getTableOptionsStrings(), List.of())))));
            }
        }
        return definitions;
    }
}
