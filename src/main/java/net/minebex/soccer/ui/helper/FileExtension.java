package net.minebex.soccer.ui.helper;

import java.io.Serializable;

/**
 * A file type an upload slot accepts: its extension with the matching MIME type. Serializable
 * because it travels inside FileObj in Intents and Bundles.
 */
public class FileExtension implements Serializable {
    private final String extension;
    private final String mimeType;

    public FileExtension(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }
}
