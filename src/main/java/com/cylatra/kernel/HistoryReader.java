/*
 * Sequential reader of ChatEvents: check hasMoreEvents, take nextEvent, then call close to release
 * resources.
 */
package com.cylatra.kernel;

public interface HistoryReader {

	boolean hasMoreEvents();

	ChatEvent nextEvent();

	void close();
}
