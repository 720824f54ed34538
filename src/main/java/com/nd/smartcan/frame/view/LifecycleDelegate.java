/*
 * Thin adapter that forwards an owner's start and stop to LifecycleNotifier and posts commands to
 * CommandHandler. Both the activity and fragment bases create one with themselves as owner.
 */
package com.nd.smartcan.frame.view;

import com.nd.android.event.core.LifecycleNotifier;
import com.nd.smartcan.frame.command.Callback;
import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandHandler;
import com.nd.smartcan.frame.command.ListenerCommand;

import java.util.Map;

/**
 * 在activity、fragment上配置 notifyStart 与 notifyStop
 *
 */
public final class LifecycleDelegate {

    /**
     * The object passed to every notify call; it is set only in the constructor.
     */
    private Object owner;

    public LifecycleDelegate(Object owner) {
        this.owner = owner;
    }

    public void notifyStart() {
        LifecycleNotifier.notifyStart(owner);
    }

    public void notifyStop() {
        LifecycleNotifier.notifyStop(owner);
    }

    /**
     * 发布Command
     */
    public <T> void postCommand(Command<T> command, Callback<T> callback) {
        // Commands with a callback go to CommandHandler.execute. ListenerCommands in the overload
        // below go to dispatch together with their listener, parameters and once flag.
        CommandHandler.execute(command, callback);
    }

    /**
     * 发布ListenerCommand
     */
    public <T> void postCommand(ListenerCommand<T> command, T listener, Map<String, Object> param, boolean isOnce) {
        CommandHandler.dispatch(command, listener, param, isOnce);
    }
}
