/*
 * A plain holder for one decoration's segment, its position along that segment, its offset,
 * aspectAngle, offsetJitter and halfHeight.
 */
package com.dorrenix.snowrallycanadajava;

/**
 * Where a decoration stands along the track. The constructor sets every field to zero.
 */
final class DecorPlacement
{

    DecorPlacement()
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
