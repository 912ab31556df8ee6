/*
 * Packs many small deferred jobs into one Runnable, with an integer kind choosing which job run()
 * performs and two untyped slots, subject and argument, carrying that job's inputs. The jobs
 * include completing or timing out messenger requests, fragment removal, a batching executor loop,
 * a one-shot scheduled action, start-up of the measurement components with their identity and
 * consent state, continuation steps for h3 tasks, reflective activity stopping, and a queue drain
 * for a sequential executor. For kind 24, drainQueue and toString share subject as the task now
 * running, and the executor's state field, guarded by its queue's lock, decides whether a worker
 * may start. Callers must pick the constructor that sets the kind and slot order their job
 * expects, because run() casts the slots without checking.
 */
package app.tasks;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.j0_2;
import androidx.appcompat.widget.q0_2;
import androidx.fragment.app.r0_2;

import com.google.android.gms.internal.measurement.a0_2;
import com.google.android.gms.internal.measurement.c0_2;
import com.google.android.gms.internal.measurement.g3_2;
import com.google.android.gms.internal.measurement.s6_2;
import com.google.android.gms.internal.measurement.t6_2;
import com.google.android.gms.internal.measurement.x_2;
import com.google.android.gms.internal.measurement.z_2;
import com.google.android.gms.internal.measurement.zzcl;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzq;

import d3.a2_2;
import d3.b0_2;
import d3.c1;
import d3.d1_2;
import d3.e2;
import d3.f3_2;
import d3.g0_2;
import d3.i0_2;
import d3.i1_2;
import d3.i3_2;
import d3.k1_2;
import d3.l1_2;
import d3.n1_2;
import d3.o0_2;
import d3.p2_2;
import d3.q2_2;
import d3.s0_2;
import d3.t0_2;
import d3.u0_2;
import d3.y2_2;
import d3.y_2;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import w6.u_2;

/**
 * Each instance runs exactly one job. Kind is fixed at construction and selects the switch branch
 * in run() and toString(). The meaning and type of subject and argument depend entirely on kind,
 * so a mismatched pair fails with a ClassCastException only when run() executes.
 */
public final class TaskRunner implements Runnable {
    /**
     * Branch selector. Values 0 to 25 have dedicated branches, and any other value falls to the
     * default branch, which treats subject as a z.d and passes it argument.
     */
    public final int kind;
    /**
     * Not final, because kinds 3 and 24 overwrite it while running to hold the task now executing.
     * toString reads it for kind 24.
     */
    public Object subject;
    public final Object argument;

    /**
     * Always builds a kind 5 job. The third parameter is never read, and the wrapper supplies both
     * the package name and the helper used for logging.
     */
    public TaskRunner(t0_2 wrapper, c0_2 service, t0_2 ignored) {
        this.kind = 5;
        this.argument = wrapper;
        this.subject = service;
    }

    /**
     * General form, with the kind given explicitly. The caller must match the object types to what
     * that branch of run() casts.
     */
    public TaskRunner(Object topicKey, int messenger, Object request) {
        this.kind = messenger;
        this.subject = topicKey;
        this.argument = request;
    }

    /**
     * Same as the general form, but with the slot order swapped: receiver goes to argument and
     * connection goes to subject. The boolean parameter is never read.
     */
    public TaskRunner(Object receiver, Object connection, int service, boolean intent) {
        this.kind = service;
        this.argument = receiver;
        this.subject = connection;
    }

    /**
     * Kind 2 job. The controller parameter is not stored, so only the list and the fragment reach
     * run().
     */
    public TaskRunner(androidx.fragment.app.h_2 controller, ArrayList fragments, r0_2 fragment) {
        this.kind = 2;
        this.subject = fragments;
        this.argument = fragment;
    }

    /**
     * Kind 24 worker for the sequential executor. Subject starts null, so toString reports the
     * executor state until a task is taken.
     */
    public TaskRunner(v3.i_2 executor) {
        this.kind = 24;
        this.argument = executor;
    }

