/*
 * Supplies the localized strings for the DPI plugin's process monitor: its table column headers
 * and its context-menu actions, including a kill confirmation. Eclipse NLS fills every public
 * static String field from the bundle once, when the class loads.
 */
package com.renritor.dpi.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Localized UI strings for the DPI plugin UI
 */
public class DPIUIMessages extends NLS {

    /**
     * Base name of the properties bundle, so moving or renaming that file means changing this
     * value.
     */
    private static final String BUNDLE_NAME = "com.renritor.dpi.ui.DPIUIResources"; //$NON-NLS-1$

    /**
     * Process monitor column names
     */
    public static String dpi_process_monitor_column_datasource;
    public static String dpi_process_monitor_column_source_driver;
    public static String dpi_process_monitor_column_pid;
    public static String dpi_process_monitor_column_port;
    public static String dpi_process_monitor_column_uptime;
    public static String dpi_process_monitor_column_sessions;
    public static String dpi_process_monitor_column_heap;
    public static String dpi_process_monitor_column_threads;
    public static String dpi_process_monitor_column_last_ping;
    /**
     * Context-menu actions
     */
    public static String dpi_process_monitor_action_open_log;
    public static String dpi_process_monitor_action_kill;
    public static String dpi_process_monitor_kill_confirm_title;
    public static String dpi_process_monitor_kill_confirm_message;
    public static String dpi_process_monitor_action_copy_datasource_id;
    public static String dpi_process_monitor_action_copy_pid;
    public static String dpi_process_monitor_action_copy_log_file_path;

    static {
        // Keys are matched to field names, so renaming a field also requires renaming its key in
        // the bundle.
        NLS.initializeMessages(BUNDLE_NAME, DPIUIMessages.class);
    }

    /**
     * The strings live only in static fields, so no instance is needed.
     */
    private DPIUIMessages() {
        // do not instantiate
    }
}
