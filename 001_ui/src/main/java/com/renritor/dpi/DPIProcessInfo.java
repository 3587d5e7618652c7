package com.renritor.dpi;

/**
 * What a DPI server reports about itself when pinged.
 */
public record DPIProcessInfo(long pid, int port, long uptimeMillis, int connections, long heapUsedBytes, long heapMaxBytes, int threadsTotal) {
}
