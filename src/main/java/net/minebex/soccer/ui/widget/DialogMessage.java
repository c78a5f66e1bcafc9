package net.minebex.soccer.ui.widget;

/**
 * Content of a message dialog: its type, title and message text.
 */
public class DialogMessage {
    private final int type;
    private final String title;
    private final String message;

    public DialogMessage(int type, String title, String message) {
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
