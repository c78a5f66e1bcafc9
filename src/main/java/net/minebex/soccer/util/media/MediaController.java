package net.minebex.soccer.util.media;

import android.os.Handler;
import android.os.Looper;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.util.Log;

/**
 * Writes the edited copy of a recorded MP4: the part between FileUploadInfo.startTime and endTime
 * (milliseconds; a value of 0 or less leaves that end uncut). The tracks are cut, not re-encoded,
 * so the copy keeps the source's size, bitrate and rotation, and its start moves back to the
 * nearest sync sample so that it begins with a decodable frame.
 */
public class MediaController {
    private static final String TAG = MediaController.class.getSimpleName();

    private static final MediaController instance = new MediaController();

    public interface Callback {
        /**
         * Called on the main thread. last is true on the final call for a conversion; error is
         * true when it failed.
         */
        void progress(File destination, boolean last, boolean error);
    }

    public static MediaController getInstance() {
        return instance;
    }

    /**
     * Cuts info.originalPath into info.editedPath on a worker thread, then calls callback once on
     * the main thread with last set and error telling whether it failed.
     */
    public void runConvertVideo(final FileUploadInfo info, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File destination = new File(info.editedPath);
                boolean error = false;
                try {
                    trimVideo(info.originalPath, destination, info.startTime, info.endTime);
                } catch (Exception e) {
                    Log.e(TAG, "convert failed: " + e);
                    error = true;
                }
                final boolean failed = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.progress(destination, true, failed);
                    }
                });
            }
        }, TAG).start();
    }

    private void trimVideo(String sourcePath, File destination, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(sourcePath);
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new LinkedList<Track>());

        double startTime = startMs > 0 ? startMs / 1000.0 : 0;
        double endTime = endMs > 0 ? endMs / 1000.0 : Double.MAX_VALUE;

        try {
            // The first track with sync samples (the video) moves the start back to its key
            // frame; every track is then cut from that same time.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    startTime = syncSampleTimeAtOrBefore(track, startTime);
                    break;
                }
            }

            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                // Samples from the first one starting at or after startTime up to, not including,
                // the first one starting at or after endTime.
                int startSample = durations.length;
                int endSample = durations.length;
                // Times are summed in timescale units, so they do not drift from rounding.
                long ticks = 0;
                for (int i = 0; i < durations.length; i++) {
                    double currentTime = ticks / timescale;
                    if (startSample == durations.length && currentTime >= startTime) {
                        startSample = i;
                    }
                    if (currentTime >= endTime) {
                        endSample = i;
                        break;
                    }
                    ticks += durations[i];
                }
                movie.addTrack(new CroppedTrack(track, startSample, endSample));
            }

            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(destination);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            // Closing the source tracks releases the source file.
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /**
     * Start time in seconds of the last sync sample starting at or before time (0 if none does).
     */
    private static double syncSampleTimeAtOrBefore(Track track, double time) {
        // Sync sample numbers are 1-based and ascending.
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double result = 0;
        long ticks = 0;
        int next = 0;
        for (int i = 0; i < durations.length && next < syncSamples.length; i++) {
            if (syncSamples[next] == i + 1) {
                double currentTime = ticks / timescale;
                if (currentTime > time) {
                    break;
                }
                result = currentTime;
                next++;
            }
            ticks += durations[i];
        }
        return result;
    }
}
