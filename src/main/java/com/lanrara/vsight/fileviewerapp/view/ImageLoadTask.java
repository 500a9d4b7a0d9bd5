package com.lanrara.vsight.fileviewerapp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lanrara.vsight.fileviewerapp.common.PageRenderListener;

import java.io.InputStream;
import java.net.URL;

class ImageLoadTask
		extends AsyncTask<String, Void, Bitmap> {

	private PageRenderListener listener;

	ImageView imageView;
	int width;
	int height;

	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
		listener = null;
	}

	public void setListener(PageRenderListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on a worker thread and uses only the first URL. onError is called from this thread, not
	 * the UI thread.
	 */
	protected Bitmap doInBackground(String... urls) {
		String imageURL = urls[0];
		Bitmap bimage = null;
		try {
			InputStream in = new URL(imageURL).openStream();
			bimage = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError();

		}
		return bimage;
	}

	/**
	 * Runs on the UI thread. A null result clears the image and skips onSuccess. An undecodable
	 * stream gives null without an exception, so neither callback fires.
	 */
	protected void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
		if (result == null) {
			return;
		}
		width = result.getWidth();
		height = result.getHeight();
		ImageActivity.computeLayout(width, height);

		if (listener != null)
			listener.onSuccess();
	}
}
