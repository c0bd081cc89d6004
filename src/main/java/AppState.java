public final class AppState extends GameScreen {
    public static AppState instance;
    
    public static int menuIndex;
    public static int menuCount;
    public static int menuStart;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean fullScreen;
    public static int[] colorTable;
    public static String[] labelsA;
    public static String[] labelsB;
    public static String[] labelsC;
    public static int selection;
    public static String titleText;
    public static String footerText;
    public static int defaultFont;
    public static int lastFont;
    public static PictureItem dialog;
    
    public AppState() {
        instance = this;
    }
    
    /**
     * Replaces any open dialog. n of 0 only closes it; otherwise n selects label 24 + n, so n of 1
     * gives label 25.
     */
    public static final void findSoftKeyCode(final int n) {
        if (dialog != null) {
            dialog.update();
            dialog = null;
        }
        if (n != 0) {
            final String label = UiStrings.getLabel(25 + (n - 1));
            (dialog = new PictureItem(null)).setCaption(new StringBuffer("\t6").append(label).toString());
            dialog.setPicture(1102);
        }
    }
    
    /**
     * Does nothing when no dialog is open.
     */
    public static final void closeDialog() {
        if (dialog != null) {
            dialog.update();
            dialog = null;
        }
    }
}
