/*
 * Builds a ground-height lookup. The constructor copies the triangles of the chosen meshes from
 * 16.16 ints into floats, nine per triangle. It files each triangle number into every grid cell
 * its XZ bounding box covers. trace tests only the triangles in the cell under a point, using 2D
 * barycentric coordinates, and interpolates the height. Coordinates are used as stored in the
 * geometry, with no transform applied.
 */
package unnamed;

import java.util.Vector;

/**
 * Finds the ground under a point: the triangles of the chosen meshes of a group, sorted into a
 * grid of cells over the ground plane.
 */
public class Model {

    /** The triangle of the last hit, numbered within its mesh. */
    public static final class Hit {
        public int index;
        public Node node;
    }

    /**
     * One Hit is reused by every trace; it is overwritten on a hit and left as it was on a miss.
     */
    public final Hit lastHit = new Hit();

    private Node[] nodes;
    /**
     * Per flat triangle number: its index into nodes, and its number within that mesh.
     */
    private int[] triNode, triIndex;
    /**
     * Nine floats per triangle: x, y and z of each of its three vertices.
     */
    private float[] coords;
    /**
     * A grid of cellsX by cellsZ, indexed cz * cellsX + cx. Each cell is null or a Vector of
     * Integer triangle numbers.
     */
    private Vector[] cells;
    private int cellsX, cellsZ;
    private float minX, minZ, cellW, cellD;
    /**
     * Scratch vectors for the edges, reused so trace allocates nothing.
     */
    private Vector3 e1 = new Vector3(), e2 = new Vector3();

    /**
     * Collects the triangles of the meshes whose name occurs in wanted and not in unwanted (null
     * filters nothing), within min..max when given. With register the group disposes the model.
     */
    public Model(Group3D group, boolean dynamic, int cellsX, int cellsY, int cellsZ, String wanted, String unwanted,
            Vector3 min, Vector3 max, boolean register) {
        this.cellsX = Math.max(cellsX, 1);
        this.cellsZ = Math.max(cellsZ, 1);
        Vector chosen = new Vector();
        int count = 0;
        for (int i = 0; i < group.objects.size; i++) {
            Node node = (Node) group.objects.get(i);
            String name = node.nodeName.toString();
            // Names are tested with String.indexOf, so a mesh matches when its name occurs
            // anywhere in the string: both "grass" and "oad" are chosen by wanted "road,grass".
            if ((wanted == null || wanted.indexOf(name) != -1) && (unwanted == null || unwanted.indexOf(name) == -1)) {
                chosen.addElement(node);
                // triangles.length counts indices, three per triangle.
                count += node.triangles.length / 3;
            }
        }
        nodes = new Node[chosen.size()];
        chosen.copyInto(nodes);

        triNode = new int[count];
        triIndex = new int[count];
        coords = new float[count * 9];
        int t = 0;
        for (int n = 0; n < nodes.length; n++) {
            Geometry g = nodes[n].geometry, tris = nodes[n].triangles;
            for (int i = 0; i < tris.length / 3; i++, t++) {
                triNode[t] = n;
                triIndex[t] = i;
                for (int k = 0; k < 3; k++) {
                    // The vertex index times three gives the position of that vertex's x in the
                    // coordinate block, counted from its offset.
                    int v = g.offset + tris.data[tris.offset + i * 3 + k] * 3;
                    // Dividing by 65536 turns 16.16 fixed point into float, so 98304 becomes 1.5.
                    coords[t * 9 + k * 3] = g.data[v] / 65536.0f;
                    coords[t * 9 + k * 3 + 1] = g.data[v + 1] / 65536.0f;
                    coords[t * 9 + k * 3 + 2] = g.data[v + 2] / 65536.0f;
                }
            }
        }

        float maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        minX = minZ = Float.MAX_VALUE;
        // Steps through every vertex of every triangle, reading x at i and z at i + 2.
        for (int i = 0; i < coords.length; i += 3) {
            minX = Math.min(minX, coords[i]);
            maxX = Math.max(maxX, coords[i]);
            minZ = Math.min(minZ, coords[i + 2]);
            maxZ = Math.max(maxZ, coords[i + 2]);
        }
        // Given bounds replace the measured ones only when both min and max are set. Triangles
        // outside them are clamped into the edge cells.
        if (min != null && max != null) {
            minX = min.x;
            minZ = min.z;
            maxX = max.x;
            maxZ = max.z;
        }
        // An extent of 100 over 10 cells gives cells 10 wide. The 1e-3 floor keeps a flat extent
        // from producing zero-size cells and a division by zero in cellX.
        cellW = Math.max((maxX - minX) / this.cellsX, 1e-3f);
        cellD = Math.max((maxZ - minZ) / this.cellsZ, 1e-3f);

        cells = new Vector[this.cellsX * this.cellsZ];
        for (t = 0; t < count; t++) {
            float x0 = Math.min(coords[t * 9], Math.min(coords[t * 9 + 3], coords[t * 9 + 6]));
            float x1 = Math.max(coords[t * 9], Math.max(coords[t * 9 + 3], coords[t * 9 + 6]));
            float z0 = Math.min(coords[t * 9 + 2], Math.min(coords[t * 9 + 5], coords[t * 9 + 8]));
            float z1 = Math.max(coords[t * 9 + 2], Math.max(coords[t * 9 + 5], coords[t * 9 + 8]));
            // A triangle goes into every cell its bounding box touches, so trace needs to look in
            // only one cell.
            for (int cx = cellX(x0); cx <= cellX(x1); cx++) {
                for (int cz = cellZ(z0); cz <= cellZ(z1); cz++) {
                    int c = cz * this.cellsX + cx;
                    // Cells are created lazily. A cell no triangle touches stays null, which trace
                    // treats as a miss.
                    if (cells[c] == null) {
                        cells[c] = new Vector();
                    }
                    cells[c].addElement(new Integer(t));
                }
            }
        }

        if (register) {
            group.loader = this;
        }
    }

