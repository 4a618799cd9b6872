// Stand-in for Material Components' colour helpers (no registry serves them): reads a colour theme attribute and
// layers one colour over another.
package value;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public final class ValueStore {
    public static int getInt(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultValue;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** Lays overlay, its alpha scaled by ratio, over color. */
    public static int blend(int color, int overlay, float ratio) {
        int alpha = Math.round(Color.alpha(overlay) * ratio);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, alpha), color);
    }
}
