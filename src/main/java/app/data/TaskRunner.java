package app.data;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.measurement.g3_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.TaskConfig;

// Utility class for running asynchronous tasks
public final class TaskRunner {
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final String name;
    public String statusText = "";
    public String errorText = "";

    public static final g3_2 config;

    public TaskRunner(String name) {
        this.name = name;
        // Four worker threads are shared by all tasks of this runner.
        this.executor = Executors.newFixedThreadPool(4);
        // Bound to the main looper so results can be posted to UI code.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    static {
        // Built once per class load and shared by every instance.
        TaskConfig builder = new TaskConfig();
        config = new g3_2(builder, 23, null);
    }
}
