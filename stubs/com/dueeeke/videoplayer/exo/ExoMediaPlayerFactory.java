// Stand-in for the changed copy of the dueeeke player library (not served here): makes the player.
package com.dueeeke.videoplayer.exo;

public class ExoMediaPlayerFactory {
    public static ExoMediaPlayerFactory create() {
        return new ExoMediaPlayerFactory();
    }

    public ExoMediaPlayer createPlayer() {
        return new ExoMediaPlayer();
    }
}
