// Stand-in for the system's media provider (authority "media"), which Robolectric does not have.
// One SQLite table holds the columns the app names; images/media and file uris both reach it.
// The start and the tests register it with Robolectric.setupContentProvider(..., "media").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so rows last only as long as this provider
        // instance, unlike the system provider, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                + "bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER DEFAULT 0, "
                + "date_modified INTEGER, mime_type TEXT DEFAULT 'image/jpeg')");
        return true;
    }

    /** The id of an item uri such as content://media/external/images/media/7, else null. */
    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private static String withId(Uri uri, String selection) {
        if (itemId(uri) == null) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] withId(Uri uri, String[] args) {
        String id = itemId(uri);
        if (id == null) {
            return args;
        }
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        if (n > 0) {
            System.arraycopy(args, 0, all, 0, n);
        }
        all[n] = id;
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, withId(uri, selection), withId(uri, args), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("_data");
        if (path != null) {
            File parent = new File(path).getParentFile();
            if (!row.containsKey("bucket_id") && parent != null) {
                row.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
                row.put("bucket_display_name", parent.getName());
            }
            if (!row.containsKey("date_modified")) {
                row.put("date_modified", new File(path).lastModified() / 1000);
            }
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", withId(uri, selection), withId(uri, args));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, withId(uri, selection), withId(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        // For a collection uri this gives the mime type of the first row, or null if the table is
        // empty, where the system provider answers with a directory type.
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
