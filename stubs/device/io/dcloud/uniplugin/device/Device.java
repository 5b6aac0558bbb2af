/*
 * Stand-in for the device and its user, for the example and the tests: the user grants the
 * permissions; the media store holds the given video; the camera app answers a capture request
 * by writing that video to the uri it names; on PictureSelector's gallery the user ticks the
 * video and sends it, or closes the gallery when it lists nothing. With leave set the user leaves
 * the camera or closes the gallery instead.
 */
package io.dcloud.uniplugin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class Device {
    private static final ComponentName CAMERA = new ComponentName("com.android.camera", "com.android.camera.VideoCamera");
    private final File video;
    private final boolean leave;
    private boolean tapped;

    public Device(File video, boolean leave) {
        this.video = video;
        this.leave = leave;
    }

    public void start(Application app) {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CAMERA, capture);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        if (video == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        ContentValues values = new ContentValues();
        values.put("_data", video.getPath());
        values.put("_display_name", video.getName());
        values.put("mime_type", "video/mp4");
        values.put("media_type", 3);
        values.put("_size", video.length());
        values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        values.put("bucket_id", 1);
        values.put("bucket_display_name", "Camera");
        values.put("date_added", video.lastModified() / 1000);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /** The camera app: true when the request was a capture request, which it has answered. */
    public boolean answer(Activity caller, Intent request) throws IOException {
        if (!MediaStore.ACTION_VIDEO_CAPTURE.equals(request.getAction())) {
            return false;
        }
        if (leave) {
            shadowOf(caller).receiveResult(request, Activity.RESULT_CANCELED, null);
            return true;
        }
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            Files.copy(video.toPath(), out);
        }
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent().setData(output));
        return true;
    }

    /** The user on the page shown on top: on the gallery, once it has listed what it found. */
    public void use(Activity top) {
        if (tapped || !(top instanceof PictureSelectorActivity)) {
            return;
        }
        ViewGroup list = top.findViewById(R.id.picture_recycler);
        if (leave || top.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE) {
            tapped = true;
            top.onBackPressed();
        } else if (list.getChildCount() > 0) {
            tapped = true;
            list.getChildAt(0).findViewById(R.id.btnCheck).performClick();
            top.findViewById(R.id.picture_right).performClick();
        }
    }
}
