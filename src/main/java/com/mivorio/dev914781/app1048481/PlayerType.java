package com.mivorio.dev914781.app1048481;

/** How a screen plays its tracks; the screens only stream. */
public enum PlayerType {
    STREAM
}
