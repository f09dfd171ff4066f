package com.dorrenix.snowrallycanadajava;

/**
 * Plain counters and times. The constructor sets every field to zero.
 */
final class Timing
{

    Timing()
    {
        segment = 0;
        along = 0.0F;
        offset = 0;
        aspectAngle = 0.0F;
        offsetJitter = 0.0F;
        halfHeight = 0.0F;
    }

    int segment;
    float along;
    int offset;
    float aspectAngle;
    float offsetJitter;
    float halfHeight;
}
