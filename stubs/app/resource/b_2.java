// Stand-in for Material Components' theme attribute ids (no registry serves them): D is the theme attribute,
// t is materialThemeOverlay. The framework's android:theme serves for both here.
package app.resource;

public final class b_2 {
    public static final int D = android.R.attr.theme;
    public static final int t = android.R.attr.theme;
}
