/*
 * Holds the colours, texture links and render states of one surface, plus an attachment slot for
 * renderer data that apply clears so the data is built again from the current states.
 */
package unnamed;

/** The surface of a mesh: 3DS material colours, textures and render states. */
public class Appearance {

    public Cell name = Cell.obtain();
    public int ambient, diffuse, specular, emission;
    public int transparency, shininess;
    public int blendMode;
    /** 1 culls back faces, 0 shows both sides */
    public int cullMode = 1;
    /** texture offsets, 16.16 */
    public int uOffset, vOffset;
    /** 1 repeats the texture */
    public int wrapMode;
    public float uScale = 1.0f, vScale = 1.0f;
    public int shading;
    public int lighting;
    public Texture texture;
    /** a second texture, e.g. the alpha map */
    public Texture detailTexture;
    public float textureScale = 1.0f;
    /** 0..255, 255 opaque */
    public int alpha = 0xff;
    public boolean transparent;
    /** the renderer's data made from these states */
    public Object attachment;

    /** The states changed: the renderer makes its data again. */
    public void apply() {
        // Without this call, an attachment made earlier stays in place after the fields change.
        attachment = null;
    }
}
