/*
 * Redeclares a queue's insert, remove and inspect operations on top of Collection, leaving
 * ordering and failure behavior to implementations.
 */
package com.lordanix.xqw.afinalhttp;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {
	public abstract boolean add(E e);

	public abstract boolean offer(E e);

	public abstract E remove();

	public abstract E poll();

	public abstract E element();

	public abstract E peek();
}
