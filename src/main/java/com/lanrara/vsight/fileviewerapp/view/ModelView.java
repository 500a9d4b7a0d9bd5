/*
 * GL surface that shows the model: it requests an OpenGL ES 2.0 context before setting a
 * ModelRenderer built over this view, as GLSurfaceView requires, and hands every touch event to a
 * TouchController sharing the view and renderer, returning its result. The owning activity stays
 * reachable through getModelActivity.
 */
package com.lanrara.vsight.fileviewerapp.view;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.lanrara.vsight.fileviewerapp.firebase.ModelRenderer;
import com.lanrara.vsight.fileviewerapp.firebase.touch.TouchController;

public class ModelView extends GLSurfaceView {
	private ModelRenderer renderer;
	private TouchController touchController;
	private ModelActivity activity;

	public ModelView(ModelActivity parent) {
		super(parent);
		this.activity = parent;

		this.setEGLContextClientVersion(2);
		this.renderer = new ModelRenderer(this);

		this.setRenderer(this.renderer);
		this.touchController = new TouchController(this, this.renderer);
	}

	public ModelActivity getModelActivity() {
		return activity;
	}

	public ModelRenderer getModelRenderer() {
		return this.renderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.touchController.onTouchEvent(event);
	}
}
