package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose completion writes an audit entry (see {@link AuditAspect}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {

    /**
     * No member has a default, so every use of the annotation sets all six.
     */
    String module();

    AuditLogger.Level level();

    String event();

    /** When true, an exception thrown by the method writes the entry at ERROR level. */
    boolean exceptionConvertsToError();

    String objectType();

    String[] tags();

}
