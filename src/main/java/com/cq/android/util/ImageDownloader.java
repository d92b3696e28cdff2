/*
 * Downloads an image on a new background thread per call and sets the decoded bitmap on the view
 * from the main thread. Nothing is cached or cancelled, so every call fetches again.
 */
package com.cq.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image off the main thread and shows it in an ImageView. A failure is logged and
 * leaves the view as it was.
 */
public class ImageDownloader {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	public void download(final String url, final ImageView imageView) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					final Bitmap bitmap;
					InputStream in = connection.getInputStream();
					try {
						// decodeStream returns null rather than throwing when the bytes are not an
						// image, hence the check below.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
						connection.disconnect();
					}
					if (bitmap == null) {
						Log.e(TAG, "Not an image: " + url);
						return;
					}
					// Views may only change on the main thread, so the bitmap is posted to its
					// looper.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception ex) {
					Log.e(TAG, "Error downloading image " + url + ": " + ex);
				}
			}
		}).start();
	}
}
