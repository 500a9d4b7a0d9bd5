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
	 * Runs on a worker thread and uses only the first URL. A failure leaves the result null.
	 */
	protected Bitmap doInBackground(String... urls) {
		String imageURL = urls[0];
		Bitmap bimage = null;
		try (InputStream in = new URL(imageURL).openStream()) {
			bimage = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bimage;
	}

	/**
	 * Runs on the UI thread. A null result, from a file that cannot be read or decoded, clears
	 * the image and calls onError instead of onSuccess.
	 */
	protected void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
		if (result == null) {
			if (listener != null)
				listener.onError();
			return;
		}
		width = result.getWidth();
		height = result.getHeight();
		ImageActivity.computeLayout(width, height);

		if (listener != null)
			listener.onSuccess();
	}
}
