package com.pb.spectrum.platform.server.common.status;

/**
 * Runtime status of the server.
 */
public interface ServerRuntimeStatus {

    /**
     * STOPPING is the last value; a stopped server keeps reporting it.
     */
    enum STATUS { INITIALIZING, STARTING, RUNNING, STOPPING }

    void setStatus(STATUS status);

    STATUS getStatus();

}
