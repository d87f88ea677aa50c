/*
 * Parses JSON-encoded commands into tasks and runs them one after another on the
 * BackgroundGeolocation thread pool, each one calling into BackgroundGeolocation, TSConfig,
 * TrackingService or TSLog. enqueue adds the parsed tasks to a static list and starts a drain only
 * if none is active. processNext takes the head of the list and gives it a ResultCallback. When
 * the task reports success or error, that callback calls processNext again, so the next task
 * starts only after the current one has reported. The list is guarded by synchronizing on itself,
 * and the draining flag marks whether a chain is running.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands are queued into #pendingCommands.
 */
public class CommandTask implements Runnable {
    public static final String TAG = Application.yeIzHFIjC("");
    private static final String KEY = Application.yeIzHFIjC("");

    /**
     * Shared FIFO of parsed tasks. enqueue and processNext read and write it only inside
     * synchronized(pendingCommands).
     */
    private static final List<CommandTask> pendingCommands = new ArrayList<>();
    /**
     * Set when enqueue starts a drain and cleared by processNext when it finds the list empty. It
     * keeps a second enqueue from starting a parallel chain while tasks are still being processed.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Held weakly so a waiting task does not keep the Context alive. getContext turns a cleared
     * reference into a CommandException.
     */
    private WeakReference<Context> contextRef;

    private final String command;
    /**
     * Second element of the command array, or null when the array has only a name. Each command
     * checks its runtime type through checkArgument, or allows it to be absent.
     */
    private Object argument = null;

    /**
     * Set by runWith before the task is executed. Every command path reports to it, and that
     * report is what moves the queue on.
     */
    private ResultCallback callback;

    /**
     * Accepts [name] or [name, argument]. For example, ["x", {"a":1}] gives command "x" and a
     * JSONObject argument. An empty array raises a JSONException, which becomes a CommandException
     * that addCommand logs and drops.
     */
    private CommandTask(JSONArray command) throws CommandException {
        try {
            this.command = command.getString(0);
            if (command.length() > 1) {
                this.argument = command.get(1);
            }
        } catch (JSONException ex) {
            throw new CommandException(Application.yeIzHFIjC(""));
        }
    }

    /**
     * Build a TSGeofence instance from JSON.
     *
     * @param config JSONObject
     * @return Built TSGeofence
     * @throws TSGeofence.Exception
     * @throws JSONException
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        // A field is copied only when its key is present, so absent keys leave the builder's own
        // values in place. build() can still reject the result with TSGeofence.Exception, which
        // the callers report as a command error.
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setIdentifier(config.getString(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setLatitude(config.getDouble(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setLongitude(config.getDouble(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            // The radius is read as a double and narrowed to float, so 150.5 becomes 150.5f.
            builder.setRadius((float) config.getDouble(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setNotifyOnEntry((Boolean) config.get(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setNotifyOnExit((Boolean) config.get(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setNotifyOnDwell((Boolean) config.get(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setLoiteringDelay((Integer) config.get(Application.yeIzHFIjC("")));
        }
        if (config.has(Application.yeIzHFIjC(""))) {
            builder.setExtras(config.getJSONObject(Application.yeIzHFIjC("")));
        }

        return builder.build();
    }

    /**
     * Run the next command in the queue.
     *
     * @param context
     */
    static void startQueue(Context context) {
        // Re-enters processNext. The per-task ResultCallback calls this to start the next queued
        // command.
        processNext(context);
    }

