// Stand-in for the changed copy of the dueeeke player library (not served here): what the player reports.
package com.dueeeke.videoplayer.player;

import android.view.View;

public interface VideoViewCallback {
    void onError(String error);

    void onClick(View v);
}
