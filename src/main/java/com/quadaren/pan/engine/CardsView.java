/*
 * Surface view that hosts the card table and owns the CardsGameLoop thread, starting it when the
 * drawing surface is created and stopping it when the surface is destroyed. GameEngine.initialize
 * runs in surfaceCreated with the view's current size. Single-finger touches are written into the
 * engine's touch input intent, and the first dispatchDraw after the engine exists starts a
 * single-player game and unpauses it.
 */
package com.quadaren.pan.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quadaren.pan.engine.input.InputIntent;
import com.quadaren.pan.misc.Tools;

public class CardsView extends SurfaceView {

	private CardsGameLoop _gameLoopThread;

	public CardsView(Context context) {
		super(context);
		initialize(context);
	}

	public CardsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CardsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public void initialize(final Context context) {

		// The layout editor gets no thread and no surface callbacks.
		if(!isInEditMode()) {

			SurfaceHolder holder = getHolder();
			holder.setFormat(PixelFormat.RGB_565);
			
			// create the game loop thread
			_gameLoopThread = new CardsGameLoop(this);

			// register the surface callbacks
			final CardsView view = this;
			holder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					boolean retry = true;
					// Stops the loop and waits for it to finish, retrying the join after
					// interruptions, so surfaceDestroyed returns only once the loop thread has
					// ended.
					_gameLoopThread.setRunning(false);
					while (retry) {
						try {
							_gameLoopThread.join();
							retry = false;
						} catch (InterruptedException e) {
						}
					}
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Tools.Log("CardsView - surfaceCreated()");
					GameEngine.initialize(context, getWidth(), getHeight());
					// A finished thread cannot be started again, so a fresh loop is created when
					// the old one is not alive.
					if (!_gameLoopThread.isAlive()) _gameLoopThread = new CardsGameLoop(view);
					_gameLoopThread.setRunning(true);
					_gameLoopThread.start();
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		float x = event.getX();
		float y = event.getY();
		// Multi-touch events and actions not listed below go to the default handling.
		if (event.getPointerCount()==1) {
			// touch actions passed on: 1 = down, 2 = move, 3 = up
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchHandle(1, x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchHandle(3, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				touchHandle(2, x, y);
				break;
			default:
				ret = super.onTouchEvent(event);
				break;
			}
		}
		else {
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	private void touchHandle(int action, float x, float y) {
		InputIntent intent = GameEngine.getInstance().getInputIntentTouch();
		synchronized (intent) {
			// Down and move mean the finger is on the screen, while up and cancel clear the flag.
			// The three fields are set under the intent's lock so they change together.
			intent.touchedDown = action==1 || action==2;
			intent.x = x;
			intent.y = y;
		}
		GameEngine.getInstance().triggerSomethingHappened();
	}

    @Override
    public void dispatchDraw(Canvas canvas) {

        if (!isInEditMode()) {
            super.dispatchDraw(canvas);
            GameEngine engine = GameEngine.getInstance();
            // The handled flag makes this run once, so later redraws do not start the game again.
            if (engine!=null && !engine.isDispatchDrawHandled()) {
                engine.setDispatchDrawHandled();
                engine.startGameSinglePlayer();
	            engine.unpauseGame();
            }
        }
    }

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
	}
	
}
