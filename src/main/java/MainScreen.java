public final class MainScreen extends ByteWriter {
    /**
     * Each new instance starts from the state reset() leaves it in.
     */
    public MainScreen() {
        reset();
    }
}
