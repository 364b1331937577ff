package com.pb.spectrum.platform.server.container.startup;

import java.util.List;

/**
 * Configuration of one Spring application context in the server's context tree.
 */
public class SpringContext {

    private String name;

    /** Patterns of the context's files, each under spring/ on the classpath. */
    private List<String> filePatterns;

    /**
     * Each child gets this context as parent; on stop, children close before their parent.
     */
    private List<SpringContext> childContexts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getFilePatterns() {
        return filePatterns;
    }

    public void setFilePatterns(List<String> filePatterns) {
        this.filePatterns = filePatterns;
    }

    public List<SpringContext> getChildContexts() {
        return childContexts;
    }

    public void setChildContexts(List<SpringContext> childContexts) {
        this.childContexts = childContexts;
    }

}
