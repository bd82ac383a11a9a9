/*
 * Unchecked exception pairing a transform failure message with its cause.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

public class SwazzleTransformException extends RuntimeException {
    public SwazzleTransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
