/*
 * Stand-in for the game's OpenGL ES device: only the EGL it calls, from the JSR-239 stand-in.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public final class GLDevice {

    public static EGL10 egl = (EGL10) EGLContext.getEGL();
}
