// Stand-in for Material Components' theme attribute helper (no registry serves it): reads a boolean theme attribute.
package prefs;

import android.content.Context;
import android.util.TypedValue;

public final class PrefsUtils {
    public static boolean getBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
