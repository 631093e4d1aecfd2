package com.pelvitec.carserverapp;

import android.graphics.Bitmap;

/**
 * One tile of a claim's photo grid: the picture and its title ("addItems" for the add tile).
 */
public class ImageItem {

	private Bitmap image;
	private String title;

	public ImageItem(Bitmap image, String title) {
		this.image = image;
		this.title = title;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
}
