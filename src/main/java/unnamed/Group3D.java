/*
 * A named set of Nodes and Appearances, plus optional per-level node lists, transforms and
 * animation timestamps. copy duplicates the nodes and materials and points each copied node at the
 * copied material with the same index, while sharing textures and the LOD lists. dispose destroys
 * what the group owns and skips LOD lists it shares. computeBounds filters nodes by name;
 * fitToSize uses those bounds to recentre and rescale the 16.16 fixed-point vertex data.
 * setVisible, setLod, rebuild and the setters pass a value on to the group's nodes or materials.
 */
package unnamed;

public class Group3D extends SceneNode {

    public FrameList objects;

    public FrameList materials;

    public Matrix4 transform;

    public int flags;

    public int renderMode;

    // 缩放后的目标大小
    public float targetSize;

    /**
     * Holds max minus min from the last fitToSize, multiplied by that call's scale; copy carries
     * it over.
     */
    private Vector3 bounds;

    /**
     * setVisible and setLod touch only the first lodCount entries, while rebuild and dispose walk
     * the whole array.
     */
    public FrameList[] lodGroups;

    /** set on a copy, whose lodGroups are those of the group it was copied from */
    private boolean sharesLods;

    public int lodCount;

    /** the distance from one LOD level to the next */
    public float lodSegment;

    public float opacity;

    public float lastAnimFrame;

    public float lastTime;

    public Model loader;
    public Matrix4 matrix;
    public Matrix4 worldMatrix;

    /**
     * Builds a new group with the same name, settings, bounds and transform. Each node is
     * duplicated and re-parented to the copy, and each material is rebuilt field by field.
     * Textures, detail textures, attachments, tag, userData and the LOD lists are assigned by
     * reference.
     */
    public final Group3D copy() {
        Group3D aObject3D;

        aObject3D = new Group3D();

        aObject3D.name.copyFrom(name);

        aObject3D.flags = flags;
        aObject3D.renderMode = renderMode;
        aObject3D.targetSize = targetSize;

        aObject3D.lastAnimFrame = lastAnimFrame;
        aObject3D.lastTime = lastTime;
        aObject3D.bounds.set(bounds);

        aObject3D.transform.set(transform);

        aObject3D.tag = tag;
        aObject3D.type = this.type;
        aObject3D.userData = this.userData;

        int nFrames;
        int i;

        // 复制所有物体
        nFrames = objects.size;

        for (i = 0; i < nFrames; i++) {
            Node node;
            node = ((Node) objects.get(i)).duplicate();
            aObject3D.objects.add(node);

            node.group = aObject3D;
        }

        int nMaterial;

        // 复制材质
        nMaterial = materials.size;

        for (i = 0; i < nMaterial; i++) {
            Appearance anAppearance;

            anAppearance = (Appearance) materials.get(i);

            Appearance aAppearance;

            aAppearance = new Appearance();

            aAppearance.name.copyFrom(anAppearance.name);

            aAppearance.ambient = anAppearance.ambient;
            aAppearance.diffuse = anAppearance.diffuse;
            aAppearance.specular = anAppearance.specular;
            aAppearance.emission = anAppearance.emission;
            aAppearance.transparency = anAppearance.transparency;
            aAppearance.shininess = anAppearance.shininess;
            aAppearance.blendMode = anAppearance.blendMode;
            aAppearance.cullMode = anAppearance.cullMode;
            aAppearance.uOffset = anAppearance.uOffset;
            aAppearance.vOffset = anAppearance.vOffset;
            aAppearance.wrapMode = anAppearance.wrapMode;
            aAppearance.uScale = anAppearance.uScale;
            aAppearance.vScale = anAppearance.vScale;
            aAppearance.shading = anAppearance.shading;
            aAppearance.lighting = anAppearance.lighting;

            // 纹理为共享引用
            aAppearance.texture = anAppearance.texture;

            aAppearance.detailTexture = anAppearance.detailTexture;

            aAppearance.attachment = anAppearance.attachment;

            aObject3D.materials.add(aAppearance);
        }

        // 让复制出的Node引用复制出的对应材质
        if (nMaterial > 0) {
            int nObjects;
            Appearance findAppearance;
            int findPosition;

            nObjects = aObject3D.objects.size;

            Node anObject;
            FrameList anAppearanceList;

            FrameList iAppearanceList;

            iAppearanceList = aObject3D.objects;

            anAppearanceList = aObject3D.materials;

            for (i = 0; i < nObjects; i++) {
                anObject = (Node) iAppearanceList.get(i);

                if (anObject.material != null) {
                    findAppearance = anObject.material;

                    // 在原材质列表中的位置与复制后的列表一致
                    findPosition = materials.indexOf(findAppearance);

                    if (findPosition != -1) {
                        ((Node) iAppearanceList.get(i)).material = (Appearance) anAppearanceList.get(findPosition);
                    }
                }

            }

        }

        aObject3D.lodCount = this.lodCount;
        aObject3D.opacity = this.opacity;

        if (this.lodGroups != null) {
            aObject3D.lodGroups = this.lodGroups;
            aObject3D.sharesLods = true;
        }

        return aObject3D;
    }

