/*
 * Base for what a Scene holds; dispose releases the name cell and drops userData.
 */
package unnamed;

/** Something a scene holds by name: a sprite of a panel or a group of a 3D scene. */
public abstract class SceneNode {

    public Cell name = Cell.obtain();
    public int tag;
    public int type;
    public Object userData;
    public boolean visible = true;
    /** 0 none; otherwise the group turns to face the camera */
    public int billboard;
    public int cullingPolicy = 1;

    public void dispose() {
        if (name != null) {
            name.release();
        }
        userData = null;
    }
}
