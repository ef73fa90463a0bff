package com.garrotor.capi;

import java.util.concurrent.Callable;

/**
 * A task run on the API's worker thread. Exactly one of the callbacks is called on the handler's
 * thread afterwards.
 */
interface VerveTask<T> extends Callable<T> {
	void finishedSuccessfully(T result);

	void failed(Exception e);
}
