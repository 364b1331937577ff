package com.g1.dcg.server.spring;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when the server has started; its source is the server.
 */
public class ServerStartedEvent extends ApplicationEvent {

    /**
     * Listeners get the server back through getSource().
     */
    public ServerStartedEvent(Object server) {
        super(server);
    }

}
