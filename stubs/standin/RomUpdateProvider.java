// Stand-in for the device's ROM-update content provider (authority com.oplus.romupdate.provider.db, path
// update_list), which the system's ROM-update service fills with config profiles. Rows (filtername, xml)
// are what a run or a test inserts; query and update take the app's selection as given.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class RomUpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.oplus.romupdate.provider.db";
    private static final String TABLE = "update_list";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (filtername TEXT, xml TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(TABLE, null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
