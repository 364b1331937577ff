package com.pb.spectrum.platform.server.common.status;

/**
 * Listener that is notified when the server runtime status changes.
 */
public interface ServerRuntimeStatusListener {

    /**
     * A listener that throws on RUNNING makes the server start fail.
     */
    void notify(ServerRuntimeStatus.STATUS status);

}
