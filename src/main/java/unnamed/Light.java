/*
 * Holds a light's direction vector, by reference, together with its diffuse and specular values.
 */
package unnamed;

/** A directional light. */
public class Light {

    public Vector3 direction;
    public int diffuse, specular;

    public Light(Vector3 direction, int diffuse, int specular) {
        this.direction = direction;
        this.diffuse = diffuse;
        this.specular = specular;
    }
}
