/*
 * Wraps a context with the style that materialThemeOverlay points to, then layers the view's own
 * theme attribute on top. applyThemeOverlay resolves the overlay through the default style
 * attribute and resource. It returns the base context unchanged when no overlay is set or when the
 * context already wraps that style, and otherwise builds a new ContextThemeWrapper.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlay {
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] STYLE_ATTRS = {R.attr.materialThemeOverlay};

    private static int readThemeResId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeResId = a.getResourceId(0, 0);
        int appThemeResId = a.getResourceId(1, 0);
        a.recycle();
        // android:theme takes precedence; the library theme attribute is used only when the first
        // resolves to 0.
        return themeResId != 0 ? themeResId : appThemeResId;
    }

    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleResId = a.getResourceId(0, 0);
        a.recycle();
        return styleResId;
    }

    public static Context applyThemeOverlay(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = readStyleResId(baseContext, attrs, defStyleAttr, defStyleRes);
        boolean alreadyApplied = (baseContext instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper)baseContext).getThemeResId() == styleResId;

        if (styleResId == 0 || alreadyApplied) {
            return baseContext;
        }

        Context wrappedContext = new ContextThemeWrapper(baseContext, styleResId);
        int themeResId = readThemeResId(baseContext, attrs);
        if (themeResId != 0) {
            // Applying with force true lets the explicit theme override values that came from the
            // overlay.
            wrappedContext.getTheme().applyStyle(themeResId, true);
        }
        return wrappedContext;
    }
}
