/*
 * Stand-in for the game's JSR-184 renderer: it marks a group prepared and draws nothing, so the
 * 3D view stays empty.
 */
package unnamed;

public final class SoftRenderer {

    public static void prepare(Group3D group) {
        group.setDirty(true);
    }
}
