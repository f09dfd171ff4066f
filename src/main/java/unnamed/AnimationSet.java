/*
 * Caches decoded textures in a Table keyed by full path. load returns a cached texture, or opens
 * the resource, decodes it by file extension (GIF frames, PNG through decodePng, anything else
 * through DataReader), wraps the frames in a Texture and can round its size up to powers of two.
 * release drops one path, and clear drops every entry not marked reserved.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import com.dorrenix.minifc.miniawt.ImageUtil;

/** The loaded textures of a screen, one per path: GIF (with its frames), JPEG or PNG files. */
public class AnimationSet {

    private Table textures = new Table();

    public Texture load(String path, String file, boolean power2) {
        return load(path, file, power2, false);
    }

    /** The texture of path + file, or null when it cannot be read; power2 scales it to powers of 2. */
    public Texture load(String path, String file, boolean power2, boolean firstFrameOnly) {
        String name = path + file;
        // The key is path + file, so for a cached entry the power2 and firstFrameOnly of a later
        // call have no effect.
        Texture texture = (Texture) textures.get(name);
        if (texture != null) {
            return texture;
        }

        InputStream in = Loader.open(name);
        if (in == null) {
            return null;
        }
        Bitmap[] frames;
        try {
            // The extension check ignores case, e.g. "Car.GIF" is decoded as a GIF.
            String type = file.toLowerCase();
            if (type.endsWith(".gif")) {
                if (firstFrameOnly) {
                    // One 1 by 1 bitmap is passed to GifDecoder.decode as the target for the first
                    // frame.
                    frames = new Bitmap[] { new Bitmap(1, 1, true) };
                    GifDecoder.decode(in, frames[0]);
                } else {
                    GifDecoder.decode(in, null);
                    // With no target given, the frames are read back from GifDecoder's static
                    // getFrames after decoding.
                    frames = GifDecoder.getFrames();
                }
            } else if (type.endsWith(".png")) {
                frames = new Bitmap[] { decodePng(in) };
            } else {
                frames = new Bitmap[] { new DataReader().decode(in) };
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // An empty frame list also gives null and is not cached.
        if (frames.length == 0) {
            return null;
        }

        texture = new Texture(name, frames);
        if (power2) {
            // e.g. 200 by 100 becomes 256 by 128.
            texture.setSize(ImageUtil.textureSize(texture.width), ImageUtil.textureSize(texture.height));
        }
        textures.put(name, texture);
        return texture;
    }

    /** Decodes an 8 bit RGBA PNG. */
    static Bitmap decodePng(InputStream in) throws IOException {
        PngDecoder decoder = new PngDecoder(new ImageSource(in));
        while (decoder.hasNextChunk()) {
            int type = decoder.readChunkType();
            // Chunk type 1 ends the search, type 2 is the one decoded, and every other type is
            // skipped.
            if (type == 1) {
                break;
            }
            if (type != 2) {
                continue;
            }
            PngInfo info = decoder.copyInfo();
            // Four bytes per pixel, so these buffers fit 8 bit RGBA rows only; buffer has one
            // extra byte for the row's filter byte.
            int rowBytes = info.width * 4;
            byte[] row = new byte[rowBytes];
            byte[] prev = new byte[rowBytes];
            byte[] buffer = new byte[rowBytes + 1];
            byte[] input = new byte[1024];
            InflaterInput inflater = new InflaterInput();
            Bitmap bitmap = new Bitmap(info.width, info.height, true);
            for (int y = 0; y < info.height; y++) {
                decoder.decodeRow(inflater, row, buffer, prev, input);
                for (int x = 0, i = 0; x < info.width; x++, i += 4) {
                    // The RGBA bytes become one ARGB int: alpha goes to the top byte, then red,
                    // green and blue.
                    bitmap.pixels[y * info.width + x] = (row[i + 3] & 0xff) << 24 | (row[i] & 0xff) << 16
                            | (row[i + 1] & 0xff) << 8 | (row[i + 2] & 0xff);
                }
            }
            bitmap.transparent = true;
            in.close();
            return bitmap;
        }
        // Reached when the chunks run out, or when type 1 comes before any type 2.
        throw new IOException("no image data");
    }

    public void release(Texture texture) {
        if (texture != null) {
            textures.remove(texture.path);
        }
    }

    /** Drops every texture that is not reserved. */
    public void clear() {
        // The names are collected first so that entries are removed outside the enumeration of the
        // table.
        Vector names = new Vector();
        for (Enumeration keys = textures.keys(); keys.hasMoreElements();) {
            names.addElement(keys.nextElement());
        }
        for (int i = 0; i < names.size(); i++) {
            if (!((Texture) textures.get(names.elementAt(i))).reserved) {
                textures.remove(names.elementAt(i));
            }
        }
    }
}
