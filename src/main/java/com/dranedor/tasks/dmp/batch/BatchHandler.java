/*
 * Takes a list of items that are handled together as one batch.
 */
package com.dranedor.tasks.dmp.batch;

import java.util.List;

public interface BatchHandler<T> {
	void handle(List<T> t);
}
