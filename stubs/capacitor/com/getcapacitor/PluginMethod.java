/*
 * Stand-in for Capacitor's @PluginMethod (com.getcapacitor): the published Capacitor Android
 * library needs androidx libraries that no reachable registry serves. Marks the methods that the
 * bridge lets the web layer call.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
