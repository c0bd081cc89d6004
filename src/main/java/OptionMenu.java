/*
 * Shows one of three option lists on a MenuList and applies the choice. Screen 0 edits the login
 * settings of the group in AppState.group, screen 1 sets AppState.language, and screen 2 hands a
 * command index to LiveView. showScreen builds the labels with buildItems and restores the
 * remembered selection; onKey moves the selection and acts on fire; onExit saves the selection
 * again. On screen 0, fire opens a TextInputScreen, and onLeave later copies its text into the
 * AppState arrays for the current group and rebuilds the labels. editField links the field opened
 * in onKey to the one written in onLeave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

final class OptionMenu extends Sprite {

    private MenuList menu;
    /**
     * One remembered selection per screen index, kept across instances; showScreen reads it and
     * onExit writes it, so showScreen only takes indexes 0 to 2.
     */
    private static int[] savedSelections = new int[3];
    private TextInputScreen inputScreen;
    /**
     * The screen 0 entry last activated with fire; onLeave uses it to pick which AppState array
     * gets the typed text, and left/right cycling of the group works only while it is 0.
     */
    private int editField;
    private int itemCount;
    private int selected;
    private int screenIndex;
    /**
     * Set by the constructor and cleared in onExit.
     */
    public static OptionMenu instance;

    public OptionMenu() {
        super(true, false);
        instance = this;
    }

    public final void onEnter() {
    }

    public final void showScreen(int index) {
        // Restores the entry last left on this screen, as onExit saved it.
        this.selected = savedSelections[index];
        this.screenIndex = index;
        GameScreen.setSoftKeys(UiStrings.getLabel(35), Sprite.FIRE_KEY,
                UiStrings.getLabel(36), Canvas.KEY_NUM0);
        String[] items = buildItems(index);
        this.itemCount = items.length;
        // A selection saved on a longer list (DVR Info) moves to the last entry.
        if (this.selected >= this.itemCount) {
            this.selected = this.itemCount - 1;
        }
        this.menu = new MenuList(this);
        this.menu.setItems(items, this.selected);
        // Screen 2 gets its own alignment and arrangement values, and slideOut uses matching
        // values of its own for the same screen.
        if (this.screenIndex == 2) {
            this.menu.setAlignment(40);
            this.arrange(5, 128);
        } else {
            this.arrange(10, 16);
        }
    }

    public final void onKey(int key) {
        int sel;
        // While a dialog is shown, any key only closes it, this menu and the live view.
        if (AppState.dialog != null) {
            AppState.closeDialog();
            this.slideOut();
            if (LiveView.instance != null) {
                LiveView.instance.returnToMainMenu();
            }
            return;
        }
        // Key 0 starts the slide-out, but the method goes on, so the checks below still see key 0.
        if (key == Canvas.KEY_NUM0) {
            this.slideOut();
        }
        // Works on a copy, so the MenuList is told only when the selection really changes.
        sel = this.selected;
        // left/right on the first entry cycles through the nine rows
        if (this.editField == 0 && sel == 0
                && (key == Canvas.KEY_NUM4 || key == Sprite.LEFT_KEY
                        || key == Canvas.KEY_NUM6 || key == Sprite.RIGHT_KEY)) {
            // Keys 6 and RIGHT_KEY step forward, the other two step back, wrapping within
            // 0..8. This works only while editField is 0, so once another field has been chosen,
            // entry 0 must be selected again first.
            if (key != Canvas.KEY_NUM4 && key != Sprite.LEFT_KEY) {
                if (++AppState.group >= 9) {
                    AppState.group = 0;
                }
            } else if (--AppState.group < 0) {
                AppState.group = 8;
            }
            this.menu.setItems(buildItems(this.screenIndex), 0);
        }
        // Up wraps from the first entry to the last: with five entries, 0 goes to 4. Down, below,
        // wraps 4 back to 0.
        if (key == Canvas.KEY_NUM2 || key == Sprite.UP_KEY) {
            if (sel == 0) {
                sel = this.itemCount - 1;
            } else {
                sel--;
            }
        }
        if (key == Canvas.KEY_NUM8 || key == Sprite.DOWN_KEY) {
            if (sel == this.itemCount - 1) {
                sel = 0;
            } else {
                sel++;
            }
        }
        // Tapping a different entry only selects it; tapping the entry already selected is turned
        // into FIRE_KEY, so a second tap activates it.
        if (GameScreen.pointerEnabled) {
            int hit;
            if ((hit = menu.indexAt(key)) != -1) {
                sel = hit;
                if (hit == this.selected) {
                    key = Sprite.FIRE_KEY;
                }
            }
        }
        if (sel != this.selected) {
            this.selected = sel;
            this.menu.setSelectedIndex(sel);
        }
        if (key == Canvas.KEY_NUM5 || key == Sprite.FIRE_KEY) {
            switch (this.screenIndex) {
                case 0:
                    // Recorded before the input opens, so onLeave knows where the text belongs;
                    // choosing entry 0 resets it to 0.
                    this.editField = this.selected;
                    String prefix = UiStrings.getLabel(34) + " - ";
                    switch (this.selected) {
                        case 0:
                            // Fire on the group row steps forward like the right key, wrapping 8
                            // to 0, and the labels are rebuilt with row 0 selected.
                            AppState.group++;
                            if (AppState.group >= 9) {
                                AppState.group = 0;
                            }
                            this.menu.setItems(buildItems(this.screenIndex), 0);
                            break;
                        case 1:
                            // Each input is titled with label 34, a dash and the field's label;
                            // its text is read back in onLeave, not here.
                            this.inputScreen = new TextInputScreen(this).openInput(
                                    prefix + UiStrings.getLabel(7),
                                    24, TextField.URL);
                            break;
                        case 2:
                            this.inputScreen = new TextInputScreen(this).openInput(
                                    prefix + UiStrings.getLabel(8),
                                    5, TextField.NUMERIC);
                            break;
                        case 3:
                            this.inputScreen = new TextInputScreen(this).openInput(
                                    prefix + UiStrings.getLabel(9),
                                    10, TextField.URL);
                            break;
                        case 4:
                            // PASSWORD with NUMERIC masks the entry and restricts it to numeric
                            // input; onLeave keeps the value only at exactly six characters.
                            this.inputScreen = new TextInputScreen(this).openInput(
                                    prefix + UiStrings.getLabel(10),
                                    6, TextField.PASSWORD | TextField.NUMERIC);
                            break;
                    }
                    break;
                case 1:
                    // The selected index becomes the language number, in the order of the names
                    // buildItems gives for screen 1; the main menu is relabelled after the
                    // slide-out starts.
                    if (AppState.language != this.selected) {
                        AppState.language = this.selected;
                    }
                    this.slideOut();
                    MainMenuScreen.instance.relabel();
                    break;
                case 2:
                    // The chosen option index is handed to LiveView.
                    LiveView.pendingCommand = this.selected;
                    this.slideOut();
                    break;
            }
        }
    }

    public final void onLeave() {
        // A pending network error is shown and reset to 0, so the next call does not show it
        // again.
        if (NetworkClient.instance != null && NetworkClient.instance.lastError != 0) {
            AppState.showMessage(NetworkClient.instance.lastError);
            NetworkClient.instance.lastError = 0;
        }
        if (this.inputScreen != null) {
            TextInputScreen input;
            int state;
            String text;
            // Text is taken only from an input in state 3 and only on screen 0; the input is then
            // moved to state 4.
            if ((state = (input = this.inputScreen).state) == 3 && this.screenIndex == 0) {
                if (input.state == 2 || input.state == 3) {
                    input.state = 4;
                }
                int len;
                // Empty text changes nothing and leaves the labels as they are.
                if ((len = (text = input.input).length()) != 0) {
                    switch (this.editField) {
                        case 1:
                            AppState.addresses[AppState.group] = text;
                            break;
                        case 2:
                            try {
                                // the parsed number also replaces the state tested below
                                if ((state = Integer.parseInt(text)) > 0 && state < 65536) {
                                    // Only values from 1 to 65535 are stored; any other number,
                                    // or a lone "-", leaves the old value.
                                    AppState.ports[AppState.group] = state;
                                }
                            } catch (NumberFormatException e) {
                            }
                            break;
                        case 3:
                            AppState.accounts[AppState.group] = text;
                            break;
                        case 4:
                            // A password shorter or longer than six characters is dropped,
                            // matching buildItems, which masks only six-character values.
                            if (len == 6) {
                                AppState.passwords[AppState.group] = text;
                            }
                            break;
                    }
                    // Rebuilt with the edited field still selected, so the new value shows in its
                    // label at once.
                    this.menu.setItems(buildItems(this.screenIndex), this.editField);
                }
            }
            // From 2 up, the input screen is disposed and dropped; below 2 it stays for a later
            // call.
            if (state >= 2) {
                this.inputScreen.dispose();
                this.inputScreen = null;
            }
        }
    }

    public final void onExit() {
        // Saves the selection for the next showScreen of the same index.
        savedSelections[this.screenIndex] = this.selected;
        if (this.screenIndex == 2) {
            GameScreen.setFrameRate(5);
        }
        instance = null;
    }

    private void slideOut() {
        // Clears both soft keys set by showScreen, moves the list out with values matching
        // showScreen's, then closes.
        GameScreen.setSoftKeys(null, 0, null, 0);
        if (this.screenIndex == 2) {
            this.arrange(5, 129);
        } else {
            this.arrange(10, 1);
        }
        this.close();
    }

    /**
     * Builds the labels for a screen. On screen 0, item 0 lists rows 1..9 with the current one
     * bracketed, so row 2 gives "12[3]456789". Item 3 gets its value only when it is non-empty,
     * and item 4 shows six asterisks only when passwords holds exactly six characters.
     */
    private static String[] buildItems(int screenIndex) {
        String[] items = null;
        String[] names = null;
        // Any index other than 0, 1 or 2 returns null.
        switch (screenIndex) {
            case 0:
                items = new String[5];
                for (int i = 0; i < 5; i++) {
                    items[i] = UiStrings.getLabel(i + 6);
                }
                items[0] += " \rr";
                for (int i = 0; i < 9; i++) {
                    if (i == AppState.group) {
                        items[0] += "[";
                    }
                    items[0] += Integer.toString(i + 1);
                    if (i == AppState.group) {
                        items[0] += "]";
                    }
                }
                int len = 0;
                // The address label ends with the address in parentheses, or with a space when
                // none is stored.
                if (AppState.addresses[AppState.group].length() != 0) {
                    items[1] += "\n\rr(" + AppState.addresses[AppState.group] + ")";
                } else {
                    items[1] += "\n\rr ";
                }
                // The port is always appended in parentheses, whatever its value.
                items[2] += " \rr(" + AppState.ports[AppState.group] + ")";
                if (AppState.accounts[AppState.group].length() != 0) {
                    items[3] += " \rr(" + AppState.accounts[AppState.group] + ")";
                }
                if ((len = AppState.passwords[AppState.group].length()) == 6) {
                    // show the six-character value masked
                    items[4] += " \rr(";
                    for (int i2 = 0; i2 < len; i2++) {
                        items[4] += "*";
                    }
                    items[4] += ")";
                }
                break;
            case 1:
                names = new String[]{
                    "English",
                    "\u7e41\u9ad4\u4e2d\u6587",
                    "Italiano"
                };
                items = names;
                break;
            case 2:
                // Reads NetworkClient.instance directly, so screen 2 needs a client; the fourth
                // entry appears only when it is ready.
                boolean hasServer = NetworkClient.instance.ready;
                names = new String[hasServer ? 4 : 3];
                // The first entry's label is 13 or 14, depending on AppState.keypadUnlocked.
                names[0] = UiStrings.getLabel(AppState.keypadUnlocked ? 13 : 14);
                names[1] = UiStrings.getLabel(15);
                names[2] = UiStrings.getLabel(16);
                if (hasServer) {
                    names[3] = UiStrings.getLabel(17);
                }
                items = names;
        }
        return items;
    }
}
