/*
 * Buffers radar events in memory; on flush it hands a copy to the storage as a save command
 * executed through the given context, then empties the buffer. Both public methods synchronize on
 * the queue.
 */
package ru.pelraro.util.radar;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;

public class RadarEventQueue {

    private RadarEventStorage store;
    private List<RadarEvent> events = new ArrayList<>();
    private CommandContext executor;

    public RadarEventQueue(RadarEventStorage store, CommandContext executor) {
        this.store = store;
        this.executor = executor;
    }

    public synchronized void addEvent(RadarEvent event) {
        events.add(event);
    }

    public synchronized void flush() {
        List<RadarEvent> events = snapshot();
        if (!events.isEmpty()) {
            // The copy is passed, so clearing the buffer does not alter the collection held by the
            // save command.
            store.saveEvents(events).execute(executor);
            this.events.clear();
        }
    }

    private List<RadarEvent> snapshot() {
        return new ArrayList<>(events);
    }
}
