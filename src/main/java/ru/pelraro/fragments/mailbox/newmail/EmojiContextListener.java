package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import github.ankushsachdeva.emojicon.ContextListener;

/**
 * Gives the emoji panel and the body's emoji edit text the app's context.
 */
public class EmojiContextListener implements ContextListener {

    private final Context context;

    public EmojiContextListener(Context context) {
        this.context = context.getApplicationContext();
    }
}
