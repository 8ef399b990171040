package com.welvidex.ebooklib.util;

/**
 * Stop flag shared between a worker and the code that cancels it. The worker calls checkStop at
 * safe points; once stop was called it throws IprThreadStopException, which unwinds the work.
 * Callers across the tree use several names for the three calls: start/reset/resetStop clear the
 * flag, stop/requestStop set it, checkStop/checkStopped check it.
 */
public class IprThreadStopDataUtil {

    /**
     * Unchecked, so it passes through the workers' methods that declare no exceptions.
     */
    public static class IprThreadStopException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public IprThreadStopException() {
            super("thread stop requested");
        }
    }

    private volatile boolean stopped = false;

    public void start() {
        this.stopped = false;
    }

    public void stop() {
        this.stopped = true;
    }

    public void checkStop() {
        if (this.stopped) {
            throw new IprThreadStopException();
        }
    }

    public void reset() {
        start();
    }

    public void resetStop() {
        start();
    }

    public void requestStop() {
        stop();
    }

    public void checkStopped() {
        checkStop();
    }
}
