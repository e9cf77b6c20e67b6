package ru.pelraro.util.radar;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.Command;

/**
 * Keeps radar events until they are uploaded. Both operations are commands to run on a command
 * context.
 */
public interface RadarEventStorage {

    /**
     * Adds the events to those stored; the result says whether they were stored.
     */
    Command<Collection<RadarEvent>, Boolean> saveEvents(Collection<RadarEvent> events);

    /**
     * Gives the stored events and removes them from the storage.
     */
    Command<?, Collection<RadarEvent>> loadEvents();
}
