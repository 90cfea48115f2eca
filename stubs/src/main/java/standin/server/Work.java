// Stand-in server's tick work: busy CPU time on the calling thread, as a game object's tick would spend it (on a
// loaded machine it takes longer in wall time, in proportion, as real work does).
package standin.server;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public final class Work {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private Work() {
    }

    public static void burn(int micros) {
        if (micros <= 0) {
            return;
        }
        long end = THREADS.getCurrentThreadCpuTime() + micros * 1000L;
        while (THREADS.getCurrentThreadCpuTime() < end) {
            Thread.onSpinWait();
        }
    }
}
