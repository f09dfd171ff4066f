/*
 * The desktop calls it for pointer presses and releases, just before the window's handleAction.
 */
package com.dorrenix.minifc.miniawt;

/**
 * Receives the actions of a window's sprites: 1 when a sprite is selected (key or press), 0 when
 * it is released.
 */
public interface ActionHandler
{
	public void onAction(int action);
}
