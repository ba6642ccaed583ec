/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which no registry
 * serves. It plays nothing; it keeps the state GameCanvas reads back: 0 while playing.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        // no volume to set on this stand-in
    }

    public void release() {
        state = STOPPED;
    }
}
