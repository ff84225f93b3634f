/*
 * Finishes the step on the first tick after delayMillis have passed since DemoStep set startedAt
 * when play resumed.
 */
package yo.app.demo;

public class TimedDelay extends DemoStep {

	private long delayMillis = 1000;

	public TimedDelay(DemoController demoController, long delayMillis) {
		super(demoController);
		this.controller = demoController;
		this.delayMillis = delayMillis;
	}
	
	@Override
	protected void doTick(float dt) {
		long now = System.currentTimeMillis();
		if (now - startedAt > delayMillis) {
			finish();
		}
	}

}
