/*
 * Holds a notice's numeric code, text and priority level, where the constants name levels 0, 1 and
 * 2.
 */
package app.model;

public class Notice {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_HIGH = 2;
    public static final int LEVEL_NORMAL = 1;
    public int level;
    public int code;
    public String text;

    /**
     * Without an explicit level a notice is LEVEL_NORMAL; the other constructor accepts any int.
     */
    public Notice(final int code, final String text) {
        this.level = LEVEL_NORMAL;
        this.code = code;
        this.text = text;
    }

    public Notice(final int code, final String text, final int level) {

        this.code = code;
        this.text = text;
        this.level = level;
    }

}
