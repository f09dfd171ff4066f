/*
 * Hook that Panel.draw tries before a sprite's own draw.
 */
package unnamed;

/** Draws a sprite in place of its own drawing; returns true when it did. */
interface Renderer {

    boolean drawTable(Button b, Object context, boolean focused, int x, int y, float fade, boolean pressed);
}
