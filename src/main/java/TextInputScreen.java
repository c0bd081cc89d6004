/*
 * Shows a native TextBox with OK and Cancel over the paused game and reports the result through
 * public fields that callers poll. state is 1 while the box is open, 2 after Cancel or an empty
 * OK, and 3 when input holds non-empty text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends Label implements CommandListener {

    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    public String input;
    public int state;

    public TextInputScreen(Sprite handler) {
        super(handler);
    }

    /**
     * input is cleared before the box is shown, so text from an earlier use is not read as new.
     */
    public final TextInputScreen openInput(String title, int maxLength, int constraints) {
        this.state = 1;
        this.textBox = new TextBox(title, "", maxLength, constraints);
        this.okCommand = new Command(UiStrings.getLabel(32), Command.SCREEN, 1);
        this.cancelCommand = new Command(UiStrings.getLabel(33), Command.SCREEN, 2);
        TextBox target = this.textBox;
        target.addCommand(this.okCommand);
        target.addCommand(this.cancelCommand);
        target.setCommandListener(this);
        // The frame loop is paused before the TextBox replaces the game screen, and resumed when a
        // command closes it.
        GameScreen.pause();
        this.input = null;
        GameScreen.setScreen(target);
        return this;
    }

    /**
     * Either command closes the box and drops the command references; only OK with text sets state
     * 3.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.state = 2;
        if (command == this.okCommand) {
            String text = this.textBox.getString();
            if (text.length() != 0) {
                this.state = 3;
                this.input = text;
            }
        }
        this.textBox = null;
        this.cancelCommand = null;
        this.okCommand = null;
        GameScreen.setScreen(null);
        GameScreen.resume();
    }

    public final void onDispose() {
        this.textBox = null;
        this.cancelCommand = null;
        this.okCommand = null;
        this.input = null;
    }

    /**
     * Draws nothing, since typing happens in the TextBox.
     */
    public final void paintAt(Graphics g, int x, int y) {
    }
}
