package com.pelvitec.carserverapp;

import java.io.File;

/**
 * Abstract provider of the storage directory for an album.
 */

abstract class AlbumStorageDirFactory {
	/**
	 * Returns the directory where files for the named album are stored.
	 */
	public abstract File getAlbumStorageDir(String albumName);
}
