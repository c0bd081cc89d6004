import javax.microedition.lcdui.Canvas;

final class MainMenuScreen extends Sprite {

    public static MainMenuScreen instance = null;

    // Actions stored in pendingAction, one per menu item
    private static final int ACTION_CONNECT  = 0;
    private static final int ACTION_SETUP    = 1;
    private static final int ACTION_LANGUAGE = 2;
    private static final int ACTION_HELP     = 3;
    private static final int ACTION_EXIT     = 4;

    private SpriteWidget titleBar;
    private LabelItem versionLabel;
    private ImageBank images; // released in onExit
    private LabelItem[] menuItems;
    private int selectedIndex;
    private boolean cursorShown;
	// Animations for menu item cursor
    private AnimatedSprite highlightLeft;
    private AnimatedSprite highlightRight;    
    private int pendingAction;

    public MainMenuScreen() {
        super(true, false);
        instance = this;
    }

    public final void onEnter() {
        // The image bank of this screen, released in onExit
        images = new ImageBank(AppState.fontLevel * 3 + 2);

        // Background: fill rectangle that covers the entire screen
		new ShapeWidget(this).configure(0, 0, GameScreen.width, GameScreen.height, 0, 0, 16, 2);

        // Title image (resource 1201), centred on the screen
        titleBar = new SpriteWidget(this);
        titleBar.setImage(0, 0, 1201);
        int titleX = (GameScreen.width - titleBar.width) / 2;
        int titleY = (GameScreen.height - titleBar.height) / 2;
        // Clamped so a title taller than the screen keeps its top edge visible. The x position is
        // not clamped.
        if (titleY < 0) titleY = 0;
        titleBar.setX(titleX);
        titleBar.setY(titleY);

		// Version string (from the MIDlet-Version property)
        String version = JavaStart.instance.getAppProperty("MIDlet-Version");
        // getAppProperty returns null when the descriptor has no such attribute; then no version
        // label is created.
        if (version != null) {
            versionLabel = new LabelItem(this);
            versionLabel.setTextAt(2, 2, "V" + version);
            versionLabel.textColor = 0xFF00;   // green
            versionLabel.setOutline(0);
        }

        // Create label items: at the bottom if they fill more than half
        // the screen, otherwise centred in the lower half
        final int h = Label.getFontHeight(AppState.fontLevel) + 2;
        int y;
        int totalHeight=h*5;
        if (totalHeight > (GameScreen.height / 2)) {
        	y = GameScreen.height - totalHeight;
        } else {
			y = GameScreen.height / 2;        	
        	y = y+((y-totalHeight)/2);
        }
		menuItems = new LabelItem[5];
        for (int i = 0; i < 5; i++) {
			String  label = UiStrings.getLabel(i+1);
			 
			LabelItem  item = new LabelItem(this);
            item.setTextAt((GameScreen.width - Label.stringWidth(label)) / 2 - 1, y-1, label);
            item.setOutline(0);
            // key code sent when the item is tapped (1000-1004)
            item.keyCode = i+1000;
            menuItems[i] = item;
            y += h;
        }
        
        // show the cursor and select the current item
        setCursor(true);
		selectItem(selectedIndex);
        // -1 means onLeave has nothing to run.
        pendingAction = -1;
    }

    public final void onKey(int key) {
        // While a dialog is open, any key only closes it.
        if (AppState.dialog != null) { AppState.closeDialog(); return; }
        if (key == Canvas.KEY_NUM0) GameScreen.quit(); // Exit application
        
        // Navigate items
        int act = selectedIndex;
        // Moving up from the first row wraps to the last row.
        if (key == Canvas.KEY_NUM2 || key == UP_KEY) { // up arrow navigation
               if (act == 0)
                   act = 4;
               else
                   act--;
        }
        // Moving down from the last row wraps to the first row.
        if (key == Canvas.KEY_NUM8 || key == DOWN_KEY) { // down arrow navigation
               if (act == 4)
                   act = 0;
               else
                   act++;
        }
        // A tap on an unselected row only selects it; a second tap on the same row fires.
        if (GameScreen.pointerEnabled && key >= 1000 && key < 1005) {
	        int index = key-1000;
    	    if(selectedIndex == index) // tapping the selected item again launches it
                key = FIRE_KEY; // treated as fire
        	act = index;
        }
	    if (act != selectedIndex) {
            selectItem(act);        	
        }
        // Firing only records the action; it runs in onLeave.
        if(key == Canvas.KEY_NUM5 || key == FIRE_KEY) // fire
            pendingAction = act;
    }
    
