/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: something
 * a hit can land on.
 */
package com.google.ar.core;

public interface Trackable {
}
