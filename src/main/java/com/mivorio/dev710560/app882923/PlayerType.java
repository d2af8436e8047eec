package com.mivorio.dev710560.app882923;

/** How the player gets a remote track: STREAM plays it from its URL while it arrives. */
public enum PlayerType {
    STREAM
}
