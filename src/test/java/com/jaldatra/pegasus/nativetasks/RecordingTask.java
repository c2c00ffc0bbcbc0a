package com.jaldatra.pegasus.nativetasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's side of a task: records each call the plug-in makes on it, in order.
 */
public class RecordingTask implements IUnityResultTask, IUnityTask {
    public final List<String> Calls = new ArrayList<String>();

    @Override
    public void SetResult(String result) {
        Calls.add("result " + result);
    }

    @Override
    public void SetComplete() {
        Calls.add("complete");
    }

    @Override
    public void SetException(String error) {
        Calls.add("exception " + error);
    }
}
