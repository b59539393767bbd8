// Stand-in for the host's plug-in SDK: keeps request listeners, global and per servlet context,
// and passes a request through them as the host does for a web application.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class RequestIntegration {
    private final List<RequestListener> global = new ArrayList<>();
    private final Map<RebelServletContext, List<RequestListener>> byContext = new IdentityHashMap<>();

    public synchronized void addRequestListener(RequestListener listener) {
        global.add(listener);
    }

    public synchronized void removeRequestListener(RequestListener listener) {
        global.remove(listener);
    }

    public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
        byContext.computeIfAbsent(context, k -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeRequestListener(RebelServletContext context, RequestListener listener) {
        List<RequestListener> listeners = byContext.get(context);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Every listener's rawRequest, then every beforeRequest, the handler, and at last every
     * requestFinally; each phase goes by descending priority.
     */
    public void service(RebelServletContext context, Object request, Object response, Runnable handler) throws Exception {
        List<RequestListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(global);
            listeners.addAll(byContext.getOrDefault(context, List.of()));
        }
        listeners.sort(Comparator.comparingInt(RequestListener::priority).reversed());
        try {
            for (RequestListener listener : listeners) {
                listener.rawRequest(context, request, response);
            }
            for (RequestListener listener : listeners) {
                listener.beforeRequest();
            }
            handler.run();
        } finally {
            for (RequestListener listener : listeners) {
                listener.requestFinally();
            }
        }
    }
}
