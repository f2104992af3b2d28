/*
 * Keeps static state tied to the current Robolectric Application: running maps each service class
 * to its ServiceController, and bound lists the classes a screen can bind. launch binds
 * AudioService and AudioCacheService and then builds the screen. run repeatedly idles the main
 * looper and drains ShadowApplication's queues of started and stopped services. It then calls
 * finishWork, which idles IntentService workers and destroys unbound services that stopped
 * themselves, and it stops once a round finds nothing left. route works apart from the rest by
 * changing the default ProxySelector.
 */
package com.mivorio.dev700805.app849895;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Android's part, for the tests and the start: Robolectric runs no service by itself. This binds
 * the services the app binds, hands each intent the app starts to its service (creating it as the
 * system would), lets the services' workers finish, and destroys a service that stopped itself
 * and is not bound.
 */
final class AppHost {
	/**
	 * The Application the maps belong to; app() compares it with the current one to notice that a
	 * new test has begun.
	 */
	private static Application application;
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Within one Application a class is never removed from here, so stop never destroys a bound
	 * service.
	 */
	private static final Set<Class<?>> bound = new HashSet<>();
	/**
	 * Static and never reset, so start ids keep rising across tests.
	 */
	private static int startId;

	private AppHost() {
	}

	private static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		if (current != application) {
			application = current;
			// A new test's Application makes the old controllers stale, so they are dropped
			// without being destroyed.
			running.clear();
			bound.clear();
		}
		return current;
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		app();
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			// create() runs onCreate, as the system does before a service's first start or bind.
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Lets the app's bindService reach this service, as the system does for a bound service. Each
	 * service the screens bind is told by its bind intent: one naming the service, with no action
	 * or with one of the actions given. (Robolectric's default binder is one for every intent.)
	 */
	static <T extends Service> T bind(Class<T> type, String... actions) {
		T service = service(type);
		bound.add(type);
		ComponentName name = new ComponentName(app(), type);
		// onBind is called once, and the same binder answers every intent registered below.
		IBinder binder = service.onBind(new Intent(app(), type));
		// Sets the binder ShadowApplication gives for this component, while the intent entries
		// cover the plain intent and each action the app binds with.
		shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), type), name, binder);
		for (String action : actions) {
			// The intent has an action, no data and the component, which is the form the screens
			// bind with.
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), type), name, binder);
		}
		return service;
	}

	/**
	 * Launches a screen as the system does, with the services the screens bind ready to connect,
	 * and runs the app until it is quiet.
	 */
	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// The services are bound before the activity is built, so bindService in the screen's
		// lifecycle callbacks finds them. setup() then takes the screen through create, start and
		// resume.
		bind(AudioService.class, "com.mivorio.dev700805.app849895.audio.action.START",
				"com.mivorio.dev700805.app849895.audio.action.PLAY");
		bind(AudioCacheService.class, "com.mivorio.dev700805.app849895.AudioCache.action.START");
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		run();
		return screen;
	}

	/**
	 * Runs the app until it is quiet: the main looper's tasks, each started intent handed to its
	 * service, and the services' worker threads.
	 */
	static void run() {
		// Each round handles one event and then starts over, so main-looper work caused by a
		// delivered intent runs before the next intent. After 1000 rounds it gives up with
		// IllegalStateException rather than looping forever, for example when services keep
		// starting each other.
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService takes the intent off the queue, so each start is delivered
			// once.
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null) {
				deliver(intent);
				continue;
			}
			Intent stop = shadowOf(app()).getNextStoppedService();
			if (stop != null) {
				// A stopService call ends here, and stop destroys the service only when it is not
				// bound.
				stop(stop.getComponent().getClassName());
				continue;
			}
			// false means no service was destroyed and no started intent is waiting, so the app is
			// quiet.
			if (!finishWork()) return;
		}
		throw new IllegalStateException("The app did not settle");
	}

	/**
	 * Waits for the AsyncTasks executed so far (they run one at a time) and runs the app until it
	 * is quiet, so that no task's result reaches a later test.
	 */
	static void finishTasks() {
		try {
			// The empty task is queued behind the earlier ones, and get waits up to 10 s for it;
			// run then delivers the results they posted to the main looper.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... nothing) {
					return null;
				}
			}.execute().get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			// A timeout, an interruption or a failed task fails the test.
			throw new AssertionError(e);
		}
		run();
	}

	/** Hands one started intent to its service, as the system's startService does. */
	static void deliver(Intent intent) {
		try {
			// Only intents that name their component can be delivered, because the class is looked
			// up from that name.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			service(type.asSubclass(Service.class));
			// withIntent sets the intent that onStartCommand receives; flags are 0 and the start
			// id is one more than the last, so a third delivery gets 3.
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Waits for the services' workers; destroys those that stopped themselves. */
	private static boolean finishWork() {
		boolean more = false;
		// It loops over a copy because stop removes entries from running.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new HashMap<>(running).entrySet()) {
			Service service = entry.getValue().get();
			if (service instanceof IntentService) {
				// IntentService handles intents on its own looper, kept in a private field; idling
				// that looper runs the queued onHandleIntent calls now.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
			}
			// An IntentService calls stopSelf after its last intent, which is what sets
			// isStoppedBySelf.
			if (shadowOf(service).isStoppedBySelf() && !bound.contains(entry.getKey())) {
				stop(entry.getKey().getName());
				more = true;
			}
		}
		// Runs what the workers posted to the main thread, such as broadcasts and results.
		shadowOf(Looper.getMainLooper()).idle();
		// Another round is needed after a destroy, whose onDestroy may post work, or when a worker
		// started another service.
		return more || shadowOf(app()).peekNextStartedService() != null;
	}

	private static void stop(String className) {
		for (Class<?> type : new HashSet<>(running.keySet())) {
			if (type.getName().equals(className) && !bound.contains(type)) {
				// Removing the controller before destroy means the next use creates a new
				// instance, as the system would.
				running.remove(type).destroy();
			}
		}
	}

	/**
	 * Sends the app's http requests for the stand-in's port (8765, which the playlists name) to a
	 * server on another port, so that tests can serve them on a free port.
	 */
	static void route(final int port) {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Requests to any other port connect directly. route(1), as a test uses it, sends
				// the playlist requests where the list can't be fetched.
				return uri.getPort() != HttpStandIn.DEFAULT_PORT ? Collections.singletonList(Proxy.NO_PROXY)
						: Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}
}
