/*
 * Abstract base whose subclasses choose the directory that stores a named album.
 */
package net.minebex.soccer.util.media;

import java.io.File;

/**
 * 管理路径的抉择
 */
public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
