package app.device;

public class NumberUtils {
    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumeric(String str) {
        // Null throws; Character.isDigit also accepts digits of non-Latin scripts.
        return !str.isEmpty() && str.chars().allMatch(Character::isDigit);
    }
}
