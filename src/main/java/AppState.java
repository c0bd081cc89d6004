/**
 * Holds application-wide settings in static fields and tracks at most one modal message picture
 * item, which showMessage replaces and closeDialog removes; the constructor publishes the newest
 * instance through the static instance field.
 */
public final class AppState extends GameScreen {
    public static AppState instance;
    
    public static int settingsVersion;
    public static int language;
    public static int group;
    public static boolean rotated;
    public static boolean pal;
    public static boolean keypadUnlocked;
    public static int[] ports;
    public static String[] addresses;
    public static String[] accounts;
    public static String[] passwords;
    public static int channels;
    public static String firmware;
    public static String model;
    public static int smallFontLevel;
    public static int fontLevel;
    public static PictureItem dialog;
    
    public AppState() {
        instance = this;
    }
    
    public static final void showMessage(final int n) {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
        // Zero only clears the current dialog; any other n picks label 25 + (n - 1), so n = 1
        // shows label 25 and n = 3 shows label 27.
        if (n != 0) {
            final String label = UiStrings.getLabel(25 + (n - 1));
            (dialog = new PictureItem(null)).setCaption("\t6" + label);
            dialog.setPicture(1102);
        }
    }
    
    public static final void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
}
