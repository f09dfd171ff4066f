/*
 * Holds one mesh in growable buffers: vertex positions as 16.16 fixed-point triples in geometry,
 * triangle vertex indices in triangles, and texture coordinate pairs in uvs. Vertex i sits at
 * geometry index 3i and uvs index 2i. addVertex keeps the two in step, while ModelSet fills them
 * directly. measure derives size and origin from the vertices and must run again after they
 * change.
 */
package unnamed;

import javax.microedition.m3g.TriangleStripArray;

/** A mesh of a Group3D: vertices, texture coordinates and triangles. */
public class Node {

    public Group3D group;
    public Appearance material;
    public Cell nodeName = Cell.obtain();
    public Geometry geometry = new Geometry();
    public Geometry triangles = new Geometry();
    public ShortBuffer uvs = new ShortBuffer();
    public ShortBuffer normals;
    public ShortBuffer colors;
    public float alpha = 1.0f;
    public boolean dirty;
    public boolean active = true;
    public boolean environmentEnabled = true;
    public float scale = 1.0f;
    /** how fog applies to this mesh on the software renderer; null for the scene fog */
    public Object fog;
    /** triangles drawn: from up to to, wrapping past the end when from > to; -1 all */
    public int from = -1, to = -1;
    public TriangleStripArray strip;
    public Vector3 size = new Vector3();
    public Vector3 origin = new Vector3();
    public Matrix4 transform = new Matrix4();
    public int detail;

    /** A node sharing this one's vertex data, with its own transform. */
    public Node duplicate() {
        Node node = new Node();
        node.material = material;
        node.nodeName.copyFrom(nodeName);
        // The buffers are shared, not copied, so vertices added to one node show in the other.
        // group, strip, from, to and dirty keep their defaults.
        node.geometry = geometry;
        node.triangles = triangles;
        node.uvs = uvs;
        node.normals = normals;
        node.colors = colors;
        node.alpha = alpha;
        node.active = active;
        node.environmentEnabled = environmentEnabled;
        node.scale = scale;
        node.fog = fog;
        node.size.set(size);
        node.origin.set(origin);
        node.transform.set(transform);
        node.detail = detail;
        return node;
    }

    /** The box around the vertices, in model units. */
    public void getBounds(Vector3 min, Vector3 max) {
        // Reads only from offset to offset + length of the data array, three ints per vertex. With
        // no vertices, min stays at Float.MAX_VALUE and max at -Float.MAX_VALUE.
        int[] d = geometry.data;
        min.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        max.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = geometry.offset; i < geometry.offset + geometry.length; i += 3) {
            float x = d[i] / 65536.0f, y = d[i + 1] / 65536.0f, z = d[i + 2] / 65536.0f;
            min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
            max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
        }
    }

    /** Works out size and origin from the vertices. */
    final void measure() {
        Vector3 min = new Vector3(), max = new Vector3();
        getBounds(min, max);
        size.difference(max, min);
        // origin is the centre of the box: x from -1 to 3 gives size 4 and origin 1.
        origin.add(max, min);
        origin.scale(0.5f);
    }

    public void setActive(boolean value) {
        active = value;
    }

    /** Makes the node ready for the renderer of this type: 0 none, 1 software, 2 OpenGL ES. */
    public void setDetail(int engineType) {
        detail = engineType;
    }

    /** The vertex data changed. */
    public void refresh() {
        dirty = true;
    }

    public void destroy() {
        // Afterwards the node holds no data and its buffers cannot be reached through it.
        geometry = null;
        triangles = null;
        uvs = null;
        normals = null;
        colors = null;
        strip = null;
        material = null;
        group = null;
    }

    /** Adds a vertex in world units with texture coordinates 0..255. */
    public void addVertex(float x, float y, float z, short u, short v) {
        // x = 1.5 is stored as 98304.
        geometry.add((int) (x * 65536.0f));
        geometry.add((int) (y * 65536.0f));
        geometry.add((int) (z * 65536.0f));
        uvs.add(u);
        uvs.add(v);
    }

    public void addTriangle(int a, int b, int c) {
        // Indices count vertices, not positions in geometry, and are not checked.
        triangles.add(a);
        triangles.add(b);
        triangles.add(c);
    }
}
