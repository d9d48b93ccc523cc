/*
 * Waits 100 ms on its own thread, then turns panning back on in the given TouchHandler; an
 * interrupted sleep only prints its trace, and panning is still restored.
 */
package app.colorview;

public class DelayThread extends Thread{
	private final TouchHandler touchHandler;
	
	public DelayThread(TouchHandler touchHandler){
		super();
		this.touchHandler = touchHandler;
	}
	
	@Override
	public void run() {
		super.run();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// re-enable panning after the delay
		touchHandler.setPanning(true);
	}
}
