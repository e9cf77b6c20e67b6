package ru.pelraro.mailbox.cmd.imap;

/**
 * A range of message positions: start inclusive, end exclusive, with {@link #getEnd()} giving the
 * last position in it (as javax.mail's getMessages(start, end) takes).
 */
public class MessageRange {

    private final int start;
    private final int end;

    private MessageRange(int start, int end) {
        this.start = start;
        this.end = Math.max(start, end);
    }

    public static MessageRange of(int start, int end) {
        return new MessageRange(start, end);
    }

    public int getStart() {
        return start;
    }

    /**
     * The last position in the range.
     */
    public int getEnd() {
        return end - 1;
    }

    public int getLength() {
        return end - start;
    }

    /**
     * The positions in both ranges; empty when they do not overlap.
     */
    public MessageRange intersect(MessageRange other) {
        int newStart = Math.max(start, other.start);
        return new MessageRange(newStart, Math.min(end, other.end));
    }

    public MessageRange shift(int offset) {
        return new MessageRange(start + offset, end + offset);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
