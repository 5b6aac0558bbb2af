/*
 * Stand-in for the device's media framework, for the example and the tests: MediaMetadataRetriever
 * reads a video's width, height, duration and rotation from the file with Debian's ffprobe.
 * Registered in robolectric.properties.
 */
package io.dcloud.uniplugin.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Answers MediaMetadataRetriever under Robolectric by running ffprobe, found on the PATH, on the
 * file; a content Uri is first copied to a temporary file.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeMetadataRetriever extends ShadowMediaMetadataRetriever {
    private final Map<Integer, String> metadata = new HashMap<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:stream_side_data=rotation:format=duration",
                    "-of", "default=noprint_wrappers=1", path).start();
            String[] lines = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            if (ffprobe.waitFor() != 0) {
                throw new IllegalArgumentException("ffprobe can't read " + path);
            }
            metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            for (String line : lines) {
                String[] pair = line.trim().split("=", 2);
                switch (pair[0]) {
                    case "width": metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, pair[1]); break;
                    case "height": metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, pair[1]); break;
                    // ffprobe turns counterclockwise, the retriever clockwise
                    case "rotation": metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                            String.valueOf((360 - Integer.parseInt(pair[1]) % 360) % 360)); break;
                    case "duration": metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                            String.valueOf(Math.round(Double.parseDouble(pair[1]) * 1000))); break;
                    default: break;
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File copy = File.createTempFile("probe", ".mp4");
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setDataSource(copy.getPath());
            copy.delete();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        // Only width, height, rotation and duration are ever set, so other keys give null here,
        // unlike Android, which also reports keys such as the MIME type.
        return metadata.get(keyCode);
    }
}