    /**
     * Widens min and max over the nodes that pass both name filters. When level is non-null, a
     * node is kept only if its name occurs in level as a substring. When game is non-null, a node
     * is skipped if its name occurs in game. The first kept node writes min and max directly, so
     * their earlier contents are ignored. With no kept node, both are left untouched. For example,
     * x ranges 0..2 and -1..1 give min.x -1 and max.x 2.
     */
    public final void computeBounds(Vector3 min, Vector3 max, String level, String game) {

        int i;
        Node anObject;
        int length;

        length = objects.size;

        Vector3 tmpMin;
        tmpMin = new Vector3();

        Vector3 tmpMax;
        tmpMax = new Vector3();

        boolean first;
        first = true;

        for (i = 0; i < length; i++) {
            anObject = (Node) objects.get(i);

            // With level "hood,wheel", a node named wheel passes this test and one named door is
            // skipped.
            if ((level != null)
                    && (level.indexOf(anObject.nodeName.toString())
                    == -1)) {
                continue;
            }

            if ((game != null)
                    && (game.indexOf(anObject.nodeName.toString())
                    != -1)) {
                continue;
            }

            if (first) {
                anObject.getBounds(min, max);

                first = false;
            } else {
                anObject.getBounds(tmpMin, tmpMax);

                if (tmpMax.x > max.x) {
                    max.x = tmpMax.x;
                }

                if (tmpMax.y > max.y) {
                    max.y = tmpMax.y;
                }

                if (tmpMax.z > max.z) {
                    max.z = tmpMax.z;
                }

                if (tmpMin.x < min.x) {
                    min.x = tmpMin.x;
                }

                if (tmpMin.y < min.y) {
                    min.y = tmpMin.y;
                }

                if (tmpMin.z < min.z) {
                    min.z = tmpMin.z;
                }
            }

        }

    }

    /**
     * Sets the node's name and its group back-reference, which copy also maintains for duplicated
     * nodes.
     */
    public final void addObject(String name, Node object) {
        object.nodeName.set(name);

        objects.add(object);

        object.group = this;

    }

    public final Node getObject(String name) {
        return (Node) objects.find(name);
    }

    public final void addMaterial(String name, Appearance material) {
        material.name.set(name);

        materials.add(material);
    }

    public final Appearance getMaterial(String name) {
        return (Appearance) materials.find(name);
    }

    public final void setVisible(boolean value) {
        Node node;
        FrameList lodGroup;
        int i;
        int j;

        for (i = objects.size - 1; i >= 0; i--) {
            node = (Node) objects.get(i);

            node.setActive(value);
        }

        if (lodGroups != null) {
            for (i = 0; i < lodCount; i++) {
                lodGroup = lodGroups[i];

                for (j = lodGroup.size - 1; j >= 0; j--) {
                    node = (Node) lodGroup.get(j);

                    node.setActive(value);
                }

            }

        }
    }

    public final void setDetailLevel(int level) {
        renderMode = level;
    }

    /**
     * Both lists are created with 8 and a label string. type is set to 2, and renderMode is 1
     * until setDetailLevel changes it.
     */
    public Group3D() {
        objects = new FrameList(8, "Group3D.objects");
        materials = new FrameList(8, "Group3D.materials");
        transform = new Matrix4();
        bounds = new Vector3();
        matrix = new Matrix4();
        worldMatrix = new Matrix4();

        type = 2;
        flags = 0;
        renderMode = 1;
        lastAnimFrame = -1f;
        lastTime = -1f;
    }