    /**
     * Stores the context and callback before submitting the task, because run() and the command
     * methods read both fields when the pool executes it.
     */
    private void runWith(Context context, ResultCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueue and run commands.
     * @param context
     * @param command the JSON-encoded command.  An Array for a single command, an Array of Arrays for multiple commands.
     */
    public static void enqueue(Context context, JSONArray command) {
        // The lock covers only the parsing into the list. The drain is started after the lock is
        // released.
        synchronized (pendingCommands) {
            try {
                // The class of the first element decides the form. [["a",1],["b"]] queues two
                // tasks in order, while ["a",1] queues one. An empty array throws a JSONException
                // here, which is only logged.
                if (command.get(0).getClass() == JSONArray.class) {
                    // Handle multiple commands, fires sequentially.
                    int len = command.length();
                    for (int i = 0; i < len; i++) {
                        addCommand(command.getJSONArray(i));
                    }
                } else {
                    // Handle single command.
                    addCommand(command);
                }
            } catch (JSONException ex) {
                TSLog.logger.error(TSLog.error(Application.yeIzHFIjC("") + ex.getMessage()));
            }
        }

        // Only the caller that flips draining from false to true starts processing. If a drain is
        // already running, its next processNext call picks up the newly added tasks.
        if (draining.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Verify a command's argument matches the provided Class
     * @param matchingClass
     * @throws CommandException
     */
    private void checkArgument(Class<?> matchingClass) throws CommandException {
        // Compares exact classes, not instanceof. For example, a numeric argument given to a
        // command that expects Boolean fails with a message naming both classes.
        if (this.argument == null) {
            throw new CommandException(
                    this.command + Application.yeIzHFIjC("") + matchingClass + Application.yeIzHFIjC("")
            );
        }
        if (this.argument.getClass() != matchingClass) {
            throw new CommandException(
                    this.command + Application.yeIzHFIjC("") + matchingClass + Application.yeIzHFIjC("") + this.argument.getClass().toString()
            );
        }
    }

    /**
     * A malformed entry is logged and skipped, so one bad command in a batch does not stop the
     * rest from being queued.
     */
    private static void addCommand(JSONArray params) {
        try {
            pendingCommands.add(new CommandTask(params));
        } catch (CommandException ex) {
            TSLog.logger.error(TSLog.error(ex.toString()), ex);
        }
    }

    private void addGeofence() throws CommandException {
        // This command supports ONLY a JSONObject argument.
        checkArgument(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception ex) {
            callback.onError(new CommandException(ex.getMessage()));
        }
    }

    /**
     * Builds every entry before adding any. The first entry that fails reports an error and
     * returns, so none of the batch is added. An empty array passes an empty list on.
     */
    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);

        JSONArray geofencesJson = (JSONArray) argument;

        List<TSGeofence> geofences = new ArrayList<>();

        for (int i = 0; i < geofencesJson.length(); i++) {
            try {
                TSGeofence geofence = buildGeofence(geofencesJson.getJSONObject(i));
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception ex) {
                callback.onError(new CommandException(ex.getMessage()));
                return;
            }
        }

        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgument(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean willChange = (Boolean) argument;
        // Calls changePace only when the requested state differs from the stored isMoving value.
        // Otherwise it reports success at once without touching the service.
        if (config.getIsMoving() != willChange) {
            bgGeo.changePace(willChange, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onError(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * If the Context has been collected, the thrown CommandException reaches run()'s catch, and
     * the queue still moves on through the error callback.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.yeIzHFIjC(""));
        }
        return context;
    }

    private void removeGeofence() throws CommandException {
        checkArgument(String.class);

        Context context = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument is replaced with an empty array, so this command also runs without
        // one. In that case an empty identifier list is passed on.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgument(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray identifiersJson = (JSONArray) argument;
            int len = identifiersJson.length();

            for (int i = 0; i < len; i++) {
                // Each element is converted with toString, so a numeric identifier such as 7 is
                // passed as "7".
                identifiers.add(identifiersJson.get(i).toString());
            }
        } catch (JSONException ex) {
            throw new CommandException(ex.getMessage());
        }

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() throws CommandException {
        checkArgument(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        // The update is synchronous, so success is reported as soon as updateWithJSONObject
        // returns.
        config.updateWithJSONObject((JSONObject) argument);

        callback.onSuccess();
    }

    private void startSchedule() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        // Success is reported right after startSchedule returns. The call takes no callback.
        bgGeo.startSchedule();
        callback.onSuccess();
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void stopSchedule() throws CommandException {
        // Like startSchedule, this reports success as soon as the call returns.
        BackgroundGeolocation.getInstance(getContext()).stopSchedule();
        callback.onSuccess();
    }

    private void uploadLog() throws CommandException {
        checkArgument(String.class);

        String url = String.valueOf(argument);

        // A freshly created SQLQuery is passed unchanged along with the argument string to
        // TSLog.uploadLog.
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Removes the head of the list under the lock and starts it. Its callback calls startQueue on
     * both success and error, so a failed command never stalls the queue. An empty list ends the
     * chain by clearing draining.
     */
    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }

            CommandTask commandTask = pendingCommands.remove(0);

            ResultCallback callback = new ResultCallback() {
                @Override
                public void onSuccess() {
                    startQueue(context);
                }

                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.yeIzHFIjC("")), error);
                    startQueue(context);
                }
            };

            commandTask.runWith(context, callback);
        }
    }

    @Override
    public void run() {
        // Logs the command name and argument before dispatching, so each queued command leaves a
        // trace even if it fails.
        TSLog.logger.info(Application.yeIzHFIjC("") + this.command + Application.yeIzHFIjC("") + argument + Application.yeIzHFIjC(""));
        try {
            // Names are matched case-insensitively, trying each in turn. A name that matches none
            // reports an error through the callback, which still advances the queue.
            if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                // Two command names share setTrackingMode and differ only in the mode value
                // passed, 1 here and 0 in the next branch.
                setTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                setTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                startSchedule();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                stopSchedule();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.yeIzHFIjC(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.yeIzHFIjC("") + command));
            }
        } catch (CommandException ex) {
            // Failures thrown synchronously by the command methods, such as a wrong argument type
            // or a lost Context, end here. They go to the same callback as asynchronous failures.
            callback.onError(ex);
        }
    }

    /**
     * Reads the enabled flag and the old mode, then stores the new mode. If tracking is enabled
     * and the mode changed, it calls TrackingService.changeTrackingMode. Otherwise it calls
     * TrackingService.start. For example, enabled with mode 0 and a request for 1 switches the
     * mode, while a request for 0 calls start.
     */
    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean enabled = config.getEnabled();

        boolean modeChanged = config.getTrackingMode() != mode;
        config.setTrackingMode(mode);

        // The command completes only when the service delivers a location or an integer error
        // code. The error code is turned into a CommandException message.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };

        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Completion hook for a task. processNext creates one per task, and both methods continue the
     * queue.
     */
    interface ResultCallback {
        void onSuccess();

        void onError(CommandException error);
    }

    /**
     * The message is kept in its own field rather than passed to Exception. toString adds a prefix
     * to it, and that string is what the error logs print.
     */
    static class CommandException extends Exception {
        private final String message;

        CommandException(String error) {
            message = error;
        }

        @Override
        public String toString() {
            return Application.yeIzHFIjC("") + message;
        }
    }
}
