package com.pelvitec.carserverapp;

import android.os.Environment;

import java.io.File;

/**
 * Album directory from Froyo on: a folder of its own in the public pictures directory.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
