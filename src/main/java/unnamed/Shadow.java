/*
 * Builds a flat textured square as a one-mesh Group3D, lying on the ground or standing upright.
 * The constructor turns w and h into half sizes by multiplying them by scale. It places four
 * corners in the XZ plane for orientation 1 and in the XY plane for any other value, then joins
 * them into two triangles with white colours. Mesh and appearance are registered under the same
 * name "chip", and the getters hand both out for later changes.
 */
package unnamed;

/**
 * A textured square made of one mesh: a shadow on the ground (orientation 1, the XZ plane) or an
 * upright board (orientation 2, the XY plane) such as smoke or a tree.
 */
public class Shadow extends Group3D {

    public float halfHeight;
    private Node mesh = new Node();
    private Appearance appearance = new Appearance();

    public Shadow(float scale, int w, int h, int orientation, Texture texture, Texture alpha) {
        this(scale, w, h, orientation, texture, alpha, false);
    }

    public Shadow(float scale, int w, int h, int orientation, Texture texture, Texture alpha, boolean mirror) {
        // w and h give half sizes: with w 4 and scale 0.5 the corners sit at x -2 and 2, a square
        // 4 wide.
        float hw = w * scale;
        halfHeight = h * scale;
        // Mirroring only swaps the u ends, so the image flips left to right while v stays the
        // same.
        short u0 = (short) (mirror ? 255 : 0), u1 = (short) (mirror ? 0 : 255);
        if (orientation == 1) {
            mesh.addVertex(-hw, 0, -halfHeight, u0, (short) 255);
            mesh.addVertex(hw, 0, -halfHeight, u1, (short) 255);
            mesh.addVertex(hw, 0, halfHeight, u1, (short) 0);
            mesh.addVertex(-hw, 0, halfHeight, u0, (short) 0);
        } else {
            mesh.addVertex(-hw, -halfHeight, 0, u0, (short) 255);
            mesh.addVertex(hw, -halfHeight, 0, u1, (short) 255);
            mesh.addVertex(hw, halfHeight, 0, u1, (short) 0);
            mesh.addVertex(-hw, halfHeight, 0, u0, (short) 0);
        }
        mesh.addTriangle(0, 1, 2);
        mesh.addTriangle(0, 2, 3);
        mesh.colors = new ShortBuffer();
        for (int i = 0; i < 8; i++) {
            mesh.colors.add(255);
        }
        mesh.measure();
        appearance.texture = texture;
        appearance.detailTexture = alpha;
        // Transparency is switched on only when a second, alpha texture is given.
        appearance.transparent = alpha != null;
        addObject("chip", mesh);
        addMaterial("chip", appearance);
        mesh.material = appearance;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public Node getMesh() {
        return mesh;
    }
}
