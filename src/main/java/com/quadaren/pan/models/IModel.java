package com.quadaren.pan.models;

import android.graphics.Canvas;

/**
 * Per-frame contract: update advances state by elapsed time, render draws it.
 */
public interface IModel
{
	/**
	 * Draws the model on the canvas.
     */
	void render(Canvas canvas);
	
	/**
	 * Updates the model by the elapsed time.
     */
	void update(float elapsedTime);
}
