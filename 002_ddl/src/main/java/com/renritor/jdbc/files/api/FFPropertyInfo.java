package com.renritor.jdbc.files.api;

import java.util.function.Function;

/**
 * A connection property: its name, the value it has when it is not set, and how its text is read.
 */
public record FFPropertyInfo<T>(String name, T defaultValue, Function<String, T> parser) {
}
