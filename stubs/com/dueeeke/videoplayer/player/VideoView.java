// Stand-in for the changed copy of the dueeeke player library (not served here): the player's view. It shows
// the P2P text and three EPG rows over the picture, holds the controls, and plays through the factory's player.
// Each member may be called from any thread.
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dueeeke.videocontroller.StandardVideoController;
import com.dueeeke.videoplayer.exo.ExoMediaPlayer;
import com.dueeeke.videoplayer.exo.ExoMediaPlayerFactory;

/**
 * Calls that touch views go through ui(), which runs them at once on the main thread and posts
 * them to it from any other thread, so errors from the player's thread also reach the callback on
 * the main thread.
 */
public class VideoView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView p2p;
    private final LinearLayout epg;
    private String url;
    private ExoMediaPlayerFactory factory;
    private volatile ExoMediaPlayer player;
    private volatile VideoViewCallback callback;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        p2p = text(context);
        p2p.setVisibility(GONE);
        addView(p2p, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        epg = new LinearLayout(context);
        epg.setOrientation(LinearLayout.VERTICAL);
        epg.setVisibility(GONE);
        for (int i = 0; i < 3; i++) epg.addView(text(context));
        addView(epg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    private static TextView text(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        return view;
    }

    private void ui(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlayerFactory(ExoMediaPlayerFactory factory) {
        this.factory = factory;
    }

    public void videoViewCallback(VideoViewCallback callback) {
        this.callback = callback;
    }

    public void setVideoController(StandardVideoController controller) {
        ui(() -> {
            if (controller.getParent() != null) ((ViewGroup) controller.getParent()).removeView(controller);
            addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            controller.setClickListener(v -> {
                if (callback != null) callback.onClick(v);
            });
        });
    }

    public void start() {
        release();
        ExoMediaPlayer next = factory.createPlayer();
        next.setOnError(error -> ui(() -> {
            if (callback != null) callback.onError(error);
        }));
        next.setDataSource(url);
        player = next;
        next.start();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void resume() {
        if (player != null) player.resume();
    }

    public void release() {
        if (player != null) player.release();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // The player fills its parent, the other views of the screen hidden
    public void startFullScreen() {
        // Unlike the library's VideoView, which moves its player into the window's decor view and
        // hides the system bars, this only hides the parent's other children and stretches this
        // view to match the parent.
        ui(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) != this) parent.getChildAt(i).setVisibility(GONE);
            }
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        });
    }

    public void showP2p(String text) {
        ui(() -> {
            p2p.setText(text);
            p2p.setVisibility(VISIBLE);
        });
    }

    public void showEpg(String[] one, String[] two, String[] three) {
        ui(() -> {
            String[][] rows = {one, two, three};
            for (int i = 0; i < 3; i++) ((TextView) epg.getChildAt(i)).setText(rows[i][0] + "  " + rows[i][1]);
            epg.setVisibility(VISIBLE);
        });
    }

    public void hideEpg() {
        ui(() -> epg.setVisibility(GONE));
    }
}
