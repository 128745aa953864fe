package com.quadaren.pan.engine.input;

/* Single touch state: whether the screen is touched down and the touch position. */

public class InputIntent {

	/**
	 * Starts as not touched at 0,0 until the input source updates it.
	 */
	public boolean touchedDown = false;
	public float x = 0.0f;
	public float y = 0.0f;   
  
}
