/*
 * Stand-in for Sceneform (com.google.ar.sceneform), an AR renderer that cannot be had here: a node the
 * user can select and move.
 */
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class TransformableNode extends Node {
    private final TransformationSystem transformationSystem;
    private final TranslationController translationController = new TranslationController();

    public TransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public boolean select() {
        transformationSystem.select(this);
        return true;
    }

    public TranslationController getTranslationController() {
        return translationController;
    }
}
