package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import com.my.mail.R;

/**
 * Builds the HTML body of a message being written: the user's text (escaped, line breaks kept),
 * then, by kind, the quoted original in a blockquote (reply), the original's header lines and body
 * (forward) or the original body alone (redirect). The constant's name is stored with a queued
 * message ({@link #get}) so that the body can be built again later.
 */
public enum HtmlBodyFactory {
    STUB(Kind.PLAIN, HeaderFactory.NONE),
    NEW_MAIL_FRAGMENT(Kind.PLAIN, HeaderFactory.NONE),
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_DEFAULT(Kind.PLAIN, HeaderFactory.NONE),
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_REPLY(Kind.REPLY, HeaderFactory.NONE),
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY(Kind.REPLY, HeaderFactory.NONE),
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD(Kind.FORWARD, HeaderFactory.ATTACHES),
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REDIRECT(Kind.REDIRECT, HeaderFactory.NONE),
    /** The quoted part was deleted by the user: the text alone. */
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_DELETE(Kind.PLAIN, HeaderFactory.NONE);

    private static final String BR = "<br>";

    private enum Kind { PLAIN, REPLY, FORWARD, REDIRECT }

    private final Kind mKind;
    private final HeaderFactory mHeaderFactory;

    HtmlBodyFactory(Kind kind, HeaderFactory headerFactory) {
        mKind = kind;
        mHeaderFactory = headerFactory;
    }

    /**
     * The factory stored under {@code name}; STUB when there is none or it is unknown.
     */
    public static HtmlBodyFactory get(@Nullable String name) {
        if (name != null) {
            for (HtmlBodyFactory factory : values()) {
                if (factory.name().equals(name)) {
                    return factory;
                }
            }
        }
        return STUB;
    }

    public static AttachInfo emptyAttachMetadata(Context context) {
        return AttachInfo.from(AttachmentsDescription.emptyDescription(context));
    }

    public HeaderFactory getHeaderFactory() {
        return mHeaderFactory;
    }

    /**
     * The original's attachment description as stored with a queued message (lines joined by
     * {@code <br>}).
     */
    public String getAttachMetadata(Context context, MessageContent content) {
        return mHeaderFactory.createAttachInfo(context, content).toString().replace("\n", BR);
    }

    public String getBodyHtml(Context context, BodyText body, String login, Locale locale, MessageContent original,
                              AttachInfo attachInfo) {
        if (mKind == Kind.REDIRECT) {
            return originalHtml(original);
        }
        StringBuilder html = new StringBuilder(toHtml(body.getText()));
        if (mKind == Kind.REPLY) {
            html.append(BR).append(BR)
                    .append(escape(context.getString(R.string.newmail_reply_header, formatDate(original, locale),
                            nonNull(original.getFromFull()))))
                    .append("<blockquote>").append(originalHtml(original)).append("</blockquote>");
        } else if (mKind == Kind.FORWARD) {
            html.append(BR).append(BR);
            for (String line : forwardHeader(context, original, locale)) {
                html.append(escape(line)).append(BR);
            }
            html.append(BR);
            if (!attachInfo.getText().isEmpty()) {
                html.append(toHtml(attachInfo.getText())).append(BR);
            }
            html.append(originalHtml(original));
        }
        return html.toString();
    }

    /** The original's HTML body, or its plain text as HTML when it has none. */
    private static String originalHtml(MessageContent original) {
        return TextUtils.isEmpty(original.getBodyHTML()) ? toHtml(nonNull(original.getBodyPlain()))
                : original.getBodyHTML();
    }

    /**
     * The plain text the user edits: {@code text}, and for a forward the original's header lines
     * and attachment description under it.
     */
    public String toEditableBody(Context context, MessageContent original, String text, AttachInfo attachInfo) {
        StringBuilder body = new StringBuilder(nonNull(text));
        if (mKind == Kind.FORWARD) {
            Locale locale = context.getResources().getConfiguration().locale;
            body.append("\n\n");
            for (String line : forwardHeader(context, original, locale)) {
                body.append(line).append('\n');
            }
            if (!attachInfo.getText().isEmpty()) {
                body.append('\n').append(attachInfo.getText());
            }
        }
        return body.toString();
    }

    private static String[] forwardHeader(Context context, MessageContent original, Locale locale) {
        String cc = original.getCC();
        String[] lines = {
                context.getString(R.string.newmail_forward_header),
                context.getString(R.string.newmail_header_from, nonNull(original.getFromFull())),
                context.getString(R.string.newmail_header_to, nonNull(original.getTo())),
                TextUtils.isEmpty(cc) ? null : context.getString(R.string.newmail_header_cc, cc),
                context.getString(R.string.newmail_header_date, formatDate(original, locale)),
                context.getString(R.string.newmail_header_subject, nonNull(original.getSubject()))
        };
        return TextUtils.isEmpty(cc) ? new String[] {lines[0], lines[1], lines[2], lines[4], lines[5]} : lines;
    }

    static String formatDate(MessageContent original, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale)
                .format(new Date(original.getFullDate()));
    }

    private static String toHtml(String plain) {
        return escape(plain).replace("\r\n", "\n").replace("\n", BR);
    }

    private static String escape(String plain) {
        return TextUtils.htmlEncode(nonNull(plain));
    }

    private static String nonNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * The text the user wrote.
     */
    public static final class BodyText {
        private final String mText;

        private BodyText(String text) {
            mText = text;
        }

        public static BodyText from(@Nullable String plain) {
            return new BodyText(nonNull(plain));
        }

        public String getText() {
            return mText;
        }
    }

    /**
     * The description of the original's attachments that is carried over as text.
     */
    public static final class AttachInfo {
        private final String mText;

        private AttachInfo(String text) {
            mText = text;
        }

        public static AttachInfo from(AttachmentsDescription description) {
            return new AttachInfo(description.toString());
        }

        /**
         * From the metadata stored with a queued message ({@link #getAttachMetadata}).
         */
        public static AttachInfo fromMetadata(@Nullable String metadata) {
            return new AttachInfo(nonNull(metadata).replace(BR, "\n"));
        }

        public String getText() {
            return mText;
        }
    }
}
