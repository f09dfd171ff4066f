/*
 * Plain holder for the near and far fog distances and the fog color.
 */
package unnamed;

/** Linear fog from near to far distance. */
public class Fog {

    public int near, far, color;

    public Fog(int near, int far, int color) {
        this.near = near;
        this.far = far;
        this.color = color;
    }
}
