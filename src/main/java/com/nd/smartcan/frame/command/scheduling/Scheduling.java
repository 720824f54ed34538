/*
 * INSTANT runs async commands on a shared fixed pool of three threads; REQUEST returns no
 * executor, leaving the choice to the command.
 */
package com.nd.smartcan.frame.command.scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum Scheduling implements SchedulerChoice {
	/**
	 * 用于任务调度, 立刻执行
	 */
	INSTANT {
		@Override
		public Executor getExecutor() {
			return POOL;
		}

	},
	/**
	 * 不指定执行器，由命令自身提供
	 */
	REQUEST {

		@Override
		public Executor getExecutor() {
			return null;
		}

	};

	/**
	 * Created once when the enum initialises; every INSTANT command shares its three threads.
	 */
	public static final Executor POOL = Executors.newFixedThreadPool(3);
}
