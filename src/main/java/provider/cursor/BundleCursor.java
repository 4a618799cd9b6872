/*
 * A one-column MatrixCursor base; getExtras returns null for a null cursor instead of throwing,
 * otherwise the cursor's own extras.
 */
package provider.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class BundleCursor extends MatrixCursor {
    public static Bundle getExtras(Cursor cursor) {
        if (cursor == null) return null;
        return cursor.getExtras();
    }

    public static final String[] COLUMNS = {"col"};

    protected BundleCursor() {
        super(COLUMNS);
    }
}
