// Stand-in for Capacitor's Plugin (see README.md): the base class that the bridge creates and gives its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
