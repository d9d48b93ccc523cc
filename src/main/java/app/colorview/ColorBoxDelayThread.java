/*
 * Waits about 100 ms on its own thread, then turns panning back on in the given touch handler,
 * even if the sleep is interrupted.
 */
package app.colorview;

public class ColorBoxDelayThread extends Thread {
    private final ColorBoxTouchHandler handler;

    public ColorBoxDelayThread(ColorBoxTouchHandler touchHandler2) {
        this.handler = touchHandler2;
    }

    @Override
    public void run() {

        try {
            super.run();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        handler.setPanningFlag(true);

    }
}
