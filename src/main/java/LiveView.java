/*
 * onEnter builds the widgets and starts a NetworkClient, and onKey turns hardware keys and pointer
 * taps into command codes for client.sendCommand. onLeave checks the client state and timers
 * against GameScreen.now on each call: it shows errors and hints, consumes pendingCommand set from
 * outside, and times out digit entries. The mode field selects the soft key labels, and panelOpen
 * switches key handling between the six-button panel and direct navigation. setEntry and
 * commitEntry keep entryStage, entryValue and entryPending in step. onExit stops the client and
 * releases the image bank.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Live view screen with a background, soft key bar, two-digit entry overlay and waiting
 * animation, plus an optional panel of six buttons and, with a pointer, two on-screen keypads.
 * Commands go out through the NetworkClient.
 */
final class LiveView extends Sprite {
    /**
     * Command sent by each of the six panel buttons, indexed by selectedIndex or by the tapped
     * cell.
     */
    private static int[] buttonCommands = new int[]{5, 7, 11, 10, 8, 6};
    /**
     * Key codes for the 12 cells of digitPad, a 3x4 grid, in cell order.
     */
    private static final int[] digitCodes = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2,
            Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
            Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND};
    /**
     * Codes for the 9 cells of arrowPad, a 3x3 grid. Cells holding 0 produce no key.
     */
    private static final int[] arrowCodes = new int[]{0, UP_KEY, 0, LEFT_KEY, FIRE_KEY, RIGHT_KEY, 0, DOWN_KEY, 0};
    public static LiveView instance;
    /**
     * Set from outside and consumed once in onLeave; -1 means none, and 0 to 3 toggle the keypad
     * lock, toggle rotation, return to the main menu or open the info popup.
     */
    public static int pendingCommand;
    public boolean panelOpen;
    private ImageBank images;
    private NetworkClient client;
    private VideoDecoder video;
    /**
     * 0 hides the soft key bar and clears the soft keys, 1 and 2 are the locked and unlocked
     * views, 4 is used while the panel is open and 5 while the info popup is shown.
     */
    private int mode;
    private SpriteWidget entryOnes;
    private SpriteWidget entryTens;
    /**
     * 0 means no entry is shown, 1 means one digit is shown and 2 means two digits are shown.
     */
    private int entryStage;
    private int entryValue;
    /**
     * True while the shown entry has not yet been sent through commitEntry.
     */
    private boolean entryPending;
    /**
     * GameScreen.now when the entry last changed; onLeave clears the entry 2000 ms later.
     */
    private long entryTime;
    private SpriteWidget backgroundImage;
    private SpriteWidget softKeyBar;
    private AnimatedSprite waitAnimation;
    private GridWidget digitPad;
    private GridWidget arrowPad;
    private GridWidget buttonRow;
    private AnimatedSprite selector;
    private int selectedIndex;
    private AnimatedSprite pressHint;
    private PictureItem popup;

    public LiveView() {
        super(true, false);
        instance = this;
    }

    public final void onEnter() {
        // Clears any command left over from an earlier visit.
        pendingCommand = -1;
        GameScreen.setFrameRate(5);
        this.images = new ImageBank(AppState.fontLevel * 3 + 3);
        new ShapeWidget(this).configure(0, 0, GameScreen.width, GameScreen.height, 0, 0, 16, 2);
        this.backgroundImage = new SpriteWidget(this);
        this.backgroundImage.setImage(0, 0, 1300);
        int x = (GameScreen.width - this.backgroundImage.width) / 2;
        int y;
        // The background is centered; if it is taller than the screen, the negative offset is
        // clamped to 0 so its top stays visible.
        if ((y = (GameScreen.height - this.backgroundImage.height) / 2) < 0) {
            y = 0;
        }

        this.backgroundImage.setPosition(x, y);
        this.video = new VideoDecoder(this);
        this.softKeyBar = new SpriteWidget(this);
        // The bar height follows the font level: fontLevel*6+14 gives 14, 20 or 26.
        this.softKeyBar.setImage(0, GameScreen.height - (AppState.fontLevel * 6 + 14), 1301);
        this.softKeyBar.keyCode = LEFT_SOFT_KEY;
        this.softKeyBar.hide();
        // The digit cells are 12, 18 or 24 pixels by font level and sit 16 pixels in from the
        // top-right corner, with the tens cell size+2 pixels left of the ones cell; at level 1 on
        // a 176-wide screen the ones cell is at x 142 and the tens cell at x 122.
        int size = AppState.fontLevel * 6 + 12;
        this.entryOnes = new SpriteWidget(this);
        x = GameScreen.width - 16 - size;
        this.entryOnes.setRegion(x, 16, 1302, size, size);
        this.entryOnes.hide();
        this.entryTens = new SpriteWidget(this);
        this.entryTens.setRegion(x - (size + 2), 16, 1302, size, size);
        this.entryTens.hide();
        this.waitAnimation = new AnimatedSprite(this);
        this.waitAnimation.setup(0, 0, 0, 4, 200, 1303, 1, 4);
        this.waitAnimation.setAlignment(3);
        // Mode 3 resolves to 1 or 2 depending on keypadUnlocked.
        this.setMode(3);
        this.client = new NetworkClient();
        this.client.start(false, true);
    }

    public final void onKey(int key) {
        int command = 0;
        // An open dialog takes the key: it is closed and the view goes back to the main menu.
        if (AppState.dialog != null) {
            AppState.closeDialog();
            this.returnToMainMenu();
        } else if (this.popup != null) {
            this.popup.dispose();
            this.popup = null;
            this.setMode(3);
        } else {
            if (this.panelOpen) {
                if (key == RIGHT_SOFT_KEY) {
                    this.setPanelOpen(false);
                }

                // Left and right wrap around the six buttons, so left from 0 goes to 5 and right
                // from 5 goes to 0; the key is zeroed so it sends nothing later.
                int index = this.selectedIndex;
                if (key == LEFT_KEY) {
                    key = 0;
                    if (index == 0) {
                        index = 5;
                    } else {
                        --index;
                    }
                }

                if (key == RIGHT_KEY) {
                    key = 0;
                    if (index == 5) {
                        index = 0;
                    } else {
                        ++index;
                    }
                }

                int found;
                // A tap on a panel button selects that button and is handled as fire.
                if (GameScreen.pointerEnabled && (found = this.buttonRow.indexAt(key)) != -1) {
                    index = found;
                    key = FIRE_KEY;
                }

                if (index != this.selectedIndex) {
                    this.selectIndex(index);
                }

                if (key == FIRE_KEY) {
                    if (GameScreen.pointerEnabled) {
                        this.arrowPad.highlight(-1, 0);
                        this.digitPad.highlight(-1, 0);
                    }

                    // Fire sends the selected button's command and returns, skipping the digit,
                    // rotation and highlight handling below.
                    this.buttonRow.highlight(index, 1000);
                    this.client.sendCommand(buttonCommands[index]);
                    return;
                }

                // taps on the on-screen keypads are turned into key codes
                if (GameScreen.pointerEnabled && (key & 4095) == 241) {
                    // The tapped digit cell's key code replaces key and then goes through the
                    // digit handling below.
                    if ((found = this.digitPad.indexAt(key)) != -1 && found < digitCodes.length) {
                        key = digitCodes[found];
                    }

                    if ((found = this.arrowPad.indexAt(key)) != -1 && found < arrowCodes.length) {
                        // An arrow cell replaces key and sets the matching command; a corner cell
                        // gives key 0 and leaves command at 0.
                        if ((key = arrowCodes[found]) == FIRE_KEY) {
                            command = 15;
                        }

                        if (key == UP_KEY) {
                            command = 13;
                        }

                        if (key == DOWN_KEY) {
                            command = 14;
                        }

                        if (key == LEFT_KEY) {
                            command = 7;
                        }

                        if (key == RIGHT_KEY) {
                            command = 10;
                        }
                    }
                }
            } else {
                // The first press unlocks the keypad; a press while it is unlocked opens
                // the panel.
                if (key == LEFT_SOFT_KEY) {
                    if (AppState.keypadUnlocked) {
                        this.setPanelOpen(true);
                    } else {
                        AppState.keypadUnlocked = true;
                        this.setMode(3);
                    }
                }

                // The right soft key opens the option menu: the entry is cleared, the frame rate
                // goes back to 10 and mode 0 clears the soft keys.
                if (key == RIGHT_SOFT_KEY) {
                    this.setEntry(0, 0);
                    GameScreen.setFrameRate(10);
                    this.setMode(0);
                    (new OptionMenu()).showScreen(2);
                }
            }

            // Key 35, #, rotates the picture in every mode.
            if (key == Canvas.KEY_POUND) {
                AppState.rotated = !AppState.rotated;
            }

            // Commands are sent only while the keypad is unlocked.
            if (AppState.keypadUnlocked) {
                // The star key sends 12 whether or not the panel is open.
                if (key == Canvas.KEY_STAR) {
                    command = 12;
                }

                // With the panel open, the arrow keys move the selector and fire is handled above,
                // so they send nothing here.
                if (!this.panelOpen) {
                    if (key == FIRE_KEY) {
                        command = 15;
                    }

                    // When rotated, the four codes map to 7, 10, 14 and 13 instead of 13,
                    // 14, 7 and 10.
                    if (this.video.rotated) {
                        if (key == UP_KEY) {
                            command = 7;
                        }

                        if (key == DOWN_KEY) {
                            command = 10;
                        }

                        if (key == LEFT_KEY) {
                            command = 14;
                        }

                        if (key == RIGHT_KEY) {
                            command = 13;
                        }
                    } else {
                        if (key == UP_KEY) {
                            command = 13;
                        }

                        if (key == DOWN_KEY) {
                            command = 14;
                        }

                        if (key == LEFT_KEY) {
                            command = 7;
                        }

                        if (key == RIGHT_KEY) {
                            command = 10;
                        }
                    }
                }

                // 4 channels send each digit at once; 8 and 16 build up two-digit entries.
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    int digit = key - Canvas.KEY_NUM0;
                    // With any channel count other than 4, 8 or 16, a digit key sends nothing.
                    switch(AppState.channels) {
                        case 4:
                            this.setEntry(1, digit);
                            command = key;
                            break;
                        case 8:
                        case 16:
                            // a second digit completes a two-digit entry
                            if (this.entryValue != 0 && this.entryStage == 1) {
                                this.setEntry(2, this.entryValue * 10 + digit);
                                this.entryPending = true;
                                this.commitEntry();
                            } else if (digit == 0) {
                                this.setEntry(1, 0);
                                this.entryPending = false;
                                command = key;
                            } else {
                                this.setEntry(1, digit);
                                this.entryPending = true;
                            }
                    }
                }

                // A command of 0 means no key here mapped to a command.
                if (command != 0) {
                    this.client.sendCommand(command);
                }
            }

            // Hardware keys are mirrored as highlights on the matching on-screen cell, once the
            // panel has been opened and its widgets exist.
            if (GameScreen.pointerEnabled && key != 0 && this.buttonRow != null) {
                // show hardware key presses on the on-screen keypads
                for(int i = 0; i < digitCodes.length; ++i) {
                    // A matching digit clears the highlights on the other two grids and highlights
                    // this cell for 1000 ms.
                    if (key == digitCodes[i]) {
                        this.buttonRow.highlight(-1, 0);
                        this.arrowPad.highlight(-1, 0);
                        this.digitPad.highlight(i, 1000);
                        return;
                    }
                }

                // The zero corner entries of arrowCodes cannot match, because key 0 is excluded
                // above.
                for(int i = 0; i < arrowCodes.length; ++i) {
                    if (key == arrowCodes[i]) {
                        this.buttonRow.highlight(-1, 0);
                        this.digitPad.highlight(-1, 0);
                        this.arrowPad.highlight(i, 1000);
                        return;
                    }
                }
            }
        }
    }

    public final void onLeave() {
        // Once the picture is ready, the waiting animation is removed and its image 1303 dropped
        // from the cache.
        if (this.video.isImageReady && this.waitAnimation != null) {
            this.waitAnimation.dispose();
            this.waitAnimation = null;
            SpriteSheet.imageCache.remove(1303);
        } else {
            // After 10000 ms in state 4 with no tick, the hint is shown and the client restarted.
            if (this.client.state == 4 && GameScreen.now >= this.client.lastTick + 10000L) {
                if (this.pressHint == null) {
                    this.pressHint = new AnimatedSprite(this);
                    this.pressHint.setup(0, 16, 0, 4, 200, 1103, 4, 1);
                    this.pressHint.setAlignment(1);
                }

                this.client.start(false, false);
                return;
            }

            if (this.client.state >= 3 && this.pressHint != null) {
                this.pressHint.dispose();
                this.pressHint = null;
            }

            // In state 3, 5000 ms without a tick sets error 7, which is shown just below in the
            // same pass.
            if (this.client.state == 3 && GameScreen.now >= this.client.lastTick + 5000L) {
                this.client.lastError = 7;
            }

            // Each error is shown once and then cleared.
            if (this.client.lastError != 0) {
                AppState.showMessage(this.client.lastError);
                this.client.lastError = 0;
            }

            if (OptionMenu.instance == null) {
                int command;
                // pendingCommand is consumed once and reset to -1, and only while OptionMenu is
                // closed.
                if (pendingCommand != -1) {
                    command = pendingCommand;
                    pendingCommand = -1;
                    // Case 2 returns because the view has closed; case 3 switches to mode 5 before
                    // the popup is built, so the soft keys change with it.
                    switch(command) {
                        case 0:
                            AppState.keypadUnlocked = !AppState.keypadUnlocked;
                            break;
                        case 1:
                            AppState.rotated = !AppState.rotated;
                            break;
                        case 2:
                            this.returnToMainMenu();
                            return;
                        case 3:
                            this.setMode(5);
                            this.popup = new PictureItem(this);
                            // group indexes the 9-entry tables, so it must be 0..8.
                            this.popup.setCaption("\rL\t9" + UiStrings.getLabel(18) + "\rr\t5DVR-" + AppState.model + "\t9\n" + UiStrings.getLabel(19) + "\rr\t5V" + AppState.firmware + "\t9\n" + UiStrings.getLabel(20) + "\rr\t5" + (AppState.pal ? "PAL" : "NTSC") + "\t9\n" + UiStrings.getLabel(21) + "\rr\t5" + AppState.channels + "\t9\n" + UiStrings.getLabel(22) + "\n\rr\t5" + AppState.addresses[AppState.group] + "\t9\n" + UiStrings.getLabel(23) + "\rr\t5" + AppState.ports[AppState.group] + "\t9\n" + UiStrings.getLabel(24) + "\rr\t5" + AppState.accounts[AppState.group]);
                            this.popup.setPicture(1102);
                            break;
                    }
                }

                // Mode 0 is set when the option menu opens; once the menu has closed, the normal
                // soft keys come back.
                if (this.mode == 0) {
                    this.setMode(3);
                }
            }

            // 2000 ms after the last digit, a pending single-digit entry is sent and the overlay
            // is cleared; for example 5 alone with 8 channels sends 53.
            if (this.entryStage != 0 && GameScreen.now >= this.entryTime + 2000L) {
                if (this.entryPending) {
                    this.commitEntry();
                }

                this.setEntry(0, 0);
            }

        }
    }

    public final void onExit() {
        // NetworkClient.instance is cleared as well, so destroyApp does not stop the same client
        // again.
        if (this.client != null) {
            this.client.stop(false);
            this.client = null;
            NetworkClient.instance = null;
        }

        // images is set in onEnter, so onExit expects onEnter to have run first.
        this.images.release();
        this.images = null;
        GameScreen.setFrameRate(10);
        instance = null;
    }

    public final void returnToMainMenu() {
        // Mode 0 clears the soft keys before this screen closes and the main menu is created.
        this.setMode(0);
        close();
        new MainMenuScreen();
    }

    /**
     * Mode 3 means 1 or 2 depending on keypadUnlocked. Soft keys change only when the mode actually
     * changes.
     */
    private void setMode(int newMode) {
        if (newMode == 3) {
            newMode = 1;
            if (AppState.keypadUnlocked) {
                newMode = 2;
            }
        }

        if (this.mode != newMode) {
            this.mode = newMode;
            switch(newMode) {
                case 0:
                    this.softKeyBar.hide();
                    GameScreen.setSoftKeys(null, 0, null, 0);
                    break;
                case 1:
                    GameScreen.setSoftKeys(null, LEFT_SOFT_KEY, UiStrings.getLabel(12), RIGHT_SOFT_KEY);
                    this.softKeyBar.show();
                    break;
                case 2:
                    this.softKeyBar.hide();
                    GameScreen.setSoftKeys(UiStrings.getLabel(11), LEFT_SOFT_KEY, UiStrings.getLabel(12), RIGHT_SOFT_KEY);
                    break;
                case 4:
                    GameScreen.setSoftKeys(null, FIRE_KEY, UiStrings.getLabel(33), RIGHT_SOFT_KEY);
                    break;
                case 5:
                    GameScreen.setSoftKeys(null, 0, UiStrings.getLabel(36), FIRE_KEY);
            }
        }

    }

    private void setPanelOpen(boolean open) {
        if (open != this.panelOpen) {
            if (open) {
                // The panel cannot open before the first picture is ready; the call returns with
                // panelOpen still false.
                if (!this.video.isImageReady) {
                    return;
                }

                this.setMode(4);
                // At fontLevel 1 on a 176x208 screen: rowHeight 20, rowY 188, gap 10, padX
                // (176-130)/2 = 23 and padY 188-10-80 = 98, so the arrow pad starts at x 93, y
                // 108, to the right of the 3x4 digit pad.
                int rowHeight = AppState.fontLevel * 6 + 14;
                int rowY = GameScreen.height - rowHeight;
                if (GameScreen.pointerEnabled) {
                    int gap = rowHeight / 2;
                    int padX = (GameScreen.width - (rowHeight * 6 + gap)) / 2;
                    int padY = rowY - gap - (rowHeight << 2);
                    // Each grid is created once and afterwards only shown or hidden, so it keeps
                    // the layout computed at the first open.
                    if (this.digitPad == null) {
                        this.digitPad = new GridWidget(this);
                        this.digitPad.configure(padX, padY, 1304, 1305, 3, 4);
                    }

                    this.digitPad.show();
                    if (this.arrowPad == null) {
                        this.arrowPad = new GridWidget(this);
                        this.arrowPad.configure(padX + gap + rowHeight * 3, padY + gap, 1306, 1307, 3, 3);
                    }

                    this.arrowPad.show();
                    // Unrotated, the view offset is zeroed while the panel is open and
                    // restored to centeredY on close.
                    if (!AppState.rotated) {
                        this.video.posY = 0;
                    }
                }

                if (this.buttonRow == null) {
                    this.buttonRow = new GridWidget(this);
                    this.buttonRow.configure(0, rowY, 1308, 1309, 6, 1);
                }

                this.buttonRow.show();
                if (this.selector == null) {
                    this.selector = new AnimatedSprite(this);
                    this.selector.setup(0, rowY, 0, 4, 200, 1310, 4, 1);
                }

                this.selector.show();
                // The selector goes back to the remembered button, so reopening keeps the last
                // selection.
                this.selectIndex(this.selectedIndex);
                this.panelOpen = true;
            } else {
                this.panelOpen = false;
                // Closing relies on the widgets created by a prior open, which the panelOpen check
                // guarantees.
                if (GameScreen.pointerEnabled) {
                    this.digitPad.hide();
                    this.arrowPad.hide();
                }

                this.buttonRow.hide();
                this.selector.hide();
                if (!AppState.rotated) {
                    this.video.posY = this.video.centeredY;
                }

                this.setMode(3);
            }

        }
    }

    private void selectIndex(int index) {
        // The selector moves one button width per index. For example, index 3 at fontLevel 1 gives
        // 60.
        this.selector.setX((AppState.fontLevel * 6 + 14) * index);
        this.selectedIndex = index;
    }

    /**
     * Stage 1 keeps the last digit and stage 2 the last two; for example setEntry(2, 123) shows 2
     * and 3 and stores 23. Stage 0 hides both cells and forces the value to 0, and stages 1 and 2
     * restart the 2000 ms timeout.
     */
    private void setEntry(int stage, int value) {
        this.entryStage = stage;
        switch(stage) {
            case 0:
                this.entryOnes.hide();
                this.entryTens.hide();
                this.entryTime = 0L;
                value = 0;
                this.entryPending = false;
                break;
            case 1:
                value %= 10;
                this.entryOnes.setFrame(value);
                this.entryOnes.show();
                this.entryTens.hide();
                this.entryTime = GameScreen.now;
                break;
            case 2:
                value %= 100;
                this.entryOnes.setFrame(value % 10);
                this.entryOnes.show();
                this.entryTens.setFrame(value / 10);
                this.entryTens.show();
                this.entryTime = GameScreen.now;
        }

        this.entryValue = value;
    }

    /**
     * Entry values become commands. For example, 1..9 give 49..57, 10 gives 48 and 11..16 give
     * 65..70 (16 channels only). Values that are not listed send nothing.
     */
    private void commitEntry() {
        // The flag is cleared before the lookup, so each entry is sent at most once.
        if (this.entryPending) {
            this.entryPending = false;
            int command = 0;
            // With 8 channels, only 1 to 9, 41, 42 and 99 map to commands.
            if (AppState.channels == 8) {
                if (this.entryValue >= 1 && this.entryValue <= 9) {
                    command = 48 + this.entryValue;
                } else if (this.entryValue == 41) {
                    command = 133;
                } else if (this.entryValue == 42) {
                    command = 134;
                } else if (this.entryValue == 99) {
                    command = 132;
                }
            } else if (AppState.channels == 16) {
                if (this.entryValue >= 1 && this.entryValue <= 9) {
                    command = 48 + this.entryValue;
                } else if (this.entryValue == 10) {
                    command = 48;
                } else if (this.entryValue >= 11 && this.entryValue <= 16) {
                    command = 65 + (this.entryValue - 11);
                } else if (this.entryValue == 41) {
                    command = 133;
                } else if (this.entryValue == 42) {
                    command = 134;
                } else if (this.entryValue == 43) {
                    command = 135;
                } else if (this.entryValue == 44) {
                    command = 136;
                } else if (this.entryValue != 81 && this.entryValue != 91) {
                    if (this.entryValue != 82 && this.entryValue != 92) {
                        if (this.entryValue == 99) {
                            command = 132;
                        }
                    } else {
                        command = 138;
                    }
                } else {
                    command = 137;
                }
            }

            if (command != 0) {
                this.client.sendCommand(command);
            }
        }

    }
}
