// Stand-in for Material Components' elevation overlay attribute ids (no registry serves them), as framework attributes
// where the framework has one: colorSurface is android:colorBackground, elevationOverlayColor android:colorForeground.
// elevationOverlayEnabled has no framework counterpart: 0 resolves to nothing, so callers get their default.
package resource;

public final class ThemeResources {
    public static final int ENABLED = 0;
    public static final int BLEND_COLOR = android.R.attr.colorForeground;
    public static final int KEY_COLOR = android.R.attr.colorBackground;
}
