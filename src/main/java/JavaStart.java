/*
 * Starts the MIDlet: on first start it waits for GameScreen, picks a font level from the smaller
 * screen side, loads the settings from storage slot 10 or falls back to defaults, and opens the
 * main menu. Settings live in static fields of AppState, and both startApp and destroyApp test
 * AppState.instance to decide whether to act. destroyApp writes the same fields to slot 10 in the
 * same order and with the same string widths that startApp reads them with, so the two lists must
 * be changed together.
 */
import javax.microedition.midlet.MIDlet;

public final class JavaStart extends MIDlet {
    public static JavaStart instance;
    public static boolean started;

    public JavaStart() {
        instance = this;
    }

    public final void startApp() {
        // Full setup runs only when no AppState exists and started is false; in every other case
        // control ends at setScreen(null).
        if (AppState.instance == null) {
            new AppState();
            if (!started) {
                // Yields until GameScreen reports it has started, so its width and height are
                // valid for the font level choice below.
                while (!GameScreen.started) {
                    Thread.yield();
                }

                GameScreen.setFrameRate(10);
                int minSide = GameScreen.width;
                if (GameScreen.height < minSide) {
                    minSide = GameScreen.height;
                }

                AppState.fontLevel = 2;
                // A smaller side of 128 or less gives level 0, 129 to 180 gives 1, anything larger
                // gives 2; for example a 176x208 screen has minSide 176 and gets level 1.
                if (minSide <= 128) {
                    AppState.fontLevel = 0;
                } else if (minSide <= 180) {
                    AppState.fontLevel = 1;
                }

                GameScreen.setFontLevel(AppState.fontLevel);
                // smallFontLevel is one level below fontLevel, never below 0.
                AppState.smallFontLevel = AppState.fontLevel;
                if (AppState.smallFontLevel != 0) {
                    --AppState.smallFontLevel;
                }

                AppState.ports = new int[9];
                AppState.addresses = new String[9];
                AppState.accounts = new String[9];
                AppState.passwords = new String[9];
                // readSlot returns null when nothing has been saved under tag 10, which leads to
                // the defaults branch.
                byte[] data = SlotStorage.readSlot(10);
                AppState.settingsVersion = 0;
                ByteReader reader = null;
                // settings saved by an older version are ignored
                if (data != null && (AppState.settingsVersion = (reader = new ByteReader(data)).readInt()) < 65538) {
                    // Dropping the reader sends control to the defaults branch, which also
                    // replaces the rejected settingsVersion with 65538.
                    reader = null;
                }

                int i;
                if (reader != null) {
                    AppState.language = reader.readInt();
                    AppState.group = reader.readInt();
                    AppState.rotated = reader.readBoolean();
                    AppState.pal = reader.readBoolean();
                    AppState.keypadUnlocked = reader.readBoolean();

                    // Nine server entries, each with fixed string widths 24, 10 and 6 that must
                    // match the writes in destroyApp.
                    for(i = 0; i < 9; ++i) {
                        AppState.ports[i] = reader.readInt();
                        AppState.addresses[i] = reader.readString(24);
                        AppState.accounts[i] = reader.readString(10);
                        AppState.passwords[i] = reader.readString(6);
                    }
                } else {
                    AppState.settingsVersion = 65538;
                    AppState.language = 0;
                    AppState.group = 0;
                    AppState.rotated = false;
                    AppState.pal = false;
                    AppState.keypadUnlocked = false;

                    for(i = 0; i < 9; ++i) {
                        AppState.ports[i] = 8841;
                        AppState.addresses[i] = "";
                        AppState.accounts[i] = "guest";
                        AppState.passwords[i] = "000000";
                    }
                }

                // The image bank number steps by 3 per font level, so each level has its own set.
                new ImageBank(AppState.fontLevel * 3 + 1);
                new UiStrings();
                new MainMenuScreen();
                GameScreen.resume();
                started = true;
                return;
            }
        }
        GameScreen.setScreen(null);
    }

    public final void destroyApp(boolean unconditional) {
        int i;
        ByteWriter writer;
        if (AppState.instance != null) {
            writer = new ByteWriter();
            writer.writeInt(AppState.settingsVersion);
            writer.writeInt(AppState.language);
            writer.writeInt(AppState.group);
            writer.writeBoolean(AppState.rotated);
            writer.writeBoolean(AppState.pal);
            writer.writeBoolean(AppState.keypadUnlocked);

            for(i = 0; i < 9; ++i) {
                writer.writeInt(AppState.ports[i]);
                writer.writeString(AppState.addresses[i], 24);
                writer.writeString(AppState.accounts[i], 10);
                writer.writeString(AppState.passwords[i], 6);
            }

            // Settings go back under tag 10, the slot startApp reads at the next launch.
            SlotStorage.writeSlot(10, writer.toBytes(true), true);
            // Any running network client is stopped before AppState.instance is cleared.
            if (NetworkClient.instance != null) {
                NetworkClient.instance.stop(false);
                NetworkClient.instance = null;
            }

            AppState.instance = null;
        }

        // The startup flags are reset only when GameScreen.quit is set, so the next startApp runs
        // the full setup again.
        if (GameScreen.quit) {
            GameScreen.started = false;
            GameScreen.running = false;
            started = false;
        }

    }

    public final void pauseApp() {
    }
}