    /**
     * Scales so the largest extent of the filtered objects becomes twice targetSize, centred on
     * the origin. For example, an extent of 8 with modelScale 2 gives aScale 0.5. Every object is
     * moved and scaled, including those the filters skipped. An empty group, or one whose filtered
     * objects have no extent (none passes the filters), only stores targetSize.
     */
    public final void fitToSize(float modelScale, String level, String game) {
        targetSize = modelScale;

        float aLengthX;
        float aLengthY;
        float aLengthZ;
        float aScale;

        if (objects.size == 0) {
            return;
        }

        Vector3 min;
        Vector3 max;
        min = new Vector3();
        max = new Vector3();

        computeBounds(min, max, level, game);
        // bounds receives max minus min here and is scaled by aScale further down, so it ends up
        // as the fitted extent.
        bounds.difference(max, min);

        aLengthX = bounds.x;
        aLengthY = bounds.y;
        aLengthZ = bounds.z;

        // 取最大边长
        float i;

        i = aLengthX > aLengthY ? aLengthX : aLengthY;
        i = aLengthZ > i ? aLengthZ : i;
        if (i <= 0.0f) {
            return;
        }
        aScale = targetSize / (i * 0.5f);

        bounds.scale(aScale);

        // 包围盒中心
        Vector3 localCenter;
        localCenter = new Vector3();

        localCenter.add(max, min);

        localCenter.scale(0.5f);

        // 转为16.16定点数
        int localCenterXInteger;
        // The +0.5 rounds positive values; negative values truncate toward zero. For example, a
        // centre x of 1.5 gives 98304, which is subtracted directly from the integer vertex
        // coordinates.
        localCenterXInteger = (int) ((localCenter.x) * 65536f + 0.5f);

        int localCenterYInteger;
        localCenterYInteger = (int) ((localCenter.y) * 65536f + 0.5f);

        int localCenterZInteger;
        localCenterZInteger = (int) ((localCenter.z) * 65536f + 0.5f);

        Node anObject;
        int nObject;
        nObject = objects.size;

        Geometry g;

        int h;
        int[] data;
        int m;
        int k;

        int n;

        // 以包围盒中心为原点缩放所有顶点
        for (m = 0; m < nObject; m++) {
            anObject = (Node) objects.get(m);

            g = anObject.geometry;

            n = g.length / 3;
            data = g.data;
            h = g.offset;

            // Each geometry is read as xyz triplets starting at its offset, length/3 of them. For
            // example, x = 196608 (3.0) with centre 65536 and aScale 0.5 becomes 65536 (1.0).
            for (k = 0; k < n; k++) {
                data[h] = (int) ((data[h] - localCenterXInteger) * aScale);

                data[h + 1] = (int) ((data[h + 1] - localCenterYInteger) * aScale);

                data[h + 2] = (int) ((data[h + 2] - localCenterZInteger) * aScale);

                h += 3;
            }

        }

    }

    /**
     * Applies root to each enabled texture and detail texture whose applied flag differs from
     * objectRoot, then stores objectRoot in that flag. A texture shared by several materials, or
     * by copied groups, is therefore applied once per flag change. Calling again with the same
     * objectRoot does nothing.
     */
    public final void updateTextures(float root, boolean objectRoot) {
        Appearance anAppearance;
        int i;
        int nMaterial;
        nMaterial = materials.size;

        for (i = 0; i < nMaterial; i++) {
            anAppearance = (Appearance) materials.get(i);
            if ((anAppearance.texture != null)
                    && (anAppearance.texture.enabled != false)) {

                if (anAppearance.texture.applied
                        != objectRoot) {
                    anAppearance.texture.applyLevel(root);

                    anAppearance.texture.applied = objectRoot;
                }

            }

            if ((anAppearance.detailTexture != null)
                    && (anAppearance.detailTexture.enabled != false)) {

                if (anAppearance.detailTexture.applied != objectRoot) {
                    anAppearance.detailTexture.applyLevel(root);

                    anAppearance.detailTexture.applied = objectRoot;
                }

            }
        }

    }

