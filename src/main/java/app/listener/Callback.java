package app.listener;

import database.SupportDatabase;

public interface Callback {

    /**
     * Has a default no-op body, so implementers override only if they need the database.
     */
    default void onResult(SupportDatabase database) {
    }
}
