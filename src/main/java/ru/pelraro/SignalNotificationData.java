package ru.pelraro;

/**
 * What the signal indicator notification shows for one connection quality: its notification id,
 * icon, text and title.
 */
public class SignalNotificationData {

    private final int id;
    private final int icon;
    private final String text;
    private final String title;

    public SignalNotificationData(int id, int icon, String text, String title) {
        this.id = id;
        this.icon = icon;
        this.text = text;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
