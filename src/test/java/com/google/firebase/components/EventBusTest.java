/*
 * Checks that an EventBus running handlers inline keeps published events until flushPendingEvents.
 * After the flush, events reach only handlers of their own type and are delivered at once, and
 * they stop reaching a handler once it is unsubscribed.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J34: events wait until flushPendingEvents, then reach subscribers of their type until they unsubscribe. */
public class EventBusTest {

    @Test
    public void publishedEventsReachSubscribersAfterFlush() {
        final List<String> seen = new ArrayList<>();
        // Runnable::run runs each handler on the calling thread, so seen can be checked right
        // after each call.
        EventBus bus = new EventBus(Runnable::run);
        EventHandler<String> handler = new EventHandler<String>() {
            @Override
            public void handle(Event<String> event) { seen.add(event.getPayload()); }
        };
        bus.subscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "pendente"));
        // No handler is subscribed for Integer, so this event must never reach the String handler.
        bus.publish(new Event<>(Integer.class, 7));
        assertEquals(0, seen.size());

        bus.flushPendingEvents();
        assertEquals(List.of("pendente"), seen);

        // Once flushed, a publish delivers immediately.
        bus.publish(new Event<>(String.class, "direto"));
        bus.unsubscribe(String.class, handler);
        // The handler is unsubscribed, so this event is not delivered.
        bus.publish(new Event<>(String.class, "ignorado"));
        assertEquals(List.of("pendente", "direto"), seen);
    }
}
