/*
 * Unlike the real MediaStore, only downloads inserts succeed, rows are held in memory with ids
 * counting from 1, and files lie under the given folder.
 */
package tv.weltabex.iptv.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MediaStore, which no host here provides: a ContentProvider for the
 * "media" authority. An insert into a downloads collection keeps DISPLAY_NAME and RELATIVE_PATH
 * and returns a content uri, which opens for writing as the file RELATIVE_PATH/DISPLAY_NAME under
 * the folder given to it. The start and the tests register it.
 */
public class MediaStoreProvider extends ContentProvider {
    private final File folder;
    private final List<ContentValues> rows = new ArrayList<>();

    public MediaStoreProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!uri.getPathSegments().contains("downloads")) return null;
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new FileNotFoundException(uri.toString());
        ContentValues row = rows.get((int) id - 1);
        File file = new File(new File(folder, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Queries, deletes and updates return null or 0 here, while the real MediaStore reads or
     * changes rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
