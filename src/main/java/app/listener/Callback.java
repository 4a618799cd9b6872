/*
 * Listener with one optional method that receives a SupportSQLiteDatabase and does nothing by
 * default.
 */
package app.listener;

import androidx.sqlite.db.SupportSQLiteDatabase;

public interface Callback {

    default void onResult(SupportSQLiteDatabase database) {
    }
}
