/*
 * Stand-in for ARCore (com.google.ar.core), a device service that cannot be had here: tracking
 * state.
 */
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
