package com.valbeza.JExpress;

/**
 * Constants shared by the JExpress programs. The updater's own keys are in UpdatePropertyNames.
 */
public interface JExpressConstants {
}
