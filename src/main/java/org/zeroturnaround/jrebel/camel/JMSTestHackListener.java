/*
 * Registers a pair of request listeners on the reloader's servlet context, but only when
 * CamelPlugin.TEST_MODE is set and a context exists. The first listener enters MONITOR_KEY through
 * MonitorUtil when the request's query string contains camelTestModeDisableRequestListener. The
 * second listener exits that key in requestFinally. The static ignoreRequests lets other code ask
 * whether the key is active. start adds the listeners and stop removes them in reverse order.
 */
package org.zeroturnaround.jrebel.camel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * In test mode, suppresses Camel request listeners for requests
 * whose query string asks for it.
 */
class JMSTestHackListener {

    private static final String MONITOR_KEY = "MONITOR_CAMEL_DISABLE_REQUEST_LISTENER";

    private final CamelReloadUtil reloader;

    /**
     * Built with Integer.MAX_VALUE, while the after listener uses Integer.MIN_VALUE, the two
     * extremes of the adapter's int argument, which places the pair at opposite ends of whatever
     * ordering that argument sets.
     */
    private final RequestListener before = new RequestListenerAdapter(Integer.MAX_VALUE) {

        @Override
        public boolean rawRequest(Object context, Object request, Object response) throws Exception {
            if (disableRequestListeners(request)) {
                LoggerFactory.getLogger("Camel").trace("Disabled camel request listener");
                MonitorUtil.enter(MONITOR_KEY);
            }
            return false;
        }

    };

    private final RequestListener after = new RequestListenerAdapter(Integer.MIN_VALUE) {
        @Override
        public void requestFinally() throws Exception {
            // Runs for every request, not only for those the before listener entered the key for.
            MonitorUtil.exit(MONITOR_KEY);
        }
    };

    JMSTestHackListener(CamelReloadUtil reloader) {
        this.reloader = reloader;
    }

    static boolean ignoreRequests() {
        return MonitorUtil.isActive(MONITOR_KEY);
    }

    void start() {

        RebelServletContext servletContext = reloader.getServletContext();

        // Without test mode or a servlet context nothing is registered; stop repeats this check,
        // so it only tries to remove what start could have added.
        if (!CamelPlugin.TEST_MODE || servletContext == null) {
            return;
        }

        RequestIntegrationFactory.getInstance().addRequestListener(servletContext, before);
        RequestIntegrationFactory.getInstance().addRequestListener(servletContext, after);
    }

    void stop() {

        RebelServletContext servletContext = reloader.getServletContext();

        if (!CamelPlugin.TEST_MODE || servletContext == null) {
            return;
        }

        RequestIntegrationFactory.getInstance().removeRequestListener(servletContext, after);
        RequestIntegrationFactory.getInstance().removeRequestListener(servletContext, before);
    }

    private boolean disableRequestListeners(Object request) {
        // Non-HTTP requests and requests with no query string are never marked; the match is a
        // substring test, so a query such as x=1&camelTestModeDisableRequestListener=true also
        // qualifies.
        if (request instanceof RebelHttpServletRequest) {
            String query = ((RebelHttpServletRequest) request).getQueryString();
            return query != null
                && query.contains("camelTestModeDisableRequestListener");
        }
        return false;
    }
}
