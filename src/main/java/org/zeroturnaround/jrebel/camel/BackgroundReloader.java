/*
 * Runs a polling loop on its own thread that asks CamelReloadUtil to reload about once a second,
 * but only while no request is in flight. A RequestSynchronizer is registered as a request
 * listener for as long as the loop runs. It counts running requests and, while a reload is in
 * progress, holds new requests in beforeRequest until setReloading(false) wakes them. The loop
 * ends when shouldStop has been called and the current sleep finishes, or when the thread is
 * interrupted.
 */
package org.zeroturnaround.jrebel.camel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;

class BackgroundReloader implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CamelPlugin.PRODUCT_PREFIX);

    private final CamelReloadUtil reloader;

    /**
     * Volatile because shouldStop is called from a different thread than the one running the loop.
     */
    private volatile boolean isStopped;

    BackgroundReloader(CamelReloadUtil reloader) {
        this.reloader = reloader;
    }

    public void run() {
        isStopped = false;
        try {
            final RequestSynchronizer requestCounter = new RequestSynchronizer();
            log.trace(Thread.currentThread().getName() + " started");
            try {
                RequestIntegrationFactory.getInstance().addRequestListener(requestCounter);
                while (!isStopped) {
                    // An interrupt during this sleep leaves the loop through InterruptedException,
                    // and the finally block still removes the listener.
                    Thread.sleep(1000);
                    reload(requestCounter);
                }
            } finally {
                RequestIntegrationFactory.getInstance().removeRequestListener(requestCounter);
                log.trace(Thread.currentThread().getName() + " stopped");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void reload(RequestSynchronizer requestCounter) throws InterruptedException {
        // The count includes requests already blocked in beforeRequest, because the counter is
        // raised before they wait.
        if (requestCounter.hasRunningRequests()) {
            return;
        }

        StopWatch sw = log.createStopWatch(BackgroundReloader.class.getSimpleName() + "#reload");
        try {
            // Set before reloading so that requests arriving during the reload block until it
            // finishes.
            requestCounter.setReloading(true);

            if (reloader.reload()) {
                log.info("background reload completed");
            }
        } catch (InterruptedException e) {
            // Rethrown so that run leaves the loop; any other failure is only logged and polling
            // continues.
            throw e;
        } catch (Exception e) {
            log.errorEcho(e);
        } finally {
            // Always cleared, which also wakes any requests waiting in beforeRequest.
            requestCounter.setReloading(false);
            sw.stop();
        }
    }

    void shouldStop() {
        isStopped = true;
    }

    /**
     * Tracks the number of running requests and makes requests wait for the background reload.
     */
    private static class RequestSynchronizer implements RequestListener {

        private long runningRequestCounter = 0;
        private boolean reloading;

        synchronized boolean hasRunningRequests() {
            return runningRequestCounter > 0;
        }

        synchronized void setReloading(boolean reloading) {
            this.reloading = reloading;
            notifyAll();
        }

        public boolean rawRequest(Object context, Object request, Object response) {
            return false;
        }

        public synchronized void beforeRequest() throws InterruptedException {
            if (!JMSTestHackListener.ignoreRequests()) {
                runningRequestCounter++;
            }
            waitForBackgroundReload();
        }

        public synchronized void requestFinally() {
            if (!JMSTestHackListener.ignoreRequests()) {
                // Clamped at zero so an unmatched requestFinally cannot make the count negative;
                // for example, 0 minus 1 stays 0.
                runningRequestCounter--;
                if (runningRequestCounter < 0) {
                    runningRequestCounter = 0;
                }
            }
        }

        public int priority() {
            return Integer.MAX_VALUE - 1;
        }

        /**
         * Waits in slices of up to a second and releases the monitor meanwhile, so setReloading
         * can run. Any wake-up more than 300 ms after entry logs the wait; for example, a timeout
         * after 1000 ms logs about 1000ms.
         */
        private synchronized void waitForBackgroundReload() throws InterruptedException {
            long start = System.currentTimeMillis();
            while (reloading) {
                wait(1000);
                long waitTime = System.currentTimeMillis() - start;
                if (waitTime > 300) {
                    log.info("waiting on camel background reload for {}ms {}", waitTime, Thread.currentThread());
                }
            }
        }
    }
}
