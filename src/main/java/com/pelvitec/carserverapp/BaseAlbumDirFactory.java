package com.pelvitec.carserverapp;

import android.os.Environment;

import java.io.File;

/**
 * Album directory before Froyo: a folder of its own under DCIM on the external storage.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
