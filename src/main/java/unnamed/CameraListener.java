/*
 * Lets a camera in mode 0 hand repositioning off to outside code.
 */
package unnamed;

/** Asked by a camera with a fixed eye whether to move the eye closer to what it follows. */
public interface CameraListener {

    void resetView();

    boolean isCarFarFromCamera();
}
