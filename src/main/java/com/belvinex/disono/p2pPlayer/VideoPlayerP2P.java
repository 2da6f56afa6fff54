/*
 * Bridges a Cordova web layer to a native P2PActivity player through broadcasts. execute turns
 * each JavaScript action into one of three things: starting P2PActivity, opening a display
 * settings screen, or sending a broadcast with action BROADCAST_METHODS that carries a "method"
 * extra plus any arguments. Events flow back the other way. Broadcasts with action
 * P2PActivity.BROADCAST_LISTENER reach the receiver registered by _play, which forwards them as
 * JSON to the callback saved by the "onEvent" action. onDestroy and the helpers use the activity
 * captured by the most recent execute call.
 */
package com.belvinex.disono.p2pPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerP2P extends CordovaPlugin {
    private final String TAG = "VideoPlayerP2P";
    private CallbackContext callbackContext;
    /**
     * Action string shared by every outgoing command broadcast; receivers tell commands apart by
     * the "method" extra.
     */
    public static final String BROADCAST_METHODS = "com.belvinex.disono.p2pPlayer";
    private Activity activity;
    /**
     * Callback kept from the "onEvent" action; events are forwarded only once it is set, and any
     * arriving before that are dropped.
     */
    private CallbackContext onEventContext;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        activity = cordova.getActivity();
        Intent intent = new Intent();

        switch (action) {
            case "play":
                String media = args.getString(0);
                String epg = args.getString(1);

                _play(media, epg);
                return true;
            case "pause":
                _filters("pause");
                return true;
            case "resume":
                _filters("resume");
                return true;
            case "release":
                _filters("release");
                return true;
            case "showDetails":
                _filters("showDetails");
                return true;
            case "hideDetails":
                _filters("hideDetails");
                return true;
            case "onEvent":
                // No result is sent here, so the context stays open; _cordovaSendResult later
                // sends every event with keepCallback set.
                this.onEventContext = callbackContext;
                return true;
            case "mirrorScreen":
                enablingMirrorDisplay();
                return true;

            case "changeUrl":
                String _changeUrl = args.getString(0);
                String _changeUrlId = args.getString(1);
                intent.setAction(BROADCAST_METHODS);
                intent.putExtra("method", "changeUrl");
                intent.putExtra("url", _changeUrl);
                intent.putExtra("id", _changeUrlId);
                activity.sendBroadcast(intent);
                return true;

            case "showEpg":
                String oneOne = args.getString(0);
                String oneTwo = args.getString(1);
                String twoOne = args.getString(2);
                String twoTwo = args.getString(3);
                String threeOne = args.getString(4);
                String threeTwo = args.getString(5);

                // The six EPG values travel under fixed extra keys in argument order, so args[2]
                // becomes "TwoOne".
                intent.setAction(BROADCAST_METHODS);
                intent.putExtra("method", "showEpg");
                intent.putExtra("OneOne", oneOne);
                intent.putExtra("OneTwo", oneTwo);
                intent.putExtra("TwoOne", twoOne);
                intent.putExtra("TwoTwo", twoTwo);
                intent.putExtra("ThreeOne", threeOne);
                intent.putExtra("ThreeTwo", threeTwo);

                activity.sendBroadcast(intent);
                return true;
            case "hideEpg":
                _filters("hideEpg");
                return true;

            case "showP2p":
                String usage = args.getString(0);

                intent.setAction(BROADCAST_METHODS);
                intent.putExtra("method", "showP2p");
                intent.putExtra("data", usage);

                activity.sendBroadcast(intent);
                return true;

            case "showFullScreen":
                intent.setAction(BROADCAST_METHODS);
                intent.putExtra("method", "showFullScreen");
                activity.sendBroadcast(intent);
                return true;
        }
        // Reached only for unrecognised actions: an OK result is still sent, but returning false
        // makes Cordova report the action as invalid.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return false;
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }


    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws IllegalArgumentException when br was never registered, that is when play was
            // never called.
            activity.unregisterReceiver(br);
        } catch (IllegalArgumentException e) {
            // The receiver is only registered once playback has been started
        }
        // Tells the player to release, the same broadcast the "release" action sends.
        _filters("release");
    }

    private void _play(String media, String epg) {
        // Registering before the launch means broadcasts sent while the player starts up are
        // already received.
        _broadcastRCV();

        Intent intent = new Intent(activity, P2PActivity.class);
        // The media URL and EPG id reach P2PActivity as the "url" and "id" extras.
        intent.putExtra("url", media);
        intent.putExtra("id", epg);
        cordova.startActivityForResult(this, intent, 1000);
    }

    private void _filters(String method) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_METHODS);
        intent.putExtra("method", method);
        activity.sendBroadcast(intent);
    }

    private void _broadcastRCV() {
        IntentFilter intentFilter = new IntentFilter(P2PActivity.BROADCAST_LISTENER);
        // On API 33 and later, the flag keeps the receiver closed to other apps. Older versions
        // instead require senders to hold a permission named from the package, for example
        // "com.example.tv.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(br, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(br, intentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String method = intent.getStringExtra("method");
                String data = intent.getStringExtra("data");

                Log.d(TAG, "Method: " + method + " Data: " + data);
                // Broadcasts without a "method" extra are logged and ignored, while "data" may be
                // absent.
                if(method != null)
                    _cordovaSendResult(method, data);
            }
        }
    };

    private void _cordovaSendResult(String method, String data) {
        JSONObject jsonObject = new JSONObject();

        if(this.onEventContext != null) {
            try {
                jsonObject.put("type", method);
                // data must be a JSON object string. For example, "{\"pos\":5}" with method
                // "progress" yields {"type":"progress","data":{"pos":5}}. Null becomes an empty
                // string, and text that is not an object raises JSONException.
                jsonObject.put("data", data != null ? new JSONObject(data) : "");
            } catch (JSONException e) {
                e.printStackTrace();

                // Parse failures reach JavaScript as an ERROR result but keep the callback alive,
                // so later events still arrive.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                result.setKeepCallback(true);
                onEventContext.sendPluginResult(result);
                return;
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            onEventContext.sendPluginResult(result);
        }
    }

    /**
     * Launches both display settings screens one after the other from the Cordova thread pool,
     * ignoring any exception.
     */
    private void enablingMirrorDisplayOld() {
        final VideoPlayerP2P plugin = this;

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
                    cordova.startActivityForResult(plugin, intent, 0);

                    Intent intent1 = new Intent("android.settings.CAST_SETTINGS");
                    cordova.startActivityForResult(plugin, intent1, 0);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Tries display-mirroring settings screens in order and stops at the first that starts.
     * startActivity throws when no app handles an action, which moves on to the next candidate. If
     * none resolve, nothing opens and JavaScript receives no signal.
     */
    private void enablingMirrorDisplay() {
        boolean success = false;
        try {
            Intent intent = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
            cordova.getActivity().startActivity(intent);
            success = true;
        } catch (Exception e) { }

        if (!success) {
            try {
                Intent intent = new Intent("android.settings.CAST_SETTINGS");
                cordova.getActivity().startActivity(intent);
                success = true;
            } catch (Exception e) { }
        }

        if (!success) {
            try {
                // Vendor-specific picker actions are tried only after both standard settings
                // actions fail.
                Intent intent = new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
                cordova.getActivity().startActivity(intent);
                success = true;
            } catch (Exception e) { }
        }

        if (!success) {
            try {
                Intent intent = new Intent( "com.htc.wifidisplay.CONFIGURE_MODE_NORMAL" );
                cordova.getActivity().startActivity(intent);
                success = true;
            } catch (Exception e) { }
        }
    }
}
