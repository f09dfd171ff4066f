package com.dorrenix.snowrallycanadajava;

/**
 * Plain counters and times. The constructor sets every field to zero.
 */
final class Timing
{

    Timing()
    {
        frames = 0;
        elapsed = 0.0F;
        retries = 0;
        delay = 0.0F;
        weight = 0.0F;
        scale = 0.0F;
    }

    int frames;
    float elapsed;
    int retries;
    float delay;
    float weight;
    float scale;
}
