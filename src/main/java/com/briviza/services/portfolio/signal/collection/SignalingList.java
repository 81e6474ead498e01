package com.briviza.services.portfolio.signal.collection;

/**
 * Marker interface for lists that dispatch signals on changes.
 */
public interface SignalingList<E> extends Iterable<E> {
}
