/*
 * Unchecked exception a task raises with a message for the user.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

public class TaskException extends RuntimeException {
    public TaskException(String message) {
        super(message);
    }
}
