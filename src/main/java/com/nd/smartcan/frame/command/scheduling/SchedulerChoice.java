/*
 * Picks the executor for an async command; null means the command's own executor is used.
 */
package com.nd.smartcan.frame.command.scheduling;

import java.util.concurrent.Executor;

public interface SchedulerChoice {

	public Executor getExecutor () ;
}
