/*
 * Static helpers: clamping, float trigonometry and degree conversion, a rational approximation of
 * atan2 with asin built on it, random ranges drawn from one shared Random, and array filling.
 */
package unnamed;

import java.util.Random;

/** Small numeric helpers, including the trigonometry CLDC lacks. */
public final class ArrayUtil {

    private static final Random random = new Random();

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static float toRadians(float degrees) {
        return degrees * 0.017453292f;
    }

    /** arctangent of y/x in -pi..pi, within about 0.002 */
    public static float atan2(float y, float x) {
        if (x == 0.0f && y == 0.0f) {
            return 0.0f;
        }
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        float z = (ax > ay) ? ay / ax : ax / ay;
        // A polynomial for atan(z) with z in 0..1 that is exact at both ends, e.g. z = 1 gives
        // 0.7854 (pi/4).
        float angle = 0.7853982f * z - z * (z - 1.0f) * (0.2447f + 0.0663f * z);
        // When ay > ax, z was ax/ay, so the angle is taken from pi/2; it is then mirrored for a
        // negative x and negated for a negative y.
        if (ay > ax) {
            angle = 1.5707964f - angle;
        }
        if (x < 0.0f) {
            angle = 3.1415927f - angle;
        }
        return (y < 0.0f) ? -angle : angle;
    }

    public static float asin(float x) {
        x = clamp(x, -1.0f, 1.0f);
        // asin(x) = atan2(x, sqrt(1 - x*x)), and clamping first keeps the root real, e.g. 1.0001
        // gives pi/2.
        return atan2(x, (float) Math.sqrt(1.0f - x * x));
    }

    /** uniform in min..max */
    public static float randomRange(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /** uniform in min..max, both included */
    public static int randomInt(int min, int max) {
        // min must not exceed max, because a bound of zero or less makes nextInt throw.
        return min + random.nextInt(max - min + 1);
    }

    public static void fill(int[] array, int offset, int count, int value) {
        // Writes indices offset to offset + count - 1, and a count of 0 writes nothing.
        for (int i = offset; i < offset + count; i++) {
            array[i] = value;
        }
    }
}