    /**
     * Runs queued tasks of the sequential executor until its queue is empty,
     * restoring the thread's interrupt flag afterwards if it was set.
     */
    public void drainQueue() {
        // Per toString, the state values are 1 IDLE, 2 QUEUING, 3 QUEUED and 4 RUNNING. The queue
        // object doubles as the lock for state, the run counter and polling.
        v3.i_2 executor = (v3.i_2) this.argument;
        // Set once this worker has moved the executor to RUNNING. Later passes through the loop
        // then skip the claim and only poll.
        boolean claimed = false;
        // Collects interrupts seen between tasks so the thread's flag can be restored once at the
        // end instead of leaking into the next task.
        boolean interrupted = false;
        try {
            while (true) {
                synchronized (executor.n) {
                    if (!claimed) {
                        // Another worker already holds RUNNING, so this one leaves without
                        // touching the queue. Because of this check, a state left at 4 after a
                        // crash would block every later drain.
                        if (executor.o == 4) {
                            break;
                        }
                        // Counts how many times a worker has claimed the executor. It is
                        // incremented under the same lock as the state change.
                        executor.p += 1L;
                        executor.o = 4;
                        claimed = true;
                    }
                    // Polling and the empty check happen under the lock, so a task enqueued
                    // concurrently is either seen here or arrives after the state is already IDLE.
                    this.subject = (Runnable) executor.n.poll();
                    if (this.subject == null) {
                        // Queue is empty, so the executor returns to IDLE before the lock is
                        // released. A later enqueue will then need a new worker.
                        executor.o = 1;
                        break;
                    }
                }
                // Clears the thread's interrupt flag before each task so one task's interrupt does
                // not reach the next. The value is remembered for restoration in the finally
                // block.
                interrupted |= Thread.interrupted();
                try {
                    ((Runnable) this.subject).run();
                } catch (RuntimeException e) {
                    // A RuntimeException from one task is logged and the loop continues with the
                    // next task. Errors are not caught here and propagate to the kind 24 branch.
                    v3.i_2.r.log(Level.SEVERE, "Exception while executing runnable " + (Runnable) this.subject, e);
                } finally {
                    // Cleared after every task, whether it succeeded or failed, so toString never
                    // reports a finished task as running.
                    this.subject = null;
                }
            }
        } finally {
            if (interrupted) {
                // Restores an interrupt observed during the drain once all tasks are done, even if
                // an Error escapes.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        // Each case ends in a return or a throw, so exactly one branch runs per call.
        switch (this.kind) {
            case 0: {
                // Subject is the client and argument is the binder received for the connection.
                o_2 client = (o_2) this.subject;
                IBinder service = (IBinder) this.argument;
                // Holds the client's monitor so the field updates below are not interleaved with
                // other code synchronized on the same client.
                synchronized (client) {
                    // A null binder is reported to client.a with a fixed message and no wrapper is
                    // created.
                    if (service == null) {
                        client.a("Null service connection");
                    } else {
                        try {
                            client.c = new g3_2(service);
                        } catch (RemoteException exception) {
                            // If wrapping the binder throws, the message goes to client.a and the
                            // method returns before the state changes to 2 or any follow-up is
                            // scheduled.
                            client.a(exception.getMessage());
                            return;
                        }
                        // The state becomes 2 only after the wrapper is stored, and the m_2
                        // follow-up is submitted to the client's scheduled executor after that.
                        client.a = 2;
                        ((ScheduledExecutorService) client.f.d).execute(new m_2(client, 0));
                    }
                }
                return;
            }
            case 1: {
                o_2 messenger = (o_2) this.subject;
                // Argument is the pending request, and only its id is used to look up the live
                // entry in the client's map.
                int requestId = ((p_2) this.argument).a;
                synchronized (messenger) {
                    // The lookup and removal happen under the client's lock. If the request was
                    // already removed, for example because it completed, the timeout does nothing.
                    final p_2 callback = (p_2) messenger.e.get(requestId);
                    if (callback != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        messenger.e.remove(requestId);
                        // The callback receives a q_2 carrying the timeout message, and then
                        // messenger.c() runs, still inside the lock.
                        callback.b(new q_2("Timed out waiting for response", null));
                        messenger.c();
                    }
                }
                return;
            }
            case 2: {
                ArrayList fragments = (ArrayList) this.subject;
                r0_2 fragment = (r0_2) this.argument;
                // Checking membership first means a second run for the same fragment, or one for a
                // fragment already removed, does nothing instead of calling j0_2.a again.
                if (fragments.contains(fragment)) {
                    fragments.remove(fragment);
                    j0_2.a(fragment.c.Q, fragment.a);
                }
                return;
            }
            case 3: {
                // Runs queued tasks, handing the worker back to the dispatcher after a batch of 16.
                b7.g_2 serializingExecutor = (b7.g_2) this.argument;
                // The executor consulted to decide whether this worker should stop after a batch.
                w6.q_2 executor = serializingExecutor.o;
                int count = 0;
                // The first task comes from subject, and each following one is fetched with g()
                // until g() returns null, at which point the method returns without handing
                // anything back.
                do {
                    try {
                        ((Runnable) this.subject).run();
                    } catch (Throwable t) {
                        // Any Throwable from a task, including Errors, is passed to u_2.d and the
                        // loop continues.
                        u_2.d(g6.j_2.m, t);
                    }
                    Runnable task = serializingExecutor.g();
                    if (task == null) {
                        return;
                    }
                    this.subject = task;
                } while (++count < 16 || !executor.e(serializingExecutor));
                executor.c(serializingExecutor, this);
                return;
            }
            case 4: {
                k1_2 action = (k1_2) this.subject;
                // action.f() runs before the branch, so it happens on both paths.
                action.f();

                // When d3.u_2.b() is true, this same runner is passed to action.a().w and nothing
                // else happens on this call.
                if (d3.u_2.b()) {
                    action.a().w(this);
                } else {
                    // Clears the pending schedule and runs the task once if one was pending.
                    boolean pending = ((d3.l_2) this.argument).c != 0L;
                    ((d3.l_2) this.argument).c = 0L;
                    // The field is zeroed before b() is called, so a run with c already 0 skips
                    // b(). For example, c = 5 gives one call and then c = 0, and a second run
                    // gives no call.
                    if (pending) {
                        ((d3.l_2) this.argument).b();
                    }
                }
                return;
            }
            case 5: {
                // Queries the install referrer service for this package.
                t0_2 wrapper = (t0_2) this.argument;
                u0_2 helper = wrapper.b;
                String packageName = wrapper.a;
                c0_2 connection = (c0_2) this.subject;
                d1_2 previous = helper.b;
                c1 scheduler = previous.j;
                // Both the logger and the scheduler are passed to d1_2.k before use. The same
                // pattern recurs throughout this class.
                d1_2.k(scheduler);
                scheduler.o();

                // The request bundle carries only the package name under the key package_name.
                Bundle payload = new Bundle();
                payload.putString("package_name", packageName);
                try {
                    x_2 service = (a0_2) connection;
                    Parcel request = service.u();
                    // The bundle is written into the parcel made by service.u(), sent with code 1
                    // through service.w, and the reply is read back as a Bundle before the parcel
                    // is recycled.
                    z_2.c(request, payload);
                    Parcel response = service.w(request, 1);
                    Bundle installReferrer = (Bundle) z_2.a(response, Bundle.CREATOR);
                    response.recycle();
                    // A null reply bundle is only logged. It is not treated as an exception.
                    if (installReferrer == null) {
                        i0_2 logger = previous.i;
                        d1_2.k(logger);
                        logger.f.a("Install Referrer Service returned a null response");
                    }
                } catch (Exception e) {
                    // Any exception from the transaction, including RemoteException, is caught and
                    // its message is logged.
                    i0_2 logger = previous.i;
                    d1_2.k(logger);
                    logger.f.b(e.getMessage(), "Exception occurred while retrieving the Install Referrer");
                }
                c1 finalScheduler = previous.j;
                d1_2.k(finalScheduler);
                finalScheduler.o();

                throw new IllegalStateException("Unexpected call on client side");
            }
            case 6: {
                // Initializes the measurement components and records the app's identity and consent state.
                d1_2 appContext = (d1_2) this.argument;
                // Argument is the shared application context object for measurement, and subject
                // supplies the initialization binder with its parameters.
                s0_2 storage = appContext.h;
                n1_2 binder = (n1_2) this.subject;
                c1 scheduler = appContext.j;
                // Each component increments this counter as it initializes. Further down it is
                // compared with appContext.E to detect components that did not initialize.
                AtomicInteger initializedCount = appContext.F;
                i0_2 logger = appContext.i;
                d1_2.k(scheduler);
                scheduler.o();

                d3.f fragmentManager = appContext.g;
                ((d1_2) fragmentManager.a).getClass();
                // Four components are created, initialized and published on the context in order:
                // the m_2 service in v, the b0_2 data in w, the c0_2 prefs in t and the q2_2 clock
                // in u. Later steps read them back through these fields.
                d3.m_2 service = new d3.m_2(appContext);
                service.r();
                appContext.v = service;

                b0_2 data = new b0_2(appContext, binder.f);
                data.q();
                appContext.w = data;

                d3.c0_2 prefs = new d3.c0_2(appContext);
                prefs.q();
                appContext.t = prefs;

                q2_2 clock = new q2_2(appContext);
                clock.q();
                appContext.u = clock;

                i3_2 receiver = appContext.l;
                d1_2 wrapper = (d1_2) receiver.a;
                // Guard flag checked before initializing. It is set to true only at the end of the
                // receiver's setup, so a second run throws here.
                if (receiver.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                receiver.o();

                // Draws a random id from SecureRandom. A zero draw is retried once, and a second
                // zero is logged, but that zero is still stored.
                Random random = new SecureRandom();
                long randomValue = random.nextLong();
                if (randomValue == 0) {
                    randomValue = random.nextLong();
                    if (randomValue == 0) {
                        i0_2 randomLogger = ((d1_2) receiver.a).i;
                        d1_2.k(randomLogger);
                        randomLogger.i.a("Utils falling back to Random for random id");
                    }
                }
                receiver.d_2.set(randomValue);
                wrapper.b();
                receiver.b = true;

                if (storage.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                // Opens the measurement preferences file in private mode (mode 0), and all later
                // storage reads and writes go through this handle.
                storage.c = ((d1_2) storage.a).a
                        .getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
                // Records whether the app was opened before this start. On the first start the
                // flag reads false, so storage.o is false and true is written for later starts.
                storage.o = storage.c.getBoolean("has_been_opened", false);
                if (!storage.o) {
                    SharedPreferences.Editor openedEditor = storage.c.edit();
                    openedEditor.putBoolean("has_been_opened", true);
                    openedEditor.apply();
                }
                // Negative configured values are clamped to zero. For example, -5 gives 0 and 3600
                // stays 3600.
                storage.d = new d3.q0_2(storage, Math.max(0L, ((Long) y_2.c.a(null)).longValue()));
                ((d1_2) storage.a).b();
                storage.b = true;

                b0_2 settings = appContext.w;
                d1_2 wrapper1 = (d1_2) settings.a;
                // Same double-initialization guard as above, now on the settings component.
                if (settings.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }

                Context context = wrapper1.a;
                String customAppId = wrapper1.s;
                String initAppId = wrapper1.b;
                i0_2 wrapperLogger = wrapper1.i;
                String packageName = context.getPackageName();
                PackageManager manager = context.getPackageManager();
                // Defaults used when the package manager or its lookups fail. Version code
                // MIN_VALUE marks an unknown version.
                String installerPackage = "unknown";
                String versionName = "Unknown";
                int versionCode = Integer.MIN_VALUE;
                if (manager == null) {
                    d1_2.k(wrapperLogger);
                    wrapperLogger.f.b(i0_2.v(packageName), "PackageManager is null, app identity information might be inaccurate. appId");
                } else {
                    try {
                        installerPackage = manager.getInstallerPackageName(packageName);
                    } catch (IllegalArgumentException e) {
                        d1_2.k(wrapperLogger);
                        wrapperLogger.f.b(i0_2.v(packageName), "Error retrieving app installer package name. appId");
                    }
                    // A null installer is recorded as manual_install, and the store's own
                    // installer package name is recorded as an empty string. Any other installer
                    // name is kept as is.
                    if (installerPackage == null) {
                        installerPackage = "manual_install";
                    } else if ("com.android.vending".equals(installerPackage)) {
                        installerPackage = "";
                    }

                    // The application label is read only for the failure log below and is not
                    // stored in settings.
                    String appName = "Unknown";
                    try {
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                        if (info != null) {
                            CharSequence label = manager.getApplicationLabel(info.applicationInfo);
                            appName = !TextUtils.isEmpty(label) ? label.toString() : "Unknown";
                            versionName = info.versionName;
                            // Uses the int versionCode field of PackageInfo. When getPackageInfo
                            // returns null, the defaults set above remain.
                            versionCode = info.versionCode;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        d1_2.k(wrapperLogger);
                        wrapperLogger.f.c("Error retrieving package info. appId, appName", i0_2.v(packageName), appName);
                    }
                }

                settings.c = packageName;
                settings.f = installerPackage;
                settings.d = versionName;
                settings.e = versionCode;
                // Values from the package lookups are copied into settings even when the manager
                // was null, in which case the defaults are stored.
                settings.g = 0L;

                // The init-parameter app id is used only when it is non-empty and wrapper1.c is
                // exactly "am".
                boolean useInitAppId = !TextUtils.isEmpty(initAppId) && "am".equals(wrapper1.c);
                // The returned code only selects the log message and log level here, and code 0
                // also enables the enabled log further down. The default branch covers 8 and any
                // other value.
                int measurementState = wrapper1.l();
                switch (measurementState) {
                    case 0:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.n.a("App measurement collection enabled");
                        break;
                    case 1:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.l.a("App measurement deactivated via the manifest");
                        break;
                    case 2:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.n.a("App measurement deactivated via the init parameters");
                        break;
                    case 3:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.l.a("App measurement disabled by setAnalyticsCollectionEnabled(false)");
                        break;
                    case 4:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.l.a("App measurement disabled via the manifest");
                        break;
                    case 5:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.n.a("App measurement disabled via the init parameters");
                        break;
                    case 6:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.k.a("App measurement deactivated via resources. This method is being deprecated. Please refer to https://firebase.google.com/support/guides/disable-analytics");
                        break;
                    case 7:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.l.a("App measurement disabled via the global data collection setting");
                        break;
                    default:
                        d1_2.k(wrapperLogger);
                        wrapperLogger.l.a("App measurement disabled due to denied storage consent");
                        break;
                }

                // Both ids start empty. The init-parameter id can fill m, and a non-empty resolved
                // app id below then replaces m with the resource value.
                settings.l = "";
                settings.m = "";
                if (useInitAppId) {
                    settings.m = initAppId;
                }

                try {
                    // For example, with an init id of "x" and an empty resolved id, m stays "x".
                    // With a resolved id present, m becomes the admob_app_id string resource, or
                    // null if none is found.
                    String googleAppId = l1_2.i(context, customAppId);
                    settings.l = !TextUtils.isEmpty(googleAppId) ? googleAppId : "";
                    if (!TextUtils.isEmpty(googleAppId)) {
                        Resources resources = context.getResources();
                        // Looks up the admob_app_id string in the custom package when one is
                        // given, otherwise in the package named by l1_2.b. An identifier of 0
                        // means the resource is absent.
                        int identifier = resources.getIdentifier("admob_app_id", "string",
                                TextUtils.isEmpty(customAppId) ? l1_2.b(context) : customAppId);
                        String adMobAppId;
                        if (identifier != 0) {
                            try {
                                adMobAppId = resources.getString(identifier);
                            } catch (Resources.NotFoundException notFound) {
                                adMobAppId = null;
                            }
                        } else {
                            adMobAppId = null;
                        }
                        settings.m = adMobAppId;
                    }
                    if (measurementState == 0) {
                        d1_2.k(wrapperLogger);
                        wrapperLogger.n.c("App measurement enabled for app package, google app id", settings.c,
                                TextUtils.isEmpty(settings.l) ? settings.m : settings.l);
                    }
                } catch (IllegalStateException e) {
                    // A failed id lookup leaves l as an empty string and m as set above, and
                    // start-up continues.
                    d1_2.k(wrapperLogger);
                    wrapperLogger.f.c("Fetching Google App Id failed with exception. appId", i0_2.v(packageName), e);
                }

                // Cleared first, so settings.i stays null unless a valid safelist is found.
                settings.i = null;
                d3.f metadataConfig = wrapper1.g;
                d1_2 metadataHost = (d1_2) metadataConfig.a;
                f2.u_2.e("analytics.safelisted_events");
                BaseBundle metadata = metadataConfig.v();
                Integer safelistResource;
                if (metadata == null) {
                    i0_2 metadataLogger = metadataHost.i;
                    d1_2.k(metadataLogger);
                    metadataLogger.f.a("Failed to load metadata: Metadata bundle is null");
                    safelistResource = null;
                } else if (metadata.containsKey("analytics.safelisted_events")) {
                    safelistResource = metadata.getInt("analytics.safelisted_events");
                } else {
                    safelistResource = null;
                }
                List safelistedEvents;
                if (safelistResource != null) {
                    try {
                        String[] stringArray = metadataHost.a.getResources().getStringArray(safelistResource);
                        if (stringArray != null) {
                            safelistedEvents = Arrays.asList(stringArray);
                        } else {
                            safelistedEvents = null;
                        }
                    } catch (Resources.NotFoundException e) {
                        i0_2 metadataLogger = metadataHost.i;
                        d1_2.k(metadataLogger);
                        metadataLogger.f.b(e, "Failed to load string array from metadata: resource not found");
                        safelistedEvents = null;
                    }
                } else {
                    safelistedEvents = null;
                }

                boolean safelistAccepted = true;
                if (safelistedEvents != null) {
                    // An empty array is rejected with a warning. A single name failing the
                    // eventUtil.S check rejects the whole list, and the loop stops at the first
                    // such name.
                    if (safelistedEvents.isEmpty()) {
                        d1_2.k(wrapperLogger);
                        wrapperLogger.k.a("Safelisted event list is empty. Ignoring");
                        safelistAccepted = false;
                    } else {
                        Iterator iterator = safelistedEvents.iterator();
                        while (iterator.hasNext()) {
                            String eventName = (String) iterator.next();
                            i3_2 eventUtil = wrapper1.l;
                            d1_2.i(eventUtil);
                            if (!eventUtil.S("safelisted event", eventName)) {
                                safelistAccepted = false;
                                break;
                            }
                        }
                    }
                }
                if (safelistAccepted) {
                    settings.i = safelistedEvents;
                }

                if (manager != null) {
                    // Stored as 1 or 0 from q2.a_2.F, and forced to 0 when no package manager was
                    // available.
                    settings.k = q2.a_2.F(context) ? 1 : 0;
                } else {
                    settings.k = 0;
                }

                wrapper1.b();
                settings.b = true;
                d1_2.k(logger);
                g0_2 diagnostics = logger.l;
                fragmentManager.t();
                // The logged version number is the constant 73000.
                diagnostics.b(73000L, "App measurement initialized, version");

                d1_2.k(logger);
                diagnostics.a("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");

                String modeValue = data.s();
                // The debug hints are logged only when appContext.b is empty. Faster debug mode
                // counts as on when the system property's value equals the string from data.s().
                if (TextUtils.isEmpty(appContext.b)) {
                    boolean property = false;
                    if (!TextUtils.isEmpty(modeValue)) {
                        property = wrapper.g.p("debug.firebase.analytics.app").equals(modeValue);
                    }

                    if (property) {
                        d1_2.k(logger);
                        diagnostics.a("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
                    } else {
                        d1_2.k(logger);
                        diagnostics.a("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                                .concat(String.valueOf(modeValue)));
                    }
                }

                d1_2.k(logger);
                logger.m.a("Debug-level message logging enabled");
                // Warns when the expected component count E differs from the counter incremented
                // during initialization. Start-up still proceeds.
                if (appContext.E != initializedCount.get()) {
                    d1_2.k(logger);
                    logger.f.c("Not all components initialized", appContext.E, initializedCount.get());
                }
                appContext.x = true;

                zzcl initParams = binder.g;
                Context applicationContext = appContext.a;
                long startTime = appContext.G;
                a2_2 controller = appContext.p;
                d1_2.k(scheduler);
                scheduler.o();
                d1_2.i(storage);
                d3.r0_2 rolloutsStore = storage.s;
                d3.r0_2 instanceIdStore = storage.f;
                o0_2 firstOpenTime = storage.e;
                d3.h_2 consent = storage.t();
                storage.o();
                // A stored consent_source of 100 is used when none was saved. The comparisons
                // below treat smaller values as set by more authoritative sources.
                int consentSource = storage.s().getInt("consent_source", 100);

                // Default consent flags from the manifest metadata. Either may be null when its
                // key is absent.
                Boolean adStorageDefault = fragmentManager.w("google_analytics_default_allow_ad_storage");
                Boolean analyticsStorageDefault = fragmentManager.w("google_analytics_default_allow_analytics_storage");
                int initializationStatus;
                d3.h_2 consent2;

                // Manifest defaults are applied only when at least one flag exists and
                // storage.w(-10) allows it. In that case consent2 is built from the flags with
                // status -10.
                if (adStorageDefault == null && analyticsStorageDefault == null || !storage.w(-10)) {
                    boolean noAppId = TextUtils.isEmpty(appContext.o().t());
                    initializationStatus = 30;
                    // With an app id present and a stored source in the listed set, controller.B
                    // is applied directly with h_2.b and status -10, and nothing more is applied
                    // afterwards.
                    if (!noAppId
                            && (consentSource == 0
                                 || consentSource == 30
                                 || consentSource == 10
                                 || consentSource == 30
                                 || consentSource == 30
                                 || consentSource == 40)) {
                        d1_2.j(controller);
                        controller.B(d3.h_2.b, -10, startTime);
                        consent2 = null;
                        initializationStatus = 100;
                    } else if (TextUtils.isEmpty(appContext.o().t()) && initParams != null) {
                        Bundle consentParams = initParams.s;
                        if (consentParams != null && storage.w(30)) {
                            consent2 = d3.h_2.a(consentParams);
                            if (consent2.equals(d3.h_2.b)) {
                                consent2 = null;
                                initializationStatus = 100;
                            }
                        } else {
                            consent2 = null;
                            initializationStatus = 100;
                        }
                    } else {
                        consent2 = null;
                        initializationStatus = 100;
                    }
                } else {
                    consent2 = new d3.h_2(adStorageDefault, analyticsStorageDefault);
                    initializationStatus = -10;
                }

                // Applies the consent chosen above with its status, and it also replaces the
                // stored consent that is passed to controller.C below.
                if (consent2 != null) {
                    d1_2.j(controller);
                    controller.B(consent2, initializationStatus, startTime);
                    consent = consent2;
                }

                d1_2.j(controller);
                controller.C(consent);
                // The first-open time is written only while it is still 0, so later starts keep
                // the original value.
                if (firstOpenTime.a() == 0L) {
                    d1_2.k(logger);
                    logger.n.b(startTime, "Persisting first open");
                    firstOpenTime.b(startTime);
                }

                d1_2.j(controller);
                u0_2 instanceId = controller.n;
                // When both checks on controller.n pass, the value in instanceStorage.t is
                // cleared.
                if (instanceId.c() && instanceId.d()) {
                    s0_2 instanceStorage = instanceId.b.h;
                    d1_2.i(instanceStorage);
                    instanceStorage.t.i(null);
                }

                // When appContext.h() is false, nothing is uploaded. If appContext.g() is true,
                // the missing permissions and registrations are logged to explain why.
                if (!appContext.h()) {
                    if (appContext.g()) {
                        d1_2.i(receiver);
                        if (!receiver.U("android.permission.INTERNET")) {
                            d1_2.k(logger);
                            logger.f.a("App is missing INTERNET permission");
                        }
                        if (!receiver.U("android.permission.ACCESS_NETWORK_STATE")) {
                            d1_2.k(logger);
                            logger.f.a("App is missing ACCESS_NETWORK_STATE permission");
                        }

                        // The receiver and job-service checks run only when both q2.b_2.a(...).d()
                        // and fragmentManager.C() are false.
                        if (!q2.b_2.a(applicationContext).d() && !fragmentManager.C()) {
                            if (!i3_2.Z(applicationContext)) {
                                d1_2.k(logger);
                                logger.f.a("AppMeasurementReceiver not registered/enabled");
                            }

                            boolean enabled;
                            try {
                                PackageManager pm = applicationContext.getPackageManager();
                                if (pm != null) {
                                    ServiceInfo serviceInfo = pm.getServiceInfo(
                                            new ComponentName(applicationContext,
                                                    "com.google.android.gms.measurement.AppMeasurementJobService"),
                                            0);
                                    // The service counts as enabled only if its ServiceInfo exists
                                    // and its enabled flag is set. A lookup failure counts as
                                    // disabled.
                                    enabled = serviceInfo != null && serviceInfo.enabled;
                                } else {
                                    enabled = false;
                                }
                            } catch (PackageManager.NameNotFoundException ignored) {
                                enabled = false;
                            }
                            if (!enabled) {
                                d1_2.k(logger);
                                logger.f.a("AppMeasurementService not registered/enabled");
                            }
                        }

                        d1_2.k(logger);
                        logger.f.a("Uploading is not possible. App measurement disabled");
                    }
                } else {
                    // Stays true if either the measurement app id or the ad id is non-empty. Only
                    // the ad id is read when the measurement app id is empty.
                    boolean hasAppIds = true;
                    if (TextUtils.isEmpty(appContext.o().t())) {
                        b0_2 appIds = appContext.o();
                        appIds.p();
                        hasAppIds = !TextUtils.isEmpty(appIds.m);
                    }
                    if (hasAppIds) {
                        d1_2.i(receiver);
                        String currentGmpAppId = appContext.o().t();
                        storage.o();
                        String previousGmpAppId = storage.s().getString("gmp_app_id", null);
                        b0_2 currentIds = appContext.o();
                        currentIds.p();
                        String currentAdMobAppId = currentIds.m;
                        storage.o();
                        String previousAdMobAppId = storage.s().getString("admob_app_id", null);
                        // When i3_2.a0 reports a change between the current and stored ids, all
                        // preferences are cleared except measurement_enabled. Its value is read
                        // first and written back after the clear, if it existed.
                        if (i3_2.a0(currentGmpAppId, previousGmpAppId, currentAdMobAppId, previousAdMobAppId)) {
                            d1_2.k(logger);
                            logger.l.a("Rechecking which service to use due to a GMP App Id change");
                            storage.o();
                            storage.o();
                            Boolean storedMeasurement;
                            if (storage.s().contains("measurement_enabled")) {
                                storedMeasurement = storage.s().getBoolean("measurement_enabled", true);
                            } else {
                                storedMeasurement = null;
                            }

                            SharedPreferences.Editor editor = storage.s().edit();
                            editor.clear();
                            editor.apply();

                            if (storedMeasurement != null) {
                                storage.o();
                                SharedPreferences.Editor restoredEditor = storage.s().edit();
                                restoredEditor.putBoolean("measurement_enabled", storedMeasurement);
                                restoredEditor.apply();
                            }

                            // After the preferences are cleared, the dependent stores are reset,
                            // first open is restarted at this start time and the stored instance
                            // id is dropped.
                            appContext.p().t();
                            appContext.u.E();
                            appContext.u.D();
                            firstOpenTime.b(startTime);
                            instanceIdStore.i(null);
                        }

                        // The current ids are always saved after the comparison, so the next start
                        // compares against these values.
                        String gmpAppId = appContext.o().t();
                        storage.o();
                        SharedPreferences.Editor gmpEditor = storage.s().edit();
                        gmpEditor.putString("gmp_app_id", gmpAppId);
                        gmpEditor.apply();

                        b0_2 adMobIds = appContext.o();
                        adMobIds.p();
                        String adMobAppId = adMobIds.m;
                        storage.o();
                        SharedPreferences.Editor adMobEditor = storage.s().edit();
                        adMobEditor.putString("admob_app_id", adMobAppId);
                        adMobEditor.apply();
                    }

                    // Without analytics storage consent, the stored instance id is cleared before
                    // it is copied to controller.g below.
                    if (!storage.t().f(d3.g_2.ANALYTICS_STORAGE)) {
                        instanceIdStore.i(null);
                    }

                    d1_2.j(controller);
                    String storedInstanceId = instanceIdStore.h();
                    controller.g.set(storedInstanceId);
                    ((t6_2) s6_2.n.m.a()).getClass();
                    if (fragmentManager.x(null, y_2.b0)) {
                        d1_2.i(receiver);
                        // If the remote config class cannot be loaded but rollouts are stored, the
                        // rollouts are cleared and a warning is logged.
                        try {
                            ((d1_2) receiver.a).a.getClassLoader()
                                    .loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                        } catch (ClassNotFoundException e) {
                            if (!TextUtils.isEmpty(rolloutsStore.h())) {
                                d1_2.k(logger);
                                logger.i.a("Remote config removed with active feature rollouts");
                                rolloutsStore.i(null);
                            }
                        }
                    }

                    // With neither id available, storage.m is set to true and start-up stops here,
                    // skipping collection and the service calls below.
                    if (TextUtils.isEmpty(appContext.o().t())) {
                        b0_2 settingsForAnalytics = appContext.o();
                        settingsForAnalytics.p();
                        if (TextUtils.isEmpty(settingsForAnalytics.m)) {
                            storage.m.a(true);
                            return;
                        }
                    }

                    boolean collectionEnabled = appContext.g();
                    SharedPreferences sharedPreferences = storage.c;
                    // The deferred flag is written as the inverse of collection-enabled only when
                    // the key is absent, or the preferences are not yet loaded, and
                    // fragmentManager.A() is false.
                    if ((sharedPreferences == null ? true : !sharedPreferences.contains("deferred_analytics_collection"))
                            && !fragmentManager.A()) {
                        storage.u(!collectionEnabled);
                    }
                    if (collectionEnabled) {
                        d1_2.j(controller);
                        controller.K();
                    }

                    y2_2 sessions = appContext.k;
                    d1_2.j(sessions);
                    sessions.d.z();
                    // After the sessions step, the service client receives a new empty reference,
                    // and a j_2 job is queued with app metadata and the stored default event
                    // parameters.
                    appContext.s().F(new AtomicReference<>());
                    q2_2 serviceClient = appContext.s();
                    Bundle defaultParams = storage.v.r();
                    serviceClient.o();
                    serviceClient.p();
                    zzq appMetadata = serviceClient.x(false);
                    serviceClient.A(new j_2(serviceClient, appMetadata, defaultParams, 9, false));
                }
                // Reached on both the no-upload path and the full path, so storage.m always ends
                // up true when this branch completes normally.
                storage.m.a(true);
                return;
            }
            case 7: {
                // Passes the conditional user property to one of two handlers depending on whether its value is null.
                f3_2 fragment = ((i1_2) this.argument).m;
                fragment.b();
                zzac request = (zzac) this.subject;
                // The handler is chosen by whether request.o.c() is null: o for null and r for
                // non-null. In both cases nothing happens when no app metadata is found for the
                // request's app id.
                if (request.o.c() == null) {
                    fragment.getClass();
                    String appId = request.m;
                    f2.u_2.i(appId);
                    zzq metadata = fragment.z(appId);
                    if (metadata != null) {
                        fragment.o(request, metadata);
                    }
                } else {
                    fragment.getClass();
                    String appId = request.m;
                    f2.u_2.i(appId);
                    zzq metadata = fragment.z(appId);
                    if (metadata != null) {
                        fragment.r(request, metadata);
                    }
                }
                return;
            }
            case 8: {
                a2_2 appController = (a2_2) this.subject;
                String pendingConfigId = (String) this.argument;
                b0_2 config = ((d1_2) appController.a).o();
                String remoteConfigAppId = config.p;
                // A refresh is triggered only when an id was already set and differs. For example,
                // null to "a" gives no call, "a" to "a" gives no call, and "a" to "b" calls u().
                boolean updated = remoteConfigAppId != null && !remoteConfigAppId.equals(pendingConfigId);
                config.p = pendingConfigId;
                if (updated) {
                    ((d1_2) appController.a).o().u();
                }
                return;
            }
            case 9: {
                a2_2 dataEmitter = (a2_2) this.argument;
                // Passes the Boolean from subject, which may be null, together with true to F.
                dataEmitter.F((Boolean) this.subject, true);
                return;
            }
            case 10: {
                q2_2 dfuManager = (q2_2) this.argument;
                d3.a0_2 activityManager = dfuManager.d_2;
                d1_2 dataSource = (d1_2) dfuManager.a;
                // Without a connected service, the screen update is logged as failed and dropped.
                if (activityManager == null) {
                    i0_2 payload = dataSource.i;
                    d1_2.k(payload);
                    payload.f.a("Failed to send current screen to service");
                    return;
                }
                try {
                    e2 push = (e2) this.subject;
                    // A null screen record is sent as 0L and two nulls. Otherwise its c, a and b
                    // fields are sent with this app's package name.
                    if (push == null) {
                        activityManager.d(0L, null, null, dataSource.a.getPackageName());
                    } else {
                        activityManager.d(push.c, push.a, push.b, dataSource.a.getPackageName());
                    }
                    // Called only after a successful send. A RemoteException skips it and is
                    // logged.
                    dfuManager.z();
                } catch (RemoteException e) {
                    d1_2 payload = (d1_2) dfuManager.a;
                    i0_2 payloadLogger = payload.i;
                    d1_2.k(payloadLogger);
                    payloadLogger.f.b(e, "Failed to send current screen to the service");
                }
                return;
            }
            case 11: {
                p2_2 connection = (p2_2) this.argument;
                ComponentName name = (ComponentName) this.subject;
                q2_2.C(connection.c, name);
                return;
            }
            case 12: {
                f3_2 appIdResolver = (f3_2) this.subject;
                appIdResolver.b();
                Runnable task = (Runnable) this.argument;
                appIdResolver.a().o();
                // The list is created lazily, and tasks are appended in arrival order before u()
                // is called.
                if (appIdResolver.p == null) {
                    appIdResolver.p = new ArrayList<>();
                }
                appIdResolver.p.add(task);
                appIdResolver.u();
                return;
            }
            case 13: {
                AppMeasurementDynamiteService service = (AppMeasurementDynamiteService) this.argument;
                a2_2 controller = service.m.p;
                d1_2.j(controller);
                g3_2 binder = (g3_2) this.subject;
                controller.o();
                controller.p();
                g3_2 interceptor = controller.d_2;
                // Replacing a different interceptor runs a check that requires the current one to
                // be null. Assigning the same binder again skips the check.
                if (binder != interceptor) {
                    f2.u_2.k("EventInterceptor already set.", interceptor == null);
                }
                controller.d_2 = binder;
                return;
            }
            case 14: {
                h3.p_2 task = (h3.p_2) this.subject;
                // When task.d is set, p.l() is called and the continuation is never invoked.
                if (task.d) {
                    ((h3.k_2) this.argument).p.l();
                    return;
                }
                final Object result;
                try {
                    result = ((h3.k_2) this.argument).o.c(task);
                } catch (h3.g_2 wrapped) {
                    // A wrapped failure is unwrapped when its cause is an Exception. Otherwise the
                    // wrapper itself is passed to p.j.
                    Throwable cause = wrapped.getCause();
                    if (cause instanceof Exception) {
                        ((h3.k_2) this.argument).p.j((Exception) cause);
                    } else {
                        ((h3.k_2) this.argument).p.j(wrapped);
                    }
                    return;
                } catch (Exception e) {
                    ((h3.k_2) this.argument).p.j(e);
                    return;
                }
                ((h3.k_2) this.argument).p.k(result);
                return;
            }
            case 15: {
                h3.k_2 completer = (h3.k_2) this.argument;
                h3.p_2 target = completer.p;
                h3.p_2 next;
                try {
                    next = (h3.p_2) completer.o.c((h3.p_2) this.subject);
                } catch (h3.g_2 wrapped) {
                    Throwable cause = wrapped.getCause();
                    if (cause instanceof Exception) {
                        target.j((Exception) cause);
                    } else {
                        target.j(wrapped);
                    }
                    return;
                } catch (Exception e) {
                    target.j(e);
                    return;
                }
                // A null task from the continuation fails the completer with a
                // NullPointerException instead of being chained.
                if (next == null) {
                    completer.e(new NullPointerException("Continuation returned null"));
                } else {
                    androidx.activity.n_2 queue = next.b;
                    h3.n_2 executor = h3.j_2.b;
                    // The completer is registered on the returned task three ways: directly with
                    // b(), and twice as h3.l_2 entries on its queue, each followed by next.n().
                    next.b(executor, completer);
                    queue.e(new h3.l_2((Executor) executor, (h3.e_2) completer));
                    next.n();
                    queue.e(new h3.l_2((Executor) executor, (h3.c_2) completer));
                    next.n();
                }
                return;
            }
            case 16: {
                h3.l_2 signaler = (h3.l_2) this.argument;
                h3.p_2 task = (h3.p_2) this.subject;
                // Each of these three kinds forwards the task to the stored listener while holding
                // the signaler's o lock.
                synchronized (signaler.o) {
                    ((h3.d) signaler.p).d(task);
                }
                return;
            }
            case 17: {
                h3.l_2 signaler = (h3.l_2) this.argument;
                h3.p_2 task = (h3.p_2) this.subject;
                synchronized (signaler.o) {
                    h3.e_2 exceptionSignaler = (h3.e_2) signaler.p;
                    // The task's exception is read with task.e() and passed through f2.u_2.i
                    // before being handed on.
                    Exception exception = task.e();
                    f2.u_2.i(exception);
                    exceptionSignaler.e(exception);
                }
                return;
            }
            case 18: {
                h3.l_2 signaler = (h3.l_2) this.argument;
                h3.p_2 task = (h3.p_2) this.subject;
                synchronized (signaler.o) {
                    ((h3.f) signaler.p).b(task.f());
                }
                return;
            }
            case 19: {
                h3.l_2 bridge = (h3.l_2) this.argument;
                h3.p_2 task = (h3.p_2) this.subject;
                h3.p_2 continuation;
                try {
                    continuation = ((h3.h_2) bridge.o).a(task.f());
                } catch (h3.g_2 wrapped) {
                    Throwable cause = wrapped.getCause();
                    if (cause instanceof Exception) {
                        bridge.e((Exception) cause);
                    } else {
                        bridge.e(wrapped);
                    }
                    return;
                } catch (CancellationException cancellation) {
                    bridge.a();
                    return;
                } catch (Exception e) {
                    bridge.e(e);
                    return;
                }
                if (continuation == null) {
                    bridge.e(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The same chaining as kind 15: the bridge is attached with b() and through two
                // queued h3.l_2 entries, each followed by continuation.n().
                androidx.activity.n_2 queue = continuation.b;
                h3.n_2 executor = h3.j_2.b;
                continuation.b(executor, bridge);
                queue.e(new h3.l_2((Executor) executor, (h3.e_2) bridge));
                continuation.n();
                queue.e(new h3.l_2((Executor) executor, (h3.c_2) bridge));
                continuation.n();

                return;
            }
            case 20: {
                Callable operation = (Callable) this.argument;
                h3.p_2 task = (h3.p_2) this.subject;
                try {
                    // The callable's return value goes to task.k. Exceptions go to task.j as they
                    // are, and other Throwables such as Errors are wrapped in a RuntimeException
                    // first.
                    task.k(operation.call());
                } catch (Exception e) {
                    task.j(e);
                } catch (Throwable t) {
                    task.j(new RuntimeException(t));
                }
                return;
            }
            case 21: {
                ((q.d) this.subject).m = this.argument;
                return;
            }
            case 22: {
                ((Application) this.subject).unregisterActivityLifecycleCallbacks((q.d) this.argument);
                return;
            }
            case 23: {
                try {
                    Method method = q.e_2.d;
                    Object activity = this.subject;
                    Object token = this.argument;
                    // The three-argument method d is used when it is available, and the
                    // two-argument method e otherwise.
                    if (method != null) {
                        method.invoke(activity, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        q.e_2.e.invoke(activity, token, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only a RuntimeException of exactly that class, not a subclass, whose message
                    // starts with Unable to stop is rethrown. Other RuntimeExceptions are ignored
                    // silently, and any other Throwable, including one from reflection, is logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null
                            && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                return;
            }
            case 24: {
                // Drains the sequential executor's queue; on an Error the executor is reset to idle.
                v3.i_2 worker = (v3.i_2) this.argument;
                try {
                    drainQueue();
                } catch (Error e) {
                    synchronized (worker.n) {
                        worker.o = 1;
                    }
                    throw e;
                }
                return;
            }
            case 25: {
                h2.b_2 retrievalTask = (h2.b_2) this.subject;
                Typeface cachedTypeface = (Typeface) this.argument;
                q0_2 fontCallback = (q0_2) retrievalTask.n;
                // With no callback set, the typeface is dropped.
                if (fontCallback != null) {
                    // Deliver the resolved typeface back to the caller.
                    fontCallback.b(cachedTypeface);
                }
                return;
            }
            default: {
                // Any kind without its own case lands here, with subject as a z.d consumer that
                // receives argument.
                z.d action = (z.d) this.subject;
                action.accept(this.argument);
                return;
            }
        }
    }


    @Override
    public String toString() {
        String result;
        switch (this.kind) {
            case 24: {
                // A non-null subject means a task is executing, so that task is reported instead
                // of the state.
                Runnable currentTask = (Runnable) this.subject;
                if (currentTask != null) {
                    result = "SequentialExecutorWorker{running=" + currentTask + "}";
                } else {
                    StringBuilder builder = new StringBuilder("SequentialExecutorWorker{state=");
                    int currentState = ((v3.i_2) this.argument).o;
                    // Maps state 1 to IDLE, 2 to QUEUING, 3 to QUEUED and 4 to RUNNING. Any other
                    // value prints as null.
                    String stateName = currentState != 1 ? (currentState != 2 ? (currentState != 3 ? (currentState != 4 ? "null" : "RUNNING") : "QUEUED") : "QUEUING") : "IDLE";
                    builder.append(stateName);
                    builder.append("}");
                    result = builder.toString();
                }
                return result;
            }
            default: {
                // Kinds other than 24 use the default Object description.
                return super.toString();
            }
        }
    }
}
