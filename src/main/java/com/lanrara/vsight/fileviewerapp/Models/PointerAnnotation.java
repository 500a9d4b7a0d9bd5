/*
 * Wraps a single string-to-string map. The setter keeps the caller's map reference and the getter
 * returns it, so both sides share later changes.
 */
package com.lanrara.vsight.fileviewerapp.Models;

import java.util.HashMap;

public class PointerAnnotation {
    private HashMap<String, String> pointer_annotation;

    public HashMap<String, String> getPointer_annotation() {
        return pointer_annotation;
    }

    public void setPointer_annotation(HashMap<String, String> pointer_annotation) {
        this.pointer_annotation = pointer_annotation;
    }
}
