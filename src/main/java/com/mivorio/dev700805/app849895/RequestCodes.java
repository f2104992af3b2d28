/*
 * A process-wide atomic counter: the first call returns 1, and each later call returns one more,
 * even from many threads at once. It starts from 1 again in a new process.
 */
package com.mivorio.dev700805.app849895;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a fresh one each time, so no two intents replace each other. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
