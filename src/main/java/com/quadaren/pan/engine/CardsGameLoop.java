/*
 * Runs the game's update and draw cycle on its own thread until setRunning(false) is called. Each
 * pass advances game play. Only when the engine reports activity does it lock the view's surface
 * canvas, update and render under the holder's lock, post the frame and sleep out the rest of a 20
 * ms frame; idle passes sleep 100 ms.
 */
package com.quadaren.pan.engine;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quadaren.pan.IMainActivityScreen;
import com.quadaren.pan.misc.Tools;

public class CardsGameLoop extends Thread {

	// frame period in ms
	private long FRAME_PERIOD = 1000;

	private SurfaceView _cardsView = null;
	/**
	 * The field is volatile so that a stop requested from the UI thread is seen by the loop.
	 */
	private volatile boolean _running = false;

	public CardsGameLoop(CardsView cardsView){
		_cardsView = cardsView;
		// A 20 ms frame period is about 50 frames per second.
		FRAME_PERIOD = 20;
	}

	public void setRunning(boolean run) {_running = run;}

	@Override
	public void run() {

		// Before looping, the view's context, which must implement IMainActivityScreen, is told
		// the game is ready.
		Tools.Log("PAN CARD GAME rolling...");

		((IMainActivityScreen)_cardsView.getContext()).gameReadyCallback();
		
		SurfaceHolder surfaceHolder = _cardsView.getHolder();

		long beginTime, timeDiff, sleepTime;

		// as application is awake repeat
		while (_running) {

			sleepTime = 100;

			GameEngine gameEngine = GameEngine.getInstance();
			if (gameEngine!=null) {

				// update/render only if something is happening
				gameEngine.updateGamePlay();
				if (gameEngine.isSomethingHappening()) {
					beginTime = System.nanoTime()/1000000;
					Canvas canvas = surfaceHolder.lockCanvas();
					synchronized (surfaceHolder) {
						gameEngine.update();
						gameEngine.render(canvas);
					}
					if (canvas!=null) surfaceHolder.unlockCanvasAndPost(canvas);
					timeDiff = ((System.nanoTime()/1000000) - beginTime);
					// For example, a frame taking 8 ms leaves 12 ms of sleep, while one taking 25
					// ms gives a negative value and the next pass starts at once.
					sleepTime = FRAME_PERIOD - timeDiff;
				}
			}

			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) {
					// An interrupted sleep is only logged; the loop stops only through the running
					// flag.
					Tools.Log("CardsGameLoop-run sleep EXCEPTION: "+e.toString());
				}
			}
		}
	}
}
