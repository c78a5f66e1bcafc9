/*
 * Carries the settings of one file upload as public mutable fields. getString renders the trim,
 * rotation, size and bitrate values and the source path as a single underscore-joined string.
 */
package net.minebex.soccer.ui.helper;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class for video upload information
 */
public class FileUploadInfo implements Serializable {
    public String originalPath;
    public String editedPath;
    public long startTime;
    public long endTime;
    public int rotationValue;
    public int originalWidth;
    public int originalHeight;
    public int bitrate;
    public int resultWidth;
    public int resultHeight;
    public String paramCategoryId;
    public String paramUploadId;
    public String paramComment;
    public String paramUploadType;
    public String paramWhiteLabelId;
    public long originalSize;
    public long estimatedSize;
    public float originalDuration;
    public long estimatedDuration;
    public int state = -1;
    public int procentase = -1;


    public FileUploadInfo() {
    }

    public String getString() {
        // Locale.US keeps the digits ASCII. Example: start 0, end 5000, rotation 90, 1920x1080,
        // bitrate 800, 1280x720, path /a.mp4 gives "-1_0_5000_90_1920_1080_800_1280_720_/a.mp4".
        String format = "-1_%d_%d_%d_%d_%d_%d_%d_%d_%s";
        return String.format(Locale.US, format, startTime, endTime, rotationValue, originalWidth, originalHeight, bitrate, resultWidth, resultHeight, originalPath);
    }
}
