package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import github.ankushsachdeva.emojicon.StickerHandler;

/**
 * Takes the stickers picked in the emoji panel of the compose screen.
 */
public class StickerInsertHandler implements StickerHandler {

    private final Context context;

    public StickerInsertHandler(Context context) {
        this.context = context.getApplicationContext();
    }
}
