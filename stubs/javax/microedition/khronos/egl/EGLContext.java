/*
 * Stand-in for the JSR-239 EGLContext: hands out an EGL whose waits have no GL work to wait for.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {

    /**
     * Both waits return true at once, whereas in JSR-239 they block until pending native or GL
     * rendering is done.
     */
    private static final EGL10 EGL = new EGL10() {
        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }

        public boolean eglWaitGL() {
            return true;
        }
    };

    public static EGL10 getEGL() {
        return EGL;
    }
}
