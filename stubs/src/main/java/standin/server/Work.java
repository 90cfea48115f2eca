// Stand-in server's tick work: busy time on the calling thread, as a game object's tick would spend it.
package standin.server;

public final class Work {
    private Work() {
    }

    public static void burn(int micros) {
        if (micros <= 0) {
            return;
        }
        long end = System.nanoTime() + micros * 1000L;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }
}
