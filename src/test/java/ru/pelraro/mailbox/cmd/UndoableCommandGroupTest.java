/*
 * Exercises UndoableImpl, UndoableCommandGroup and UndoCommandHolder by calling setUndoHolder,
 * flush, undo and setCommand directly and recording each Listener callback in heard as its name
 * and event. The assertions run right after the calls, so they expect the callbacks to arrive
 * synchronously and in the order shown.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The undo rules an edit's "Undo" bar rests on: the bar may show only once every part of a
 * grouped edit has its undo data, a flushed edit can no longer be undone, and a newer edit
 * drops the older one's undo chance.
 */
@RunWith(RobolectricTestRunner.class)
public class UndoableCommandGroupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A plain list is enough, since every callback the tests expect arrives on the test thread
     * within the call that caused it.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void groupIsPreparedOnlyWhenEveryMemberIsPrepared() {
        UndoableImpl<MailMessage> move = new UndoableImpl<>(context, MailMessage.class);
        UndoableImpl<MailMessage> mark = new UndoableImpl<>(context, MailMessage.class);
        UndoableCommandGroup group = new UndoableCommandGroup(context);
        group.addUndoable(move);
        group.addUndoable(mark);
        group.registerObserver(new Listener("group"));

        move.setUndoHolder(new UndoParams());
        // One of two members prepared is not enough for the group.
        assertEquals("[]", heard.toString());

        mark.setUndoHolder(new UndoParams());
        // The second member completes the group, which reports prepared once.
        assertEquals("[group prepared]", heard.toString());
    }

    @Test
    public void flushedGroupTellsItsListenersOnceAndMembersDropTheirListeners() {
        UndoableImpl<MailMessage> move = new UndoableImpl<>(context, MailMessage.class);
        move.registerObserver(new Listener("move"));
        UndoableCommandGroup group = new UndoableCommandGroup(context);
        group.addUndoable(move);
        group.registerObserver(new Listener("group"));

        // Flushing reaches the member first: its listener hears the cancel before the group's
        // does.
        group.flush();
        // the member's own listener hears of the cancel and is dropped with it
        assertEquals("[move cancelled, group cancelled]", heard.toString());

        // Undo data arriving after the flush reaches no listener, since the flush dropped them.
        move.setUndoHolder(new UndoParams());
        assertEquals("[move cancelled, group cancelled]", heard.toString());
    }

    @Test
    public void undoWithoutUndoDataTellsNoOne() {
        UndoableImpl<MailMessage> move = new UndoableImpl<>(context, MailMessage.class);
        move.registerObserver(new Listener("move"));

        // No setUndoHolder call came before, so the undo has nothing to run and no run event is
        // heard.
        move.undo();

        assertEquals("[]", heard.toString());
    }

    @Test
    public void aListenerRegisteredTwiceHearsOnce() {
        UndoableImpl<MailMessage> move = new UndoableImpl<>(context, MailMessage.class);
        Listener listener = new Listener("move");
        move.registerObserver(listener);
        // The second registration of the same listener adds nothing, so prepared is heard once.
        move.registerObserver(listener);

        move.setUndoHolder(new UndoParams());

        assertEquals("[move prepared]", heard.toString());
    }

    @Test
    public void newerEditFlushesTheOlderOne() {
        UndoableImpl<MailMessage> first = new UndoableImpl<>(context, MailMessage.class);
        first.registerObserver(new Listener("first"));
        UndoableImpl<MailMessage> second = new UndoableImpl<>(context, MailMessage.class);
        second.registerObserver(new Listener("second"));
        UndoCommandHolder holder = new UndoCommandHolder();

        holder.setCommand(first);
        // The holder keeps one edit: setting the second cancels the first, and the second hears
        // nothing yet.
        holder.setCommand(second);

        assertEquals("[first cancelled]", heard.toString());
    }

    /**
     * Records each callback as its name and event, e.g. "move prepared", so one list shows the
     * order across several listeners.
     */
    private class Listener implements UndoPreparedListener {
        private final String name;

        Listener(String name) {
            this.name = name;
        }

        @Override
        public void onUndoPrepared() {
            heard.add(name + " prepared");
        }

        @Override
        public void onUndoCancelled() {
            heard.add(name + " cancelled");
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            heard.add(name + " run");
        }
    }
}
