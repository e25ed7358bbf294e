package com.alveza.devkit.qtaux.core;

public final class R {
    private R() {
    }
}