    private int cellX(float x) {
        // With minX 0, cellW 10 and cellsX 8: x 25 falls in cell 2, x 95 is clamped to 7, and x
        // -13 to 0.
        return ArrayUtil.clamp((int) ((x - minX) / cellW), 0, cellsX - 1);
    }

    private int cellZ(float z) {
        return ArrayUtil.clamp((int) ((z - minZ) / cellD), 0, cellsZ - 1);
    }

    /**
     * Looks straight down from p for the ground: on a hit p.y becomes the ground height, normal
     * the upward unit normal there, and the mesh is returned. Without ground below p the nearest
     * ground above it counts. A miss returns null and leaves p as it was.
     */
    public Node trace(Vector3 p, Vector3 normal, boolean nearest) {
        // Points outside the grid miss at once, before clamping could pick an edge cell. After
        // dispose, the null cells make every trace miss.
        if (cells == null || p.x < minX || p.z < minZ || p.x > minX + cellW * cellsX || p.z > minZ + cellD * cellsZ) {
            return null;
        }
        Vector cell = cells[cellZ(p.z) * cellsX + cellX(p.x)];
        if (cell == null) {
            return null;
        }
        int best = -1;
        float bestY = 0;
        boolean bestBelow = false;
        for (int i = 0; i < cell.size(); i++) {
            int t = ((Integer) cell.elementAt(i)).intValue();
            int o = t * 9;
            float ax = coords[o], az = coords[o + 2];
            float e1x = coords[o + 3] - ax, e1z = coords[o + 5] - az;
            float e2x = coords[o + 6] - ax, e2z = coords[o + 8] - az;
            // det is twice the signed XZ area of the triangle. A triangle that is edge-on seen
            // from above, such as a vertical wall, is skipped.
            float det = e1x * e2z - e2x * e1z;
            if (Math.abs(det) < 1e-9f) {
                continue;
            }
            float px = p.x - ax, pz = p.z - az;
            // Solves p - a = u * e1 + v * e2 in XZ; u and v at least 0 with u + v at most 1 means
            // p lies over the triangle, edges included. For a at (0, 0), e1 = (1, 0), e2 = (0, 1)
            // and p at (0.25, 0.5), this gives u 0.25 and v 0.5, so p is inside.
            float u = (px * e2z - e2x * pz) / det;
            float v = (e1x * pz - px * e1z) / det;
            if (u < 0 || v < 0 || u + v > 1) {
                continue;
            }
            // The height is interpolated from the three vertex heights with the same u and v.
            float y = coords[o + 1] + u * (coords[o + 4] - coords[o + 1]) + v * (coords[o + 7] - coords[o + 1]);
            boolean below = y <= p.y;
            // Any surface at or below p beats one above it. Among those below, the highest wins;
            // among those above, the lowest wins. With heights 2 and 5, p.y 4 picks 2, and p.y 1
            // also picks 2.
            boolean better = (best == -1) || (below && !bestBelow) || (below == bestBelow && (below ? y > bestY : y < bestY));
            if (better) {
                best = t;
                bestY = y;
                bestBelow = below;
            }
        }
        if (best == -1) {
            return null;
        }

        int o = best * 9;
        e1.set(coords[o + 3] - coords[o], coords[o + 4] - coords[o + 1], coords[o + 5] - coords[o + 2]);
        e2.set(coords[o + 6] - coords[o], coords[o + 7] - coords[o + 1], coords[o + 8] - coords[o + 2]);
        // The cross product of the edges is normal to the triangle. It is flipped when it points
        // down, so the winding order does not matter.
        normal.cross(e1, e2);
        if (normal.y < 0) {
            normal.scale(-1.0f);
        }
        normal.normalize();
        p.y = bestY;
        lastHit.index = triIndex[best];
        lastHit.node = nodes[triNode[best]];
        return lastHit.node;
    }

    public void dispose() {
        cells = null;
        coords = null;
        nodes = null;
    }
}
