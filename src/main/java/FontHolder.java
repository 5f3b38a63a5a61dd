import javax.microedition.lcdui.Font;

public final class FontHolder {

    /**
     * Private constructor.
     */
    private FontHolder(Font font) {
    }

    /**
     * Creates a default FontHolder instance.
     */
    public static FontHolder createDefault() {
        /* Fetches the default font */
        Font defaultFont = Font.getDefaultFont();

        /* Instantiates a new FontHolder instance with default font */
        return new FontHolder(defaultFont);
    }

}
