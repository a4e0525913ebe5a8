package com.miritix.donwilliams;

/**
 * How the audio service plays a track. This app streams every track through MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
