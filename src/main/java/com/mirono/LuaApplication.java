package com.mirono;

import android.app.Application;

/**
 * Application base class of the Lua runtime; CalneViaApplication extends it.
 */
public class LuaApplication extends Application {
}
