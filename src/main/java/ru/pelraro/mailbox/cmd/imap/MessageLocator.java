package ru.pelraro.mailbox.cmd.imap;

/**
 * Where an IMAP message lives: its folder's full name and its UID there, with the received date
 * that is part of the app's message id.
 */
public class MessageLocator {

    private final String folderName;
    private final long date;
    private final long uid;

    public MessageLocator(String folderName, long date, long uid) {
        this.folderName = folderName;
        this.date = date;
        this.uid = uid;
    }

    public String getFolderName() {
        return folderName;
    }

    public long getDate() {
        return date;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageLocator)) return false;
        MessageLocator that = (MessageLocator) o;
        return date == that.date && uid == that.uid && folderName.equals(that.folderName);
    }

    @Override
    public int hashCode() {
        int result = folderName.hashCode();
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (int) (uid ^ (uid >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return folderName + "/" + uid;
    }
}
