package com.renritor.dpi.client;

import com.renritor.dpi.DPIProcessInfo;

import java.nio.file.Path;

/**
 * A DPI process as last seen: serverInfo is null and lastPingMillis is Long.MAX_VALUE until the server has answered a ping.
 */
public record DPIProcessSnapshot(String datasourceId, String datasourceName, String sourceDriverName, DPIProcessInfo serverInfo,
                                 long lastPingMillis, Path logFile) {
}