    public final void setShading(int shading) {
        for (int i = 0; i < materials.size; i++) {
            ((Appearance) materials.get(i)).shading = shading;

        }

    }

    /**
     * Main nodes only; nodes in the LOD lists keep their alpha.
     */
    public final void setAlpha(float value) {
        Node anObject;

        int i;

        for (i = 0; i < objects.size; i++) {
            anObject = (Node) objects.get(i);

            anObject.alpha = value;
        }

    }

    /**
     * Main nodes only, as in setAlpha.
     */
    public final void setDirty(boolean value) {
        Node anObject;

        int i;

        for (i = 0; i < objects.size; i++) {
            anObject = (Node) objects.get(i);

            anObject.dirty = value;
        }

    }

    /**
     * super.dispose runs first. Main nodes are destroyed. Materials lose their texture, detail
     * texture, attachment and name, but the textures are only dropped, since copies may share
     * them. loader is disposed. Afterwards objects, materials, transform and bounds are null, so
     * most methods here would fail, while rebuild checks for null.
     */
    public final void dispose() {
        int i;
        int len;

        super.dispose();

        if (objects != null) {
            len = objects.size;

            for (i = 0; i < len; i++) {
                ((Node) objects.get(i)).destroy();
            }

            objects.removeAll();

            objects = null;
        }

        if (materials != null) {
            len = materials.size;

            for (i = 0; i < len; i++) {
                Appearance anAppearance;

                anAppearance = (Appearance) materials.get(i);

                if (anAppearance.texture != null) {
                    anAppearance.texture = null;
                }

                if (anAppearance.detailTexture != null) {
                    anAppearance.detailTexture = null;
                }

                if (anAppearance.attachment != null) {
                    anAppearance.attachment = null;
                }

                if (anAppearance.name != null) {
                    anAppearance.name.clear();

                    anAppearance.name = null;
                }

            }

            materials.removeAll();

            materials = null;
        }

        // Every entry of lodGroups is destroyed here, not just the first lodCount; a copy leaves
        // the lists and nodes it shares to the group it was copied from.
        if (lodGroups != null && !sharesLods) {
            len = lodGroups.length;
            FrameList anObjectList;

            for (i = 0; i < len; i++) {
                anObjectList = lodGroups[i];

                int j;
                int lenJ;
                lenJ = anObjectList.size;

                for (j = 0; j < lenJ; j++) {
                    ((Node) anObjectList.get(j)).destroy();
                }

                anObjectList.removeAll();

                lodGroups[i] = null;
            }

            lodGroups = null;
        }

        if (loader != null) {
            loader.dispose();

            loader = null;
        }

        transform = null;

        bounds = null;
    }

    /**
     * Refreshes every main node and every node in all of lodGroups, ignoring lodCount. Null lists
     * are skipped, so this also works on a disposed group.
     */
    public final void rebuild() {
        int m;
        int i;
        Node anObject;
        FrameList lodGroup;

        if (objects != null) {
            m = objects.size;

            for (i = 0; i < m; i++) {
                anObject = (Node) objects.get(i);

                anObject.refresh();

            }
        }

        if (lodGroups != null) {
            m = lodGroups.length;

            for (i = 0; i < m; i++) {
                lodGroup = lodGroups[i];

                int j;
                int n;
                n = lodGroup.size;

                for (j = 0; j < n; j++) {
                    anObject = (Node) lodGroup.get(j);

                    anObject.refresh();
                }

            }
        }
    }

    /**
     * Passes value to each node's setDetail, for the main nodes and the first lodCount LOD lists.
     * setDetailLevel, by contrast, only stores renderMode.
     */
    public final void setLod(int value) {
        Node anObject;

        int i;
        int j;

        for (i = 0; i < (objects.size); i++) {
            anObject = (Node) objects.get(i);

            anObject.setDetail(value);
        }

        if (lodGroups != null) {
            FrameList lodGroup;

            int len;

            for (i = 0; i < lodCount; i++) {
                lodGroup = lodGroups[i];

                len = lodGroup.size;

                for (j = 0; j < len; j++) {
                    anObject = (Node) lodGroup.get(j);

                    anObject.setDetail(value);
                }

            }
        }

    }

}
