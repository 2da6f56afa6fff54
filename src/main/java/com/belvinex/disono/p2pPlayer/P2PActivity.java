/*
 * Plays a stream URL through a P2P engine in a fullscreen landscape player and reports its traffic
 * both on screen and as broadcasts. onCreate reads the URL and id from the launching intent,
 * registers a receiver for incoming commands, builds and starts the engine, then calls startPlay.
 * Engine statistics callbacks add to running totals, and refreshRatio and checkIfConnected turn
 * them into text views and a templated P2P summary. Player, lifecycle and key events go out as
 * broadcasts that carry a "method" name and an optional JSON "data" string. The engine must be
 * initialised before startPlay or checkIfConnected call P2pEngine.getInstance().
 */
package com.belvinex.disono.p2pPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cdnbye.sdk.ChannelIdCallback;
import com.cdnbye.sdk.LogLevel;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pEngine;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.dueeeke.videocontroller.StandardVideoController;
import com.dueeeke.videoplayer.exo.ExoMediaPlayerFactory;
import com.dueeeke.videoplayer.player.VideoView;
import com.dueeeke.videoplayer.player.VideoViewCallback;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PActivity extends Activity {
    /**
     * Action set on every outgoing broadcast, so a listener filtering on this string receives all
     * player events from _sendBroadCast.
     */
    public static final String BROADCAST_LISTENER = "com.belvinex.disono.p2pPlayer.Listener";

    private Activity activity;

    private Button replayBtn;
    private Button switchBtn;

    private TextView peerIdLL;
    /**
     * lla to lld are layout groups resolved by name in onCreate; the showDetails and hideDetails
     * commands switch them between VISIBLE and GONE.
     */
    private LinearLayout lla;
    private LinearLayout llb;
    private LinearLayout llc;
    private LinearLayout lld;

    /**
     * Both are set from the intent url in onCreate and in changeUrl, and the switch button flips
     * currentUrl between them.
     */
    private String VOD = "";
    private String LIVE = "";
    private String currentUrl = VOD;

    private String _url;
    private String _id;
    private String _p2pDesc;

    /**
     * Running totals in kilobytes, summed from the engine's statistics callbacks, divided by 1024
     * for the MB text, and zeroed by clearData.
     */
    private double totalHttpDownloaded = 0;

    private double totalP2pDownloaded = 0;

    private double totalP2pUploaded = 0;

    /**
     * Latest formatted values that fill the {connected}, {ratio}, {download} and {upload}
     * placeholders of the _p2pDesc template before it is passed to videoView.showP2p.
     */
    private String connectedS = "Não";
    private String ratioS = "0%";
    private String uploadS = "0MB";
    private String downloadS = "0MB";

    private Button vodBtn, liveBtn;

    private StandardVideoController controller;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this runs first,
        // ahead of setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        activity = this;

        // If "url" or "id" is missing the field is null; _id is what the channel id callback later
        // hands to the engine.
        Intent intent = getIntent();
        _url = intent.getStringExtra("url");
        _id = intent.getStringExtra("id");
        VOD = _url;
        LIVE = _url;

        currentUrl = VOD;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Resources are looked up by name at runtime, so the host package must define the
        // "p2p_player" layout and every id named in these lookups.
        int pluginConId = this.getResources().getIdentifier("p2p_player", "layout", this.getPackageName());
        setContentView(pluginConId);

        TextView versionLL = findViewById(getResources().getIdentifier("version", "id", this.getPackageName()));
        versionLL.setText("Versão: 0.9.0");

        lla = findViewById(getResources().getIdentifier("lla", "id", this.getPackageName()));
        llb = findViewById(getResources().getIdentifier("llb", "id", this.getPackageName()));
        llc = findViewById(getResources().getIdentifier("llc", "id", this.getPackageName()));
        peerIdLL = findViewById(getResources().getIdentifier("peerId", "id", this.getPackageName()));
        lld = findViewById(getResources().getIdentifier("lld", "id", this.getPackageName()));

        _p2pDesc = "";

        // The receiver is registered before the engine starts and before startPlay, so commands
        // can arrive while videoView is still unset; the two resizing commands cover this by
        // looking it up themselves.
        _broadcastRCV();

        // Timeouts are 10 s for downloads and 6 s for the dc variant, the disk cache is
        // 1024*1024*1024 bytes (1 GiB), the memory cache is 60 MiB, and at most 10 peer
        // connections are allowed.
        P2pConfig config = new P2pConfig.Builder()
                .logEnabled(false)
                .logLevel(LogLevel.WARN)
                .announce("https://tracker.cdnbye.com/v1")
                .wsSignalerAddr("wss://signal.cdnbye.com")
                .downloadTimeout(10000, TimeUnit.MILLISECONDS)
                .dcDownloadTimeout(6000, TimeUnit.MILLISECONDS)
                .localPort(52019)
                .diskCacheLimit(1024L * 1024 * 1024)
                .memoryCacheLimit(60 * 1024 * 1024)
                .p2pEnabled(true)
                .withTag("unknown")
                .webRTCConfig(null)
                .maxPeerConnections(10)
                .channelId(new ChannelIdCallback() {
                    // Ignores videoSrc and returns the current _id, so after changeUrl replaces
                    // _id every later stream is grouped under the new id.
                    @Override
                    public String onChannelId(String videoSrc) {
                        return _id;
                    }
                })
                .build();

        // Created once here; startPlay, checkIfConnected and the callbacks below all reach this
        // engine through P2pEngine.getInstance().
        P2pEngine engine = P2pEngine.initEngine(getApplicationContext(), "YOUR_CDNBYE_TOKEN", config);

        engine.addP2pStatisticsListener(new P2pStatisticsListener() {

            @Override
            public void onHttpDownloaded(final long kb) {
                // HTTP bytes only feed the ratio denominator; no MB text is shown for them.
                totalHttpDownloaded += kb;

                refreshRatio();
                checkIfConnected();

                JSONObject anObject = new JSONObject();
                try {
                    anObject.put("value", kb);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _sendBroadCast("onHttpDownloaded", anObject);
            }

            @Override
            public void onP2pDownloaded(long kb) {
                totalP2pDownloaded += kb;
                // For example, totals of 2048 KB and then 512 KB give 2560 / 1024 = 2.5, stored as
                // "2.50MB".
                downloadS = String.format("%.2fMB", totalP2pDownloaded / 1024);

                // View updates are posted to the UI thread with runOnUiThread, while the totals
                // are updated directly in the callback.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        TextView tv = ((TextView) findViewById(getResources()
                                .getIdentifier("offload", "id", getPackageName())));
                        tv.setText(String.format("Offload: %.2fMB", (totalP2pDownloaded / 1024)));
                        refreshRatio();
                    }

                });

                // Placeholders are replaced by regex; a template of "{ratio} P2P" with ratioS
                // "25%" is shown as "25% P2P". The template is "" until a showP2p command sets it.
                String control = _p2pDesc;
                control = control.replaceAll("\\{connected\\}", connectedS)
                        .replaceAll("\\{ratio\\}", ratioS)
                        .replaceAll("\\{download\\}", downloadS)
                        .replaceAll("\\{upload\\}", uploadS);

                videoView.showP2p(control);

                checkIfConnected();

                JSONObject anObject = new JSONObject();
                try {
                    anObject.put("value", kb);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _sendBroadCast("onP2pDownloaded", anObject);
            }

            @Override
            public void onP2pUploaded(long kb) {
                totalP2pUploaded += kb;
                // Uploads appear in the "upload" view and the {upload} placeholder but take no
                // part in the ratio.
                uploadS = String.format("%.2fMB", totalP2pUploaded / 1024);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        TextView tv = ((TextView) findViewById(getResources()
                                .getIdentifier("upload", "id", getPackageName())));
                        tv.setText(String.format("Envio: %.2fMB", (totalP2pUploaded / 1024)));
                    }

                });

                String control = _p2pDesc;
                control = control.replaceAll("\\{connected\\}", connectedS)
                        .replaceAll("\\{ratio\\}", ratioS)
                        .replaceAll("\\{download\\}", downloadS)
                        .replaceAll("\\{upload\\}", uploadS);

                videoView.showP2p(control);

                checkIfConnected();

                JSONObject anObject = new JSONObject();
                try {
                    anObject.put("value", kb);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _sendBroadCast("onP2pUploaded", anObject);
            }

            // Shows only the number of peers in the list, then refreshes the connected flag and
            // peer id.
            @Override
            public void onPeers(final List<String> peers) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = ((TextView) findViewById(getResources()
                                .getIdentifier("peers", "id", getPackageName())));
                        tv.setText(String.format("Conexões: %d", peers.size()));
                    }
                });

                checkIfConnected();
            }
        });

        // Playback starts only after the engine and its listener are set up, because startPlay
        // wraps the URL through the engine.
        startPlay(currentUrl);

        replayBtn = findViewById(getResources().getIdentifier("replay", "id", this.getPackageName()));

        switchBtn = findViewById(getResources().getIdentifier("switcher", "id", this.getPackageName()));

        // restarts the current video
        replayBtn.setOnClickListener(new View.OnClickListener() {
            // Counters are cleared before replaying so the totals and ratio describe only the new
            // session.
            @Override
            public void onClick(View v) {
                clearData();
                startPlay(currentUrl);
            }
        });

        // toggles between the VOD and LIVE urls
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string comparison decides which one is current; whichever URL is chosen, the
                // counters are reset and playback restarts.
                if (currentUrl.equals(VOD)) {
                    currentUrl = LIVE;
                } else {
                    currentUrl = VOD;
                }

                clearData();
                startPlay(currentUrl);
            }
        });

        // The details group starts hidden; showDetails and hideDetails also keep it GONE.
        lld.setVisibility(View.GONE);
    }

    // registers the broadcast receiver for callbacks
    private void _broadcastRCV() {
        // Commands arrive on VideoPlayerP2P.BROADCAST_METHODS, a separate action from
        // BROADCAST_LISTENER, so this activity does not receive its own outgoing events.
        IntentFilter filter = new IntentFilter(VideoPlayerP2P.BROADCAST_METHODS);

        // From Android 13 the not-exported flag is passed at registration; on older versions a
        // permission is required of senders instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.registerReceiver(br, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    // triggers the action for callbacks
    private void _sendBroadCast(String method) {
        // Used for events with no payload, such as onPlay and the lifecycle events; the receiver
        // gets only the "method" extra.
        Intent intentActionResult = new Intent();

        intentActionResult.setAction(BROADCAST_LISTENER);
        intentActionResult.putExtra("method", method);

        this.activity.sendBroadcast(intentActionResult);
    }

    // triggers the action for callbacks
    private void _sendBroadCast(String method, JSONObject data) {
        Intent intentActionResult = new Intent();

        intentActionResult.setAction(BROADCAST_LISTENER);
        intentActionResult.putExtra("method", method);
        // The JSON is sent as a string, so the listener must parse "data" itself.
        intentActionResult.putExtra("data", data.toString());

        this.activity.sendBroadcast(intentActionResult);
    }

    // receives player commands sent by broadcast
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each case reads its own extras; an intent without a "method" extra, or with an
            // unknown method, is ignored.
            if (intent != null) {
                String method = intent.getStringExtra("method");
                DisplayMetrics metrics = new DisplayMetrics();

                if (method != null) {
                    switch (method) {
                        // Delegates to changeUrl, which replaces the id and URL, clears the
                        // counters and restarts playback.
                        case "changeUrl":
                            String url = intent.getStringExtra("url");
                            String id = intent.getStringExtra("id");
                            changeUrl(url, id);
                            break;

                        // Hides every details group and grows the player to nearly the whole
                        // screen; on a 1920x1080 display it becomes 1890 wide and 1055 high.
                        case "hideDetails":
                            lla.setVisibility(View.GONE);
                            llb.setVisibility(View.GONE);
                            llc.setVisibility(View.GONE);
                            peerIdLL.setVisibility(View.GONE);
                            lld.setVisibility(View.GONE);

                            // The metrics object created above is filled only here and in
                            // showDetails; other cases leave it unused.
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int screenHeightH = metrics.heightPixels;
                            int screenWidthH = metrics.widthPixels;
                            screenHeightH = screenHeightH - 25;
                            screenWidthH = screenWidthH - 30;

                            // videoView is looked up when null, since this command can arrive
                            // before startPlay has assigned it.
                            if (videoView == null) {
                                videoView = findViewById(getResources()
                                        .getIdentifier("player", "id", getPackageName()));
                            }

                            ViewGroup.LayoutParams paramsH = videoView.getLayoutParams();
                            paramsH.height = screenHeightH;
                            paramsH.width = screenWidthH;
                            videoView.setLayoutParams(paramsH);
                            break;

                        case "hideEpg":
                            videoView.hideEpg();
                            break;

                        case "showEpg":
                            // The six extras form three two-element pairs handed to the player in
                            // order; a missing extra becomes a null entry in its pair.
                            String oneOne = intent.getStringExtra("OneOne");
                            String oneTwo = intent.getStringExtra("OneTwo");
                            String twoOne = intent.getStringExtra("TwoOne");
                            String twoTwo = intent.getStringExtra("TwoTwo");
                            String threeOne = intent.getStringExtra("ThreeOne");
                            String threeTwo = intent.getStringExtra("ThreeTwo");

                            String[] arrOne = {oneOne, oneTwo};
                            String[] arrTwo = {twoOne, twoTwo};
                            String[] arrThree = {threeOne, threeTwo};

                            videoView.showEpg(arrOne, arrTwo, arrThree);
                            break;

                        // pause and resume check isPlaying first, so a repeated command does
                        // nothing.
                        case "pause":
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                            break;

                        case "resume":
                            if (! videoView.isPlaying()) {
                                videoView.resume();
                            }
                            break;

                        // Stops the player without finishing the activity; a later changeUrl or
                        // replay starts playback again through startPlay.
                        case "release":
                            videoView.release();
                            break;

                        case "showFullScreen":
                            videoView.startFullScreen();
                            break;

                        // Shows only lla and sets the player height to screen height minus 85, for
                        // example 1080 - 85 = 995, keeping its current width.
                        case "showDetails":
                            lla.setVisibility(View.VISIBLE);
                            llb.setVisibility(View.GONE);
                            llc.setVisibility(View.GONE);
                            peerIdLL.setVisibility(View.GONE);
                            lld.setVisibility(View.GONE);

                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int screenHeight = metrics.heightPixels;
                            screenHeight = screenHeight - 85;

                            if (videoView == null) {
                                videoView = findViewById(getResources()
                                        .getIdentifier("player", "id", getPackageName()));
                            }

                            ViewGroup.LayoutParams params = videoView.getLayoutParams();
                            params.height = screenHeight;
                            videoView.setLayoutParams(params);
                            break;

                        // Stores the template for every later statistics callback, then renders it
                        // once at once with the current values.
                        case "showP2p":
                            _p2pDesc = intent.getStringExtra("data");

                            String control = _p2pDesc;
                            control = control.replaceAll("\\{connected\\}", connectedS)
                                    .replaceAll("\\{ratio\\}", ratioS)
                                    .replaceAll("\\{download\\}", downloadS)
                                    .replaceAll("\\{upload\\}", uploadS);

                            videoView.showP2p(control);
                            break;
                    }
                }
            }
        }
    };

    // we use this for changing urls
    public void changeUrl(String urlRCV, String idRcv) {
        // Both URL fields take the new value, so the switch button then alternates between
        // identical URLs until the next changeUrl.
        _id = idRcv;
        VOD = urlRCV;
        LIVE = urlRCV;
        currentUrl = VOD;
        clearData();
        startPlay(currentUrl);
    }

    // plays the url video
    private void startPlay(String url) {
        // wrap the origin videoUrl before passing to your player
        final String playUrl = P2pEngine.getInstance().parseStreamUrl(url);

        // The view is looked up again on each call and replaces the field that the broadcast and
        // lifecycle methods use.
        videoView = findViewById(getResources().getIdentifier("player", "id", this.getPackageName()));

        // A new callback replaces the previous one on every start; it forwards player errors as
        // onError and two control clicks as onClick.
        videoView.videoViewCallback(new VideoViewCallback() {

            @Override
            public void onError(String error) {
                JSONObject anObject = new JSONObject();
                try {
                    anObject.put("message", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                _sendBroadCast("onError", anObject);
            }

            @Override
            public void onClick(View v) {
                // The clicked view's tag identifies the control; only the tags "exo_back" and
                // "exo_next" are forwarded, and all other tags send nothing.
                String idRcv =  (String) v.getTag();
                if ((idRcv == "") || (idRcv == null)) return;

                JSONObject anObject = new JSONObject();

                switch (idRcv) {
                    case "exo_back":
                        try {
                            anObject.put("tag", "exo_back");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        _sendBroadCast("onClick", anObject);
                        break;

                    case "exo_next":
                        try {
                            anObject.put("tag", "exo_next");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        _sendBroadCast("onClick", anObject);
                        break;
                }
            }
        });

        videoView.setFocusable(true);
        videoView.setFocusableInTouchMode(true);

        // The previous stream is released before the new URL and player factory are set, so replay
        // and changeUrl always restart from a stopped player.
        videoView.release();

        videoView.setUrl(playUrl);

        videoView.setPlayerFactory(ExoMediaPlayerFactory.create());

        // One controller is created on the first call and reused for later starts.
        if (controller == null) {
            controller = new StandardVideoController<>(this);
        }

        videoView.setVideoController(controller);

        videoView.start();

        // Sent right after start() is called, not when the first frame renders.
        _sendBroadCast("onPlay");
    }

    // updates UI for the information of the P2P streaming
    private void checkIfConnected() {
        // Everything runs on the UI thread; the engine is asked for its connection state and peer
        // id each time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = findViewById(getResources()
                        .getIdentifier("connected", "id", getPackageName()));
                tv.setText(String.format("Conectado: %s", P2pEngine.getInstance().isConnected() ? "Sim" : "Não"));

                // connectedS is set before the template is rendered below, so the {connected}
                // placeholder matches the "connected" view text.
                connectedS = P2pEngine.getInstance().isConnected() ? "Sim" : "Não";

                TextView rv = findViewById(getResources()
                        .getIdentifier("peerId", "id", getPackageName()));
                rv.setText(String.format("Seu ID: %s", P2pEngine.getInstance().getPeerId()));

                String control = _p2pDesc;
                control = control.replaceAll("\\{connected\\}", connectedS)
                        .replaceAll("\\{ratio\\}", ratioS)
                        .replaceAll("\\{download\\}", downloadS)
                        .replaceAll("\\{upload\\}", uploadS);

                videoView.showP2p(control);
            }
        });
    }

    // updates UI for the ratio information of the P2P streaming
    private void refreshRatio() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The share of bytes that came over P2P; HTTP 300 KB and P2P 100 KB give 100 / 400
                // = 0.25, shown as "25%". With both totals at zero the check avoids dividing by
                // zero and gives 0.
                double ratio = totalHttpDownloaded + totalP2pDownloaded != 0 ? totalP2pDownloaded / (totalHttpDownloaded + totalP2pDownloaded) : 0;

                TextView ratioDev = findViewById(getResources()
                        .getIdentifier("ratio", "id", getPackageName()));
                String formatedRatio = String.format("Uso P2P: %.0f%%", 100 * ratio);
                ratioS = String.format("%.0f%%", 100 * ratio);

                String control = _p2pDesc;
                control = control.replaceAll("\\{connected\\}", connectedS)
                        .replaceAll("\\{ratio\\}", ratioS)
                        .replaceAll("\\{download\\}", downloadS)
                        .replaceAll("\\{upload\\}", uploadS);

                videoView.showP2p(control);

                ratioDev.setText(formatedRatio);

            }
        });
    }

    // resetting values
    private void clearData() {
        // ratioS and connectedS are not set here; the two calls at the end recompute them from the
        // zeroed totals and the engine state.
        totalHttpDownloaded = 0;
        totalP2pDownloaded = 0;
        totalP2pUploaded = 0;
        downloadS = "0MB";
        uploadS = "0MB";
        ((TextView) findViewById(getResources().getIdentifier("offload", "id", getPackageName()))).setText("Offload: 0.00MB");
        ((TextView) findViewById(getResources().getIdentifier("upload", "id", getPackageName()))).setText("Envio: 0.00MB");
        // Both refreshes post to the UI thread, so their view updates happen after clearData
        // returns.
        checkIfConnected();
        refreshRatio();
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // Landscape is requested again on every configuration change, keeping the orientation set
        // in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle events pause or resume the player and then tell listeners through a broadcast
        // named after the event.
        videoView.pause();
        _sendBroadCast("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        _sendBroadCast("onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here to match the registration in onCreate, so no commands
        // arrive after destruction.
        this.activity.unregisterReceiver(br);
        videoView.release();
        _sendBroadCast("onDestroy");
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Each key press is forwarded with its code and a flag that is true only for the back key.
        JSONObject anObject = new JSONObject();
        try {
            anObject.put("keyCode", keyCode);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                anObject.put("isBackCode", true);
            } else {
                anObject.put("isBackCode", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _sendBroadCast("onKeyDown", anObject);

        // Default handling still runs after the broadcast, so the back key keeps its normal
        // behaviour of finishing the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        JSONObject anObject = new JSONObject();
        try {
            anObject.put("keyCode", keyCode);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                anObject.put("isBackCode", true);
            } else {
                anObject.put("isBackCode", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _sendBroadCast("onKeyUp", anObject);

        return super.onKeyUp(keyCode, event);
    }
}
