/*
 * Stand-in for the JSR-239 (OpenGL ES) EGL interface, which no served package provides: only the
 * two waits the game calls.
 */
package javax.microedition.khronos.egl;

/**
 * Only these two waits are declared; the JSR-239 EGL10 also has display, surface and context calls
 * and constants.
 */
public interface EGL10 {

    boolean eglWaitNative(int engine, Object bindTarget);

    boolean eglWaitGL();
}
