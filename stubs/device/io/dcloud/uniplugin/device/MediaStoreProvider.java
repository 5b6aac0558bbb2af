/*
 * Stand-in for the device's media store (authority "media"), for the example and the tests: one
 * in-memory SQLite table of files, so that PictureSelector's own selection, order and limit apply.
 * A row inserted without _data gets a new file in the cache dir, which openFile serves.
 */
package io.dcloud.uniplugin.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Answers every media store collection uri from one in-memory files table and filters only by the
 * given selection or a trailing id, so an images uri also returns video rows, unlike Android's
 * MediaStore, which limits each collection to its media type.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows last only as long as the process, unlike the device's persistent media database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
                + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER,"
                + " orientation INTEGER, bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " kind INTEGER, image_id INTEGER, video_id INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("_data")) {
            values.put("_data", new File(getContext().getCacheDir(), values.getAsString("_display_name")).getPath());
        }
        // Only video uris get a media_type here; an insert through an images uri leaves it null,
        // where MediaStore sets the image type itself.
        if (!values.containsKey("media_type") && uri.getPath().contains("/video/")) {
            values.put("media_type", 3);
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return db.query("files", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder, limit);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = select(uri, new String[]{"_data"}, null, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = select(uri, new String[]{"mime_type"}, null, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** A uri that ends in a row's id names that row alone. */
    private static String where(Uri uri, String selection) {
        return uri.getLastPathSegment().matches("\\d+") ? "_id=?" : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getLastPathSegment().matches("\\d+") ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }
}
