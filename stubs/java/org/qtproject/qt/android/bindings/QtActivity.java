package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt for Android's QtActivity, which loads the Qt native libraries and starts the
 * C++ app. No registry serves it, so here it is a plain Activity; the C++ side is played by the
 * native-host stand-in (stubs/host).
 */
public class QtActivity extends Activity {
}
