/*
 * Drives the plug-in's four features in one Robolectric test on a bare Activity: the key-value
 * store, share-target capture, Google sign-in and Apple sign-in. It prints each return value and
 * each callback the plug-in makes. Callbacks land on dynamic proxies that print the method name
 * and its arguments, so the output shows the order of calls. AccountPicker and ApplePage play the
 * user's side, and Idle runs pending main-looper work before results that depend on it are read.
 * Nothing is asserted, so the test passes unless a call throws.
 */
package com.jaldatra.pegasus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.jaldatra.pegasus.applesignin.AppleSignInFragment;
import com.jaldatra.pegasus.applesignin.ApplePage;
import com.jaldatra.pegasus.googlesignin.android.AccountPicker;
import com.jaldatra.pegasus.googlesignin.android.GoogleSignInFragment;
import com.jaldatra.pegasus.keyvaluestorage.androidbackup.KeyValueStoreManager;
import com.jaldatra.pegasus.nativesharing.ShareBroadcastReceiver;
import com.jaldatra.pegasus.nativetasks.IUnityResultTask;
import com.jaldatra.pegasus.nativetasks.IUnityTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Does Unity's part, and no more: creates the plug-in's classes on a plain Activity, calls them as
 * Unity's player does through JNI, and prints what each call hands back. Unity's C# side
 * implements the task and callback interfaces with proxies, as here.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String _kShareAction = "com.jaldatra.pegasus.nativesharing.SHARE_TARGET";
    private static final String[] _kGamesScope = { "https://www.googleapis.com/auth/games" };
    private static final String _kAppleRedirectUri = "https://game.example/apple/callback";

    /** A C# object behind a Java interface: prints each call the plug-in makes on it. */
    private static Object UnityProxy(Class<?> type, String name) {
        // Every interface call is printed and answered with null, as a void method returns.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Object's own methods, such as toString, equals and hashCode, go to the name string,
            // so printing a proxy shows its name instead of calling back into this handler.
            if (method.getDeclaringClass() == Object.class) return method.invoke(name, args);
            // args is null for a call with no parameters, such as SetComplete, so it prints as [].
            System.out.println("  " + name + " -> " + method.getName() + Arrays.toString(args == null ? new Object[0] : args));
            return null;
        });
    }

    private static IUnityResultTask ResultTask(String name) {
        return (IUnityResultTask) UnityProxy(IUnityResultTask.class, name);
    }

    private static IUnityTask Task(String name) {
        return (IUnityTask) UnityProxy(IUnityTask.class, name);
    }

    private static void Print(String call, Object result) {
        System.out.println("  " + call + " = " + result);
    }

    /**
     * Runs the work queued on the main looper, such as fragment attachment and broadcast delivery,
     * which otherwise stays pending under Robolectric.
     */
    private static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setup drives the Activity through create, start and resume, so views and fragments can
        // attach to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("Key-value store");
        var store = new KeyValueStoreManager();
        store.Init(activity);
        Print("SetData(player, Rex)", store.SetData("player", "Rex"));
        Print("SetData(level, 7)", store.SetData("level", "7"));
        Print("GetData(player)", store.GetData("player"));
        Print("DeleteData(player)", store.DeleteData("player"));
        // Reading player again after DeleteData shows what a removed key gives (the manager test
        // expects null), while level is untouched.
        Print("GetData(player)", store.GetData("player"));
        Print("GetData(level)", store.GetData("level"));
        // IRestoreCompleteCallback is package-private: Unity reaches it by name, through JNI.
        var callbackType = Class.forName(KeyValueStoreManager.class.getName() + "$IRestoreCompleteCallback");
        // getMethod needs the exact parameter type, so the class found by name is passed, and a
        // proxy of that type receives the restore result.
        KeyValueStoreManager.class.getMethod("RequestRestore", callbackType)
            .invoke(store, UnityProxy(callbackType, "RequestRestore"));

        System.out.println("Share");
        var receiver = new ShareBroadcastReceiver();
        activity.registerReceiver(receiver, new IntentFilter(_kShareAction), Context.RECEIVER_NOT_EXPORTED);
        // The request code travels as an extra in the broadcast, so the receiver files the chosen
        // app under it and consumeShareTarget looks it up by the same number.
        int requestCode = 42;
        // FLAG_MUTABLE lets the sender take in EXTRA_CHOSEN_COMPONENT when it is sent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        var sender = PendingIntent.getBroadcast(activity, requestCode,
            new Intent(_kShareAction).setPackage(activity.getPackageName())
                .putExtra("com.jaldatra.pegasus.nativesharing.REQUEST_CODE", requestCode),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "I reached level 7!");
        activity.startActivity(Intent.createChooser(send, "Share with", sender.getIntentSender()));
        // The user picks an app in the chooser: Android fills in the choice and sends the sender.
        var chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // send merges this intent's extras into the template, adding the chosen component as the
        // chooser would.
        sender.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chat));
        Idle();
        Print("consumeShareTarget(42)", receiver.consumeShareTarget(requestCode));
        // The second call shows that the pick is handed out once: the receiver test expects the
        // package name first and null after.
        Print("consumeShareTarget(42)", receiver.consumeShareTarget(requestCode));

        System.out.println("Google sign-in");
        var google = GoogleSignInFragment.Create(activity);
        Idle();
        google.SignIn(ResultTask("SignIn"), "1234-example.apps.googleusercontent.com", false, true, true, true, false, _kGamesScope);
        // Answers the sign-in intent that SignIn started, after which the SignIn proxy prints its
        // result.
        AccountPicker.Answer(activity, true);
        Print("GetAccount()", google.GetAccount());
        Print("HasPermissions(games)", google.HasPermissions(_kGamesScope));
        // Silent sign-in answers from the account kept by the sign-in above.
        google.SignInSilently(ResultTask("SignInSilently"), null, false, false, true, true, false, _kGamesScope);
        google.SignOut(Task("SignOut"));
        google.RevokeAccess(Task("RevokeAccess"));
        // After SignOut and RevokeAccess, GetAccount shows the account is forgotten (the fragment
        // test expects null).
        Print("GetAccount()", google.GetAccount());

        System.out.println("Apple sign-in");
        var apple = AppleSignInFragment.Create(activity);
        Idle();
        apple.SignIn(ResultTask("SignIn"), "com.example.game.service", _kAppleRedirectUri);
        var webView = ApplePage.Shown(activity);
        // The last loaded URL is Apple's authorize request, which carries the state that the
        // redirect below must echo.
        Print("page", shadowOf(webView).getLastLoadedUrl());
        // The user signs in on Apple's page, which then redirects with the response in the fragment.
        ApplePage.Load(webView, _kAppleRedirectUri + "#code=c0de&id_token=eyJ0b2tlbiI6MX0&state=" + ApplePage.RequestState(webView));
        Idle();
        // A second sign-in after the first has finished opens a fresh overlay, which the Back
        // press below cancels.
        apple.SignIn(ResultTask("SignIn"), "com.example.game.service", _kAppleRedirectUri);
        // The user leaves with Back, which the web view's key listener forwards.
        webView = ApplePage.Shown(activity);
        // With no page history to walk back, the released Back cancels the sign-in and the SignIn
        // proxy prints the exception.
        apple.OnKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
