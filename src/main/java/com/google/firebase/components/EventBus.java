/*
 * Routes events to handlers registered for their exact event class, and runs each handler on the
 * executor it was registered with. Until flushPendingEvents is called, publish only queues events.
 * That call switches the bus to direct delivery and replays the queue in order. The subscription
 * map and the queue are guarded by the instance lock, while handlers run outside it on their
 * executors.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Implementation of {@link Publisher} and {@link Subscriber}. */
class EventBus implements Publisher, Subscriber {
  /**
   * Keyed by the type exactly as passed to subscribe. Registering the same handler twice for a
   * type keeps one entry and replaces its executor.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType =
      new HashMap<>();

  /**
   * Non-null means delivery has not started. flushPendingEvents sets it to null and nothing
   * recreates it, so later flushes do nothing.
   */
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  private final Executor defaultExecutor;

  /** Creates an EventBus with the given {@code defaultExecutor}. */
  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  @Override
  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Before the flush the event is only stored, and it is dispatched when flushPendingEvents
      // replays the queue.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    // Iterates outside the lock over a ConcurrentHashMap entry view, which does not throw if
    // another thread subscribes or unsubscribes during the loop.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  /** Returns the subscribers on the event bus for the supplied event. */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(
      final Event<?> event) {
    Map<EventHandler<Object>, Executor> subscribers = this.subscribersByType.get(event.getType());
    if (subscribers == null) {
      return Collections.emptySet();
    }
    return subscribers.entrySet();
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.subscribersByType.containsKey(type)) {
      this.subscribersByType.put(type, new ConcurrentHashMap<>());
    }
    @SuppressWarnings("unchecked")
    EventHandler<Object> safeHandler = (EventHandler<Object>) handler;
    this.subscribersByType.get(type).put(safeHandler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!this.subscribersByType.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.subscribersByType.get(type);
    // The check below sees the same map after removal, so the type key is dropped with its last
    // handler.
    this.subscribersByType.get(type).remove(handler);
    if (handlers.isEmpty()) {
      this.subscribersByType.remove(type);
    }
  }

  final void flushPendingEvents() {
    Queue<Event<?>> localPendingEvents = null;
    synchronized (this) {
      if (this.pendingEvents != null) {
        // The queue is detached under the lock and replayed outside it. With pendingEvents already
        // null, each replayed publish dispatches at once instead of requeueing.
        localPendingEvents = this.pendingEvents;
        this.pendingEvents = null;
      }
    }
    if (localPendingEvents != null) {
      for (Event<?> event : localPendingEvents) {
        publish(event);
      }
    }
  }
}
