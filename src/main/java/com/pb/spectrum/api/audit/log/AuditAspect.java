package com.pb.spectrum.api.audit.log;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Writes the audit entry of every method annotated {@link Audit}; woven at compile time, so private
 * methods are covered too.
 */
@Aspect
public class AuditAspect {

    @Around("execution(* *(..)) && @annotation(audit)")
    public Object audit(ProceedingJoinPoint joinPoint, Audit audit) throws Throwable {
        AuditLogger.Level level = audit.level();
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            if (audit.exceptionConvertsToError()) {
                level = AuditLogger.Level.ERROR;
            }
            throw e;
        } finally {
            // In finally, so exactly one entry is written whether the method returns or throws;
            // the exception is rethrown unchanged.
            AuditLogger.log(level, audit.module(), audit.event(), audit.objectType(), audit.tags());
        }
    }

}
