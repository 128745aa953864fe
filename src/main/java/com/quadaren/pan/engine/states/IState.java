/*
 * Base for the game states: a phase counter that subclasses reset on entry and advance in update,
 * plus optional pause hooks.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;

public abstract class IState implements Parcelable {
	
	protected int _lastPhase = 0;
	
	public abstract void onEnter(GameEngine engine);
	
	public abstract void onExit(GameEngine engine);
	
	public void onPauseEnter(GameEngine engine) {
		
	}
	
	public void onPauseExit(GameEngine engine) {
		
	}
	
	public abstract void update(GameEngine engine);
}
