// Stand-in for Capacitor's CapacitorPlugin annotation (see README.md): the name that the bridge reads.
package com.getcapacitor.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
