package org.jkiss.dbeaver.utils;

/**
 * Stand-in for DBeaver's duration formats.
 */
public enum DurationFormat {
    SHORT
}
