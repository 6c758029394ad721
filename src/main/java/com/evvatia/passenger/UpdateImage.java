package com.evvatia.passenger;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a downloaded image on the UI thread. A failed download (null) keeps the image the view
 * already has.
 */
public class UpdateImage implements Runnable {

	private ImageView imageView;
	private Bitmap image;

	public UpdateImage(ImageView iv, Bitmap image) {
		imageView = iv;
		this.image = image;
	}

	public void run() {
		if (image != null)
			imageView.setImageBitmap(image);
	}
}
