// Stand-in for Capacitor's PluginMethod annotation (see README.md): marks what the web layer may call.
package com.getcapacitor;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
