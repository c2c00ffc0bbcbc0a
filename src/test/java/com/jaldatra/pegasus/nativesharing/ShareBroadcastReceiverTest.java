package com.jaldatra.pegasus.nativesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareBroadcastReceiverTest {
    private static final String _kAction = "com.jaldatra.pegasus.nativesharing.SHARE_TARGET";
    private static final String _kRequestCodeExtra = "com.jaldatra.pegasus.nativesharing.REQUEST_CODE";
    private static final ComponentName _kChat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");

    private Activity _activity;
    private ShareBroadcastReceiver _receiver;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _receiver = new ShareBroadcastReceiver();
        _activity.registerReceiver(_receiver, new IntentFilter(_kAction), Context.RECEIVER_NOT_EXPORTED);
    }

    private void Send(Intent intent) {
        // sendBroadcast only queues delivery, and idling runs onReceive before the test reads the
        // receiver.
        _activity.sendBroadcast(intent.setPackage(_activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePickInTheChooserIsHandedOutOnceForItsRequestCode() throws Exception {
        // 7 is both the PendingIntent's code and the extra; the receiver files the pick by the
        // extra, as the second test shows with a plain broadcast.
        var sender = PendingIntent.getBroadcast(_activity, 7,
            new Intent(_kAction).setPackage(_activity.getPackageName()).putExtra(_kRequestCodeExtra, 7),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // What Android does when the user picks an app in the chooser.
        sender.send(_activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, _kChat));
        shadowOf(Looper.getMainLooper()).idle();

        // A different code finds nothing and leaves 7's entry in place, as the next line shows.
        assertNull(_receiver.consumeShareTarget(8));
        assertEquals("com.example.chat", _receiver.consumeShareTarget(7));
        assertNull(_receiver.consumeShareTarget(7));
    }

    @Test
    public void aBroadcastWithoutARequestCodeIsIgnoredAndOneWithoutAComponentGivesNone() {
        Send(new Intent(_kAction).putExtra(Intent.EXTRA_CHOSEN_COMPONENT, _kChat));
        // Even -1, the usual default for a missing int extra, finds nothing, so the broadcast
        // without a request code stored nothing.
        assertNull(_receiver.consumeShareTarget(-1));

        Send(new Intent(_kAction).putExtra(_kRequestCodeExtra, 3));
        assertEquals("<none>", _receiver.consumeShareTarget(3));
    }
}
