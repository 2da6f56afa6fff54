/*
 * Builds a Cordova PluginManager over a proxied CordovaWebView and a Robolectric Activity, and
 * routes each exec through it, so plugin results come back through the proxy. Work posted to the
 * main looper only runs inside run, which exec calls once itself. An exec that starts P2PActivity
 * has that activity built as screen, and any other started intent is kept in started.
 */
package com.belvinex.disono.p2pPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BiConsumer;

// The Cordova host's part, as the example and the tests play it under Robolectric: an activity with a
// CordovaInterfaceImpl, the plugin loaded by Cordova's PluginManager, calls made as the JavaScript bridge makes
// them, and the activity that the plugin asks for started from its intent
public class Host {
    /**
     * setup drives the activity through create, start and resume, so the plugin gets a live
     * activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final PluginManager plugins;
    /**
     * Replaced each time a plugin call starts P2PActivity.
     */
    public ActivityController<P2PActivity> screen;
    public Intent started;

    // Each result that the bridge would hand to JavaScript goes to results, with its callback id
    public Host(BiConsumer<String, PluginResult> results) {
        CordovaPreferences preferences = new CordovaPreferences();
        // The proxy only answers sendPluginResult and getPreferences. Every other boolean method
        // returns false, and everything else returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    // sendPluginResult takes the result first and the callback id second, which is
                    // why the arguments are swapped here.
                    if (method.getName().equals("sendPluginResult")) results.accept((String) args[1], (PluginResult) args[0]);
                    if (method.getName().equals("getPreferences")) return preferences;
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // The entry is not loaded on startup, so the plugin is created on its first exec.
        plugins = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("VideoPlayerP2P", VideoPlayerP2P.class.getName(), false)));
    }

    // Calls an action with its callback id named after it, and starts the activity it asks for
    public void exec(String action, String jsonArgs) {
        plugins.exec("VideoPlayerP2P", action, action, jsonArgs);
        // Only the next started intent is looked at after each call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(P2PActivity.class.getName())) {
            // The screen is built from the plugin's own intent, so it gets exactly what the plugin
            // put in it.
            screen = Robolectric.buildActivity(P2PActivity.class, intent).setup();
        } else if (intent != null) {
            started = intent;
        }
        run(0);
    }

    // Lets the main looper run for the given time
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper is idled at least once even for 0 ms, then every 20 ms until the time is up
        // and once more at the end. An interrupt stops the loop early.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The texts on the screen that are shown, one a line
    public String texts() {
        StringBuilder out = new StringBuilder();
        texts(screen.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, because the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are counted too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
