/*
 * Holds the service only through a WeakReference, so a client holding the binder does not keep the
 * service alive. get() gives null once the service is collected.
 */
package com.mivorio.dev700805.app849895;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client that binds gets the service itself
 * through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
