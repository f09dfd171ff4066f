/*
 * Shared static helpers for the game screens: a platform check that reads a version digit from the
 * platform property string, an in-place darkening of mesh colors used when building smoke
 * particles, an index wrap, and drawing of the on-screen pad status icons. The eight icon textures
 * live in static fields that setTextures fills and drawStatusIcon reads, so setTextures must run
 * before any icon is drawn.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.miniawt.Pad;
import com.dorrenix.minifc.miniawt.Platform;
import com.dorrenix.minifc.miniawt.Metrics;
import com.dorrenix.minifc.miniawt.VirtualTPad;

import unnamed.ArrayUtil;
import unnamed.GlRenderer;
import unnamed.Node;
import unnamed.RenderContext;
import unnamed.ShortBuffer;
import unnamed.Shadow;
import unnamed.Texture;

public final class GameHelper
{
    private static Texture iconOn;
    private static Texture iconOff;
    private static Texture iconBlink;
    
    private static Texture iconSlot1;
    private static Texture iconSlot2;
    private static Texture iconSlot3;
    private static Texture iconSlot4;
    private static Texture iconSlot5;
    
    private final static int iconPadding = Metrics.scale(5);
    
    /**
     * Returns true only for platform type 1 whose property string contains the version key with a
     * version of 5 or more after it; the single character right after the key is read as the
     * version, so "sw_platform_version=6" gives 6 and true.
     */
    public static boolean isSupportedPlatform()
    {
        if (Platform.type != 1) {
            return false;
        }
        
        String platform = Platform.properties;
        String VERSION_KEY = "sw_platform_version=";
        int pos = platform.indexOf(VERSION_KEY);
        if (pos != -1) {
            int version = platform.charAt(pos+VERSION_KEY.length()) - '0';
            return version >= 5;
        } else {
            return false;            
        }
    }
        
    // soft renderer: shift the first eight mesh color values right by two
    public static void shiftColors(Shadow model)
    {
        Node mesh = model.getMesh();
        ShortBuffer colorBuffer = mesh.colors;
        short color[] = colorBuffer.data;
        int ic = colorBuffer.offset;
        for (int i = 0; i < 4; ++i)
        {
            // An arithmetic shift, so 400 becomes 100 and -6 becomes -2.
            color[ic++] >>= 2;
            color[ic++] >>= 2;
        }
    }
    
    // wraps an index into the range [0, nodesize)
    public static int wrap(int node, int offset, int nodesize)
    {
        // common case
        if (node >= 0 && node < nodesize)
        {
            return node;
        }
        // Out-of-range values move back by whole periods: wrap(-3, x, 10) adds 10 once to give 7,
        // and wrap(23, x, 10) subtracts 10 twice to give 3.
        while (node > nodesize - 1)
        {
            node -= nodesize;
        }
        while (node < 0)
        {
            node += nodesize;
        }
        return node;
    }
    
    public static void setTextures(
            Texture on, Texture off, Texture blink,
            Texture slot1, 
            Texture slot2,
            Texture slot3,
            Texture slot4,
            Texture slot5)
    {
        iconOn = on;
        iconOff = off;
        iconBlink = blink;
        
        iconSlot1 = slot1;
        iconSlot2 = slot2;
        iconSlot3 = slot3;
        iconSlot4 = slot4;
        iconSlot5 = slot5;
    }
    
    /**
     * Type 1 sprites draw the pad's on/off switch, with a blinking highlight strip to its left for
     * up to 6000 ms after the pad's last recorded time; types 2, 4, 8, 0x10 and 0x20 draw slot
     * icons one to five. Positions are the sprite's offset added to its pad's origin.
     */
    public static void drawStatusIcon(RenderContext gl, Pad sprite)
    {
        VirtualTPad vpad = sprite.pad;
        
        int tx = vpad.originX + sprite.x;
        int ty = vpad.originY + sprite.y;
        int width = sprite.width;
        int height = sprite.height;
        
        if (sprite.type == 1)
        {
            final boolean blink = (vpad.isActive());
            int keyIconHeight = height >> 1;

            if (blink)
            {
               long elapsed = System.currentTimeMillis() - vpad.getLastTime();
               // Once the highlight has run for more than six seconds the pad is deactivated, so
               // later frames skip the strip until the pad is active again.
               if (elapsed > 6000L) {
                    vpad.deactivate(false);
               } else {
                   // sin ranges over -1..1, so the offset swings between -8 and 0; at sin = 0 it
                   // is -4, nudging the strip left of its base point 130 scaled units left of the
                   // switch.
                   int blinkOffset = (int) ((ArrayUtil.sin(elapsed * 0.005f) + 1.0f) * -4.0f);
                   // draw highlighted on area
                   GlRenderer.drawImage(gl,
                            iconBlink.getImage(),
                            tx+blinkOffset - Metrics.scale(130),
                            ty + keyIconHeight - Metrics.scale(8),
                            Metrics.scale(128),
                            Metrics.scale(16));
               }
            }

            // draw on/off switch
            Texture icon = (vpad.getMode() == 1) ? iconOn : iconOff;
            // Drawn after the strip so the switch sits on top of it; mode 1 picks the on texture,
            // any other mode the off texture.
            GlRenderer.drawImage(gl,
                    icon.getImage(),
                    tx,
                    ty,
                    width,
                    height);
        } else {
            Texture icon = null;
            switch (sprite.type)
            {
            case 2: icon = iconSlot1; break;
            case 4: icon = iconSlot2; break;
            case 8: icon = iconSlot3; break;
            case 0x10: icon = iconSlot4; break;
            case 0x20: icon = iconSlot5; break;
            }
            
            // slot icons are drawn enlarged by the padding on every side
            GlRenderer.drawImage(gl, icon.getImage(),
                                    tx - iconPadding,
                                    ty - iconPadding,
                                    width + (iconPadding << 1),
                                    height + (iconPadding << 1));
        }
    }
}
