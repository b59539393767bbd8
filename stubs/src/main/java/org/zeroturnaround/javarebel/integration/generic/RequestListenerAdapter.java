// Stand-in for the host's plug-in SDK: a request listener that does nothing until overridden, and
// `weak`, a listener to hand to the host that holds this one only weakly.
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerAdapter implements RequestListener {
    private final int priority;

    public final RequestListener weak = new RequestListener() {
        private final WeakReference<RequestListener> ref = new WeakReference<>(RequestListenerAdapter.this);

        public boolean rawRequest(Object context, Object request, Object response) throws Exception {
            RequestListener listener = ref.get();
            return listener != null && listener.rawRequest(context, request, response);
        }

        public void beforeRequest() throws Exception {
            RequestListener listener = ref.get();
            if (listener != null) {
                listener.beforeRequest();
            }
        }

        public void requestFinally() throws Exception {
            RequestListener listener = ref.get();
            if (listener != null) {
                listener.requestFinally();
            }
        }

        public int priority() {
            return priority;
        }
    };

    public RequestListenerAdapter(int priority) {
        this.priority = priority;
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        return false;
    }

    public void beforeRequest() throws Exception {
    }

    public void requestFinally() throws Exception {
    }

    public int priority() {
        return priority;
    }
}
