/*
 * Daemon thread that tries to reload a JrCamelContext at intervals while no requests are running.
 * CamelRequestListener wraps each request in beforeRequest and requestFinally, which change a
 * shared atomic counter. The loop sleeps for the configured check interval and tries a reload only
 * when the counter is zero. shouldStop ends the loop by setting the flag and interrupting the
 * sleep.
 */
package org.zeroturnaround.jrebel.camel;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.CamelContext;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.camel.cbp.JrCamelContext;

public class JrCamelContextMonitorThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger("Camel");

	/**
	 * Read once when the class loads and passed to Thread.sleep as milliseconds.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	private final CamelContext context;

	/** Counts number of running requests. */
	private final AtomicInteger runningRequestCounter = new AtomicInteger(0);

	/**
	 * Volatile so the loop sees a stop set from another thread.
	 */
	private volatile boolean isStopped;

	public JrCamelContextMonitorThread(CamelContext context) {
		super("CamelContext change monitor for " + context.getName());
		this.context = context;
		setDaemon(true);
	}

	@Override
	public void run() {
		if (!(context instanceof JrCamelContext)) {
			logger.warn("unsupported context " + context.getName() + " of type " + context.getClass().getName());
			return;
		}

		logger.trace(getName() + " started");
		try {
			while (!isStopped) {
				Thread.sleep(CHECK_INTERVAL);
				// Zero means no request is between beforeRequest and requestFinally; a running
				// request reloads the context itself in CamelRequestListener.
				if (runningRequestCounter.get() == 0) {
					((JrCamelContext) context).jrTryToReload();
				}
			}
		} catch (InterruptedException e) {
			// break
		} finally {
			logger.trace(getName() + " stopped");
		}
	}

	public synchronized void shouldStop() {
		isStopped = true;
		interrupt();
	}

	public void beforeRequest() {
		runningRequestCounter.incrementAndGet();
	}

	public void requestFinally() {
		// For example, a decrement from 0 gives -1, which is set back to 0.
		if (runningRequestCounter.decrementAndGet() < 0) {
			// could happen if plugin was disabled (via Test Mode)
			runningRequestCounter.set(0);
		}
	}

}
