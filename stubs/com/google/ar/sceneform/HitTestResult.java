/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: the node a
 * touch lands on (this renderer reports none).
 */
package com.google.ar.sceneform;

public class HitTestResult {
}
