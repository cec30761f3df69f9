/*
 * Thread factory for the service's executors: kind 0 names threads for health checks, and any
 * other kind names them for general work.
 */
package tunnel;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                Thread thread = new Thread(runnable, "XrayTunnelHealth");
                // Daemon threads do not keep the JVM alive when only they remain.
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(runnable, "XrayServiceWorker");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
