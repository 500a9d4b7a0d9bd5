/*
 * Holds the done and hit flags sent as the line info body; both default to false and are always
 * serialized.
 */
package com.lanrara.vsight.remoteapp.model;

public class LineInfo {
    boolean done;
    boolean hit;

    public boolean isDone() {
        return done;
    }

    public boolean isHit() {
        return hit;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }
}
