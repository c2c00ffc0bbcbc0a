/*
 * Contract for a task that ends with a string result or an error message.
 */
package com.jaldatra.pegasus.nativetasks;

public interface IUnityResultTask {
    void SetResult(String result);
    void SetException(String error);
}
