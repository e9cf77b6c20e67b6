package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.cmd.NewAdvertisingChunkCommand;

/**
 * Turns what advertising is wanted into the command that selects it from the database (the
 * same selects the ad chunk command makes when its stored content is still fresh).
 */
public class SelectAdvertisingCommandVisitor extends NewAdvertisingChunkCommand.AdvertisingSelectVisitor {

    public SelectAdvertisingCommandVisitor(Context context) {
        super(context);
    }
}
