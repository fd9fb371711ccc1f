/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves: it keeps the tone
 * bytes and whether it is playing, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
