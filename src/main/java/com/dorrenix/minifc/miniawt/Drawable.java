/*
 * Lets the game paint a pad button itself, given the Pad to render.
 */
package com.dorrenix.minifc.miniawt;

/** Draws one shown button of the virtual pad in place of the pad's own drawing. */
public interface Drawable
{
	public void render(Pad pad);
}
