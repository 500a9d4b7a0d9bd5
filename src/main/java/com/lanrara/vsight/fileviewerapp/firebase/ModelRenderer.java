/*
 * Renders the 3D viewer on the GL thread. The clear colour is taken from the viewer activity when
 * the surface is created, and the viewport follows the surface size. Each frame clears the colour
 * and depth buffers and recomputes viewMatrix from the Camera, which touch input changes between
 * frames.
 */
package com.lanrara.vsight.fileviewerapp.firebase;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.lanrara.vsight.fileviewerapp.view.ModelView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the 3D viewer: it clears to the viewer's background colour and sets up the camera's
 * view (the model's triangles themselves are not drawn: a renderer, plain).
 */
public class ModelRenderer implements GLSurfaceView.Renderer {
    private final ModelView modelView;
    private final Camera camera = new Camera();
    private final float[] viewMatrix = new float[16];

    public ModelRenderer(ModelView modelView) {
        this.modelView = modelView;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The colour is set in onSurfaceCreated because it belongs to the GL context, and this
        // callback runs again when the context is recreated.
        float[] background = modelView.getModelActivity().getBackgroundColor();
        GLES20.glClearColor(background[0], background[1], background[2], background[3]);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The camera fields are read at draw time, so a move made by touch shows on the next
        // requestRender.
        Matrix.setLookAtM(viewMatrix, 0, camera.posX, camera.posY, camera.posZ,
                camera.targetX, camera.targetY, camera.targetZ, camera.upX, camera.upY, camera.upZ);
    }
}
