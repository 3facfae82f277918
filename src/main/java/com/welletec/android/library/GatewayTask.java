/*
 * Base for work queued with Gateway.queueRenderTask: issue queues this instance, and run calls the
 * subclass's Action.
 */
package com.welletec.android.library;

/**
 * A task for the thread where Gateway's tasks run. One instance may be issued many times; each
 * issue runs Action once.
 */
public abstract class GatewayTask implements Runnable
{
	public abstract void Action();

	public final void issue() {
		Gateway.queueRenderTask(this);
	}

	@Override
	public final void run() {
		Action();
	}
}
