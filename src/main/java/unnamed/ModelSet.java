/*
 * Parses a 3DS file, held whole in memory, into a Group3D by walking its nested chunks
 * recursively. load reads the bytes and readChunks fills the group and the parallel meshMaterials
 * list. Only after the whole file is read are material names turned into appearances and the group
 * scaled and measured. The fields group, data and meshMaterials hold the state of one load call,
 * so calls must not overlap. loaded keeps every group returned until clear disposes them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads 3DS models: one mesh per object and one appearance per material, turned from the file's
 * Z up to Y up, and scaled to fit.
 */
public class ModelSet {

    /**
     * Every group returned by load since the last clear, kept so clear can dispose them.
     */
    private Vector loaded = new Vector();

    private byte[] data;
    private Group3D group;
    /**
     * Material name per object, in the same order as group.objects; null until a face-material
     * chunk names one.
     */
    private Vector meshMaterials = new Vector();

    /**
     * Same as the full overload with no wanted or unwanted filter.
     */
    public Group3D load(String path, String file, float scale, AnimationSet textures) {
        return load(path, file, scale, textures, null, null);
    }

    /**
     * A new group for every call, whose largest side is 2 * scale over the meshes named in wanted
     * and not in unwanted; a model that cannot be read gives an empty group.
     */
    public Group3D load(String path, String file, float scale, AnimationSet textures, String wanted, String unwanted) {
        group = new Group3D();
        // Must start empty so that entry i matches object i of the new group.
        meshMaterials.removeAllElements();
        try {
            InputStream in = Loader.open(path + file);
            if (in == null) {
                throw new IOException("missing " + path + file);
            }
            data = Loader.readAll(in);
            readChunks(0, data.length, path, textures);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Drops the file bytes; from here on only the group and meshMaterials are used. If reading
        // failed part way, the objects read so far are kept.
        data = null;

        // Materials are looked up only after the whole file is parsed, so an object may name a
        // material whose chunk comes later in the file.
        for (int i = 0; i < group.objects.size; i++) {
            String material = (String) meshMaterials.elementAt(i);
            ((Node) group.objects.get(i)).material = (material == null) ? null : group.getMaterial(material);
        }
        group.fitToSize(scale, wanted, unwanted);
        // measure reads each node's vertices as they are after fitToSize has run.
        for (int i = 0; i < group.objects.size; i++) {
            ((Node) group.objects.get(i)).measure();
        }
        loaded.addElement(group);
        Group3D result = group;
        // Clears the field so the next load starts with its own group.
        group = null;
        return result;
    }

    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234.
     */
    private int u16(int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    /**
     * Two little-endian halves, low first; a length above 0x7fffffff comes out negative and so
     * fails the length check in readChunks.
     */
    private int u32(int at) {
        return u16(at) | u16(at + 2) << 16;
    }

    /**
     * Reinterprets the 32 bits as an IEEE float rather than converting a number.
     */
    private float f32(int at) {
        return Float.intBitsToFloat(u32(at));
    }

    /**
     * Reads up to the next zero byte and decodes with the platform default charset; the terminator
     * is not included.
     */
    private String cstring(int at) {
        int end = at;
        while (data[end] != 0) {
            end++;
        }
        return new String(data, at, end - at);
    }

    /**
     * Each chunk is a 2-byte id, then a 4-byte length that counts this 6-byte header, then its
     * body. Unknown ids are skipped whole by jumping to at + length.
     */
    private void readChunks(int at, int end, String path, AnimationSet textures) {
        while (at + 6 <= end) {
            int id = u16(at);
            int length = u32(at + 2);
            // A length under 6 would never advance at, and one past end would read outside the
            // parent, so this level stops there.
            if (length < 6 || at + length > end) {
                return;
            }
            int body = at + 6;
            int next = at + length;
            switch (id) {
            case 0x4D4D: // main
            case 0x3D3D: // editor
            case 0x4100: // mesh
                // Container chunks hold only sub-chunks, which are parsed within the container's
                // own bounds.
                readChunks(body, next, path, textures);
                break;
            case 0x4000: { // object
                String name = cstring(body);
                Node node = new Node();
                group.addObject(name, node);
                // Keeps meshMaterials in step with group.objects.
                meshMaterials.addElement(null);
                // Sub-chunks begin after the name and its zero byte.
                readChunks(body + name.length() + 1, next, path, textures);
                break;
            }
            case 0x4110: { // vertices, Z up in the file
                Node node = lastNode();
                int n = u16(body);
                // Each vertex is three floats x, y, z, stored as 16.16 fixed point in the order x,
                // z, -y, so file (1, 2, 3) becomes (65536, 196608, -131072).
                for (int i = 0; i < n; i++) {
                    int v = body + 2 + i * 12;
                    node.geometry.add((int) (f32(v) * 65536.0f));
                    node.geometry.add((int) (f32(v + 8) * 65536.0f));
                    node.geometry.add((int) (-f32(v + 4) * 65536.0f));
                }
                break;
            }
            case 0x4120: { // faces, then their material groups
                Node node = lastNode();
                int n = u16(body);
                for (int i = 0; i < n; i++) {
                    // Each face is 8 bytes: three vertex indices and a fourth u16 that is not
                    // read.
                    int f = body + 2 + i * 8;
                    node.addTriangle(u16(f), u16(f + 2), u16(f + 4));
                }
                // Material-group sub-chunks follow the face list inside the same chunk.
                readChunks(body + 2 + n * 8, next, path, textures);
                break;
            }
            case 0x4130: // material of the faces
                // Only the first material named for an object is kept.
                if (meshMaterials.lastElement() == null) {
                    meshMaterials.setElementAt(cstring(body), meshMaterials.size() - 1);
                }
                break;
            case 0x4140: { // texture coordinates
                Node node = lastNode();
                int n = u16(body);
                for (int i = 0; i < n; i++) {
                    int t = body + 2 + i * 8;
                    // u scales to 0..255 and v is flipped, so (0.5, 0.25) becomes (127, 191).
                    node.uvs.add((int) (f32(t) * 255.0f));
                    node.uvs.add((int) ((1.0f - f32(t + 4)) * 255.0f));
                }
                break;
            }
            case 0xAFFF: // material
                // The appearance is added unnamed; the sub-chunks that follow fill in its name,
                // colors and texture through lastMaterial.
                group.addMaterial("", new Appearance());
                readChunks(body, next, path, textures);
                break;
            case 0xA000:
                lastMaterial().name.set(cstring(body));
                break;
            case 0xA010:
                lastMaterial().ambient = readColor(body, next);
                break;
            case 0xA020:
                lastMaterial().diffuse = readColor(body, next);
                break;
            case 0xA030:
                lastMaterial().specular = readColor(body, next);
                break;
            case 0xA200: // texture map
                readChunks(body, next, path, textures);
                break;
            case 0xA300:
                lastMaterial().texture = textures.load(path, cstring(body), true);
                break;
            default:
                break;
            }
            at = next;
        }
    }

    /**
     * Returns 0 when no sub-chunk header fits or its id is not one of the four handled. Ids 0x0011
     * and 0x0012 give three byte channels packed as 0xRRGGBB; ids 0x0010 and 0x0013 give three
     * floats, each scaled by 255.
     */
    private int readColor(int at, int end) {
        if (at + 6 > end) {
            return 0;
        }
        int id = u16(at);
        if (id == 0x0011 || id == 0x0012) {
            return (data[at + 6] & 0xff) << 16 | (data[at + 7] & 0xff) << 8 | (data[at + 8] & 0xff);
        }
        if (id == 0x0010 || id == 0x0013) {
            return ColorMath.rgb((int) (f32(at + 6) * 255), (int) (f32(at + 10) * 255), (int) (f32(at + 14) * 255));
        }
        return 0;
    }

    private Node lastNode() {
        // readChunks treats the last object added as the one whose sub-chunks it is reading.
        return (Node) group.objects.get(group.objects.size - 1);
    }

    private Appearance lastMaterial() {
        return (Appearance) group.materials.get(group.materials.size - 1);
    }

    /** Frees the models loaded so far. */
    public void clear() {
        // Every group returned by load since the last clear is disposed, including any still in
        // use.
        for (int i = 0; i < loaded.size(); i++) {
            ((Group3D) loaded.elementAt(i)).dispose();
        }
        loaded.removeAllElements();
    }
}
