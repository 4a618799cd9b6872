/*
 * Reads and writes the xml column of the content provider's update_list table, matching rows by
 * their filtername column. queryXmlByFilterName returns the xml of the first matching row, or null
 * after logging why no value was found. updateXmlByFilterName overwrites xml in every matching row
 * and returns the resolver's count. Both methods share UPDATE_LIST_URI and the same bound-argument
 * selection.
 */
package app.selbevio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;

/**
 * Utilities to read and update the xml stored in the rom update provider by filter name.
 */
public class ProfileProviderUtils {
    private static final String UPDATE_CONTENT_PROVIDER_AUTHOR_DB = "com.oplus.romupdate.provider.db";
    private static final String FRAMEWORK_XML = "xml";
    private static final String FRAMEWORK_FILTERNAME = "filtername";

    /**
     * Built from the provider authority plus "/update_list"; both query and update address this
     * table.
     */
    public static final Uri UPDATE_LIST_URI = Uri.parse("content://" + UPDATE_CONTENT_PROVIDER_AUTHOR_DB + "/update_list");

    public static String queryXmlByFilterName(Context context, String filterName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            final String[] projection = {FRAMEWORK_XML};
            // The "?" placeholder takes filterName from selectionArgs, so the name is bound as a
            // value and not spliced into the selection text.
            final String selection = FRAMEWORK_FILTERNAME + " = ? ";
            final String[] selectionArgs = {filterName};
            cursor = resolver.query(UPDATE_LIST_URI, projection, selection, selectionArgs, null);
            if (cursor == null) {
                CrashLog.warn("ProfileProviderUtils", "Failed to resolve from ContentProvider with " + UPDATE_LIST_URI);
                return null;
            }
            int xmlColumn = cursor.getColumnIndex(FRAMEWORK_XML);
            // getColumnIndex returns -1 when the returned cursor lacks the xml column, for example
            // if the provider's schema differs.
            if (xmlColumn == -1) {
                CrashLog.warn("ProfileProviderUtils", "Failed to read column:" + FRAMEWORK_XML);
                return null;
            }
            // Only the first row is read; any further rows sharing the filter name are ignored. An
            // empty result is treated the same as a missing value.
            if (cursor.moveToFirst()) {
                return cursor.getString(xmlColumn);
            } else {
                CrashLog.warn("ProfileProviderUtils", "The content of column:" + FRAMEWORK_XML + " is empty!");
                return null;
            }
        } finally {
            // Runs on every return path and on exceptions, so the cursor is released even when the
            // method returns early.
            CommonUtils.closeQuietly(cursor);
        }
    }

    public static int updateXmlByFilterName(Context context, String xml, String filterName) {
        ContentResolver resolver = context.getContentResolver();
        final String selection = FRAMEWORK_FILTERNAME + " = ? ";
        final String[] selectionArgs = {filterName};
        final ContentValues contentValues = new ContentValues();
        contentValues.put(FRAMEWORK_XML, xml);
        // Returns the number of rows the provider reports as changed, which is 0 when no row has
        // this filter name.
        return resolver.update(UPDATE_LIST_URI, contentValues, selection, selectionArgs);
    }
}
