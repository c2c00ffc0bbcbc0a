/*
 * Contract for a task that completes without a value or fails with an error message.
 */
package com.jaldatra.pegasus.nativetasks;

public interface IUnityTask {
    void SetComplete();
    void SetException(String error);
}
