package com.alveza.devkit.audio_kit;

public final class R {
    private R() {
    }
}
