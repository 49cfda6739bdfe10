/*
 * Stand-in for Capacitor's @CapacitorPlugin (com.getcapacitor): the published Capacitor Android
 * library needs androidx libraries that no reachable registry serves. The bridge serves a plugin
 * under this name.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
