/*
 * Runs commands and reports their outcome through a Callback. Sync commands execute on the
 * caller's thread. Async ones are wrapped in a CommandTask whose onResult and onFailure forward to
 * the callback; the task gets an executor from the scheduling choice or, failing that, from the
 * command, and is then started. dispatch instead fills a ListenerCommand's flag, listener and
 * params and runs it directly.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.frame.command.scheduling.SchedulerChoice;
import com.nd.smartcan.frame.command.scheduling.Scheduling;
import com.nd.smartcan.frame.init.CommandTask;
import com.nd.smartcan.log.Log2;

import java.util.Map;
import java.util.concurrent.Executor;

public final class CommandHandler {


    /**
     * Any exception from the command is logged at debug level and never reaches the caller; a null
     * listener is still set, and run logs it.
     */
    public static <L> void dispatch(ListenerCommand<L> command, L listener,
                                    Map<String, Object> params, boolean flag) {
        try {
            command.setFlag(flag);
            command.setListener(listener);
            command.setParams(params);
            command.run();
        } catch (Exception e) {
            Log2.debug("CommandHandler", "postCommand:" + e.getMessage());
        }
    }

    public static <T> void execute(final Command<T> command,
                                   final Callback<T> callback) {
        execute(command, callback, null);
    }

    public static <T> void execute(final Command<T> command,
                                   final Callback<T> callback, SchedulerChoice chooseScheduling) {
        // A null choice becomes REQUEST, whose executor is null, so the command's own executor is
        // used.
        if (chooseScheduling == null) {
            chooseScheduling = Scheduling.REQUEST;
        }

        // Sync commands run on the caller's thread, and the callback gets the result or the error
        // there.
        if (!command.isAsync()) {
            try {
                // If onSuccess itself throws, the catch below also passes that exception to
                // onError.
                callback.onSuccess(command.execute());
            } catch (Exception e) {
                Log2.debug("CommandHandler", "postCommand:" + e.getMessage());
                callback.onError(e);
            }

            return;
        }

        CommandTask<T> task = new CommandTask<T>() {
            @Override
            public T call() throws Exception {
                return command.execute();
            }

            @Override
            protected void onResult(T t) throws Exception {
                // The superclass handling runs first, then the callback receives the result.
                super.onResult(t);
                callback.onSuccess(t);
            }

            @Override
            protected void onFailure(Exception exception)
                    throws RuntimeException {
                super.onFailure(exception);
                callback.onError(exception);
            }
        };

        // The scheduling choice wins: INSTANT gives the shared three-thread pool even if the
        // command supplies its own executor.
        Executor executor = chooseScheduling.getExecutor();
        // try get executor from command itself
        if (executor == null) {
            executor = command.getExecutor();
        }
        // With no executor from either source, the task keeps whatever CommandTask uses by
        // default.
        if (executor != null) {
            task.setExecutor(executor);
        }
        // The task is attached only after it has been submitted, so a ListenerAware command gets a
        // task already in progress.
        task.execute();
        // attach task
        if (command instanceof ListenerAware) {
            ((ListenerAware) command).attach(task);
        }
    }

}
