/*
 * answer registers the provider under AUTHORITY, takes the activity's next started-for-result
 * intent and returns RESULT_OK with a content Uri for the file, so the activity's later reads go
 * through query and openFile on that path.
 */
package com.zalvatia.wsqlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's document picker and storage provider, which Robolectric lacks. It
 * serves local files at content:// Uris (the Uri's path is the file's path) and answers the
 * picker or creator that the activity started last, as a user choosing that file would.
 */
public class DocumentPicker extends ContentProvider {

    static final String AUTHORITY = "com.zalvatia.wsqlibrary.documents";

    /** Answers the picker or creator the activity started last with the given file. */
    public static Intent answer(Activity activity, File file) {
        return answer(activity, file, DocumentPicker.class);
    }

    /** Likewise, with the file served by the given provider. */
    public static Intent answer(Activity activity, File file, Class<? extends DocumentPicker> provider) {
        Robolectric.setupContentProvider(provider, AUTHORITY);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return started.intent;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every file reports this one generic type, whatever its name or content.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
