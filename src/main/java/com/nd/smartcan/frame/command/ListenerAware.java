/*
 * Lets an async command receive the CommandTask that CommandHandler started for it.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.frame.init.CommandTask;

public interface ListenerAware {

	void attach (CommandTask<?> task) ;
}
