package com.jaldatra.pegasus.nativesharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Records the package chosen in the share chooser dialog, keyed by
 * the share request code, until it is consumed.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {
    private static final String _kLogTag = "ShareBroadcastReceiver";
    private static final String _kNoneFlag = "<none>";

    private HashMap<Integer, String> _shareTargets;

    public ShareBroadcastReceiver() {
        _shareTargets = new HashMap<Integer, String>();
    }

    /**
     * Returns null when no target was recorded. Removing the entry means each request code yields
     * its target at most once.
     */
    public String consumeShareTarget(int requestCode) {
        return _shareTargets.remove(requestCode);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Add the new ChosenComponent in to the HashMap for consumption later
        int requestCode = intent.getIntExtra("com.jaldatra.pegasus.nativesharing.REQUEST_CODE", -1);
        ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // A missing extra defaults to -1, so broadcasts without a request code are ignored.
        if (requestCode >= 0) {
            String packageName = target != null ? target.getPackageName(): _kNoneFlag;

            _shareTargets.put(requestCode, packageName);
        }
    }
}
