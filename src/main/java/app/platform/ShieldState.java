/*
 * Lazily created singleton, built with double-checked locking on a volatile field. isEnabled is
 * true only when isRelease is false and isShieldOn is true; since isRelease starts true, it
 * returns false as initialized.
 */
package app.platform;

public class ShieldState {
    private static volatile ShieldState instance;
    private static boolean isShieldOn;
    private boolean mEnabled = false;
    private static boolean isRelease = true;

    private ShieldState() {
    }


    public static ShieldState getInstance() {
        if (instance == null) {
            synchronized (ShieldState.class) {
                if (instance == null) {
                    instance = new ShieldState();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return !isRelease && isShieldOn;
    }
}
