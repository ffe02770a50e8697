/*
 * Callback receiving each item a loader produces, one call per item.
 */
package com.dranedor.tasks.dmp;

public interface Handler<T> {
	void handle(T event);
}
