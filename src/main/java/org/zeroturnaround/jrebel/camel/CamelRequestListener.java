/*
 * Reloads a Camel context before each HTTP request and tells the background monitor which requests
 * are in flight. In test mode, rawRequest turns the listener off for the current thread when the
 * query string holds the disable marker. beforeRequest then only waits for a background reload to
 * finish. Otherwise beforeRequest raises the monitor's request count and tries a reload, waiting
 * and retrying once if a reload is already running. requestFinally lowers the count only for
 * enabled requests.
 */
package org.zeroturnaround.jrebel.camel;

import org.apache.camel.CamelContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.camel.cbp.JrCamelContext;

public class CamelRequestListener implements RequestListener {

	private static final String CAMEL_TEST_MODE_DISABLE_REQUEST_LISTENER = "camelTestModeDisableRequestListener";

	private Logger log = LoggerFactory.getLogger("Camel");

	private final CamelContext context;

	private final JrCamelContextMonitorThread monitorThread;

	// Per request thread, so that one request's test-mode switch leaves requests on other threads alone.
	private final ThreadLocal<Boolean> isEnabled = ThreadLocal.withInitial(() -> true);

	public CamelRequestListener(CamelContext context, JrCamelContextMonitorThread monitorThread) {
		this.context = context;
		this.monitorThread = monitorThread;
	}

	@Override
	public boolean rawRequest(Object context, Object request, Object response) {
		if (CamelPlugin.TEST_MODE) {
			if (request instanceof RebelHttpServletRequest) {
				RebelHttpServletRequest rebelRequest = (RebelHttpServletRequest) request;
				String query = rebelRequest.getQueryString();
				if (query != null && query.contains(CAMEL_TEST_MODE_DISABLE_REQUEST_LISTENER)) {
					isEnabled.set(false);
				}
			}
		}
		return false;
	}

	@Override
	public void beforeRequest() {
		if (!isEnabled.get()) {
			if (context instanceof JrCamelContext) {
				JrCamelContext jrCamelContext = (JrCamelContext) context;
				waitUntilBackgroundReloadFinishes(jrCamelContext);
			}
			return;
		}

		monitorThread.beforeRequest();
		if (context instanceof JrCamelContext) {
			JrCamelContext jrCamelContext = (JrCamelContext) context;
			if (!jrCamelContext.jrTryToReload()) {
				// cannot reload; wait until background reload finishes and try again to reload
				waitUntilBackgroundReloadFinishes(jrCamelContext);
				if (!jrCamelContext.jrTryToReload()) {
					log.warn("Second attempt to reload failed for {} '{}'",
					         MiscUtil.identityToString(this), context.getName());
				}
			}
		}
	}

	/**
	 * Polls every 500 ms until no reload is in progress. An interrupt sets the thread's interrupt
	 * flag again and polling goes on, so the wait ends only when reloading stops.
	 */
	private void waitUntilBackgroundReloadFinishes(JrCamelContext jrCamelContext) {
		while (jrCamelContext.jrIsReloading()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void requestFinally() {
		// Only enabled requests raised the counter in beforeRequest, so only they lower it here,
		// which keeps the counter matched.
		if (isEnabled.get()) {
			monitorThread.requestFinally();
		}
		// Reset on every request so a disable set by one request does not carry over to the next
		// request on the same thread.
		isEnabled.set(true);
	}

	@Override
	public int priority() {
		return 0;
	}

}