    public final void onLeave() {

        // Restore the cursor once no sub-screen is open
        if (OptionMenu.instance == null && HelpScreen.instance == null)
            if (!cursorShown) {
                setCursor(true);
                selectItem(selectedIndex);
            }

        // Run the pending action, if any
        if (pendingAction != -1) {
            int action = pendingAction;
            // Cleared before running, so the same action is not run twice if onLeave is called
            // again while the action is in progress.
            pendingAction = -1;

            switch (action) {
            case ACTION_CONNECT:
                // Entry shorter than 6 characters: report instead of connecting
                if(AppState.addresses[AppState.group].length() < 6)
                    AppState.showMessage(1);
                else {
                	close();
                    new LiveView();
                }
                // Returns rather than breaking because this screen has just been closed.
                return;

            case ACTION_SETUP:
                // Login setup
                setCursor(false);
                new OptionMenu().showScreen(0);
                break;

            case ACTION_LANGUAGE:
                // Language selection
                setCursor(false);
                new OptionMenu().showScreen(1);
                break;

            case ACTION_HELP:
                // Show HelpScreen
                setCursor(false);
                new HelpScreen();
                break;

            case ACTION_EXIT:
                // Exit application
                GameScreen.quit();
                break;
            }
        }
    }

    public final void onExit() {
        images.release();
        images = null;
        instance = null;
    }

    // Creates or removes the two cursor animations beside the selected item.
    private final void setCursor(boolean enabled) {
        // Does nothing when the state is unchanged, so repeated calls never create a second pair
        // of cursors.
        if (cursorShown != enabled) {
            if (enabled) {
                if (!cursorShown) {    
                    highlightLeft = new AnimatedSprite(this);
                    highlightLeft.setup(0, 0, 4, 2, 500, 1100, 8, 1);
                    highlightRight = new AnimatedSprite(this);
                    highlightRight.setup(0, 0, 6, 2, 500, 1100, 8, 1);
                }
            } else if (cursorShown) {
                highlightLeft.dispose();
                highlightRight.dispose();
                highlightLeft = null;
                highlightRight = null;
            }
            cursorShown = enabled;
        }
    }

    private final void selectItem(int index) {
        // Selecting a row brings the cursor back even after setCursor(false).
        if (highlightLeft == null) {
            setCursor(true);
        }

        // The cursor size grows with the font. For example, fontLevel 1 gives 16; a row at posY 100
        // with height 18 puts the cursor at y = 101. The left cursor sits that size plus fontLevel
        // + 2 px left of the text.
        int width = 12 + (AppState.fontLevel << 2);
        LabelItem  item = menuItems[index];
        int y = item.posY + (item.height - width) / 2;

        // Position highlight overlay
        highlightLeft.setX(item.posX - width - AppState.fontLevel - 2);
        highlightLeft.setY(y);
        highlightRight.setX(item.posX + item.width + AppState.fontLevel + 2);
        highlightRight.setY(y);

        // Update item colors: selected = highlight, others = dimmed
        for (int i = 0; i < 5; i++) {
            item = menuItems[i];
            item.textColor = (i == index) ? 0x6924FF : 0xC0C0C0;
            item.setOutline((i == index) ? 0xFFFF00 : 0x606060);
        }

        selectedIndex = index;
    }

    // Re-reads the menu labels and re-centres them.
    public final void relabel() {
        for (int i = 0; i < 5; i++) {
			String  label = UiStrings.getLabel(i+1);
            LabelItem  item = menuItems[i];
            item.setText(label);
            item.setX((GameScreen.width - Label.stringWidth(label)) / 2 - 1);
        }
        selectItem(selectedIndex);
    }

}
