/*
 * One smoke particle: start shows it and launches it at half the given speed with a gravity of -2,
 * and update ages it, hides it once the shared lifetime is reached and steps through a 4 by 4
 * sprite sheet.
 */
package com.dorrenix.snowrallycommon;

import unnamed.Appearance;
import unnamed.Body;
import unnamed.Group3D;
import unnamed.Matrix4;

public final class SmokePuff {
    private Body animator = new Body();

    public Group3D model;
    public static float lifetime = 0.8f;

    // elapsed lifetime (cycled)
    private float age = 0.0f;
    
    public Appearance appearance;
    
    public SmokePuff(Group3D model)
    {
        this.model = model;
    }
    
    public final void start(float velocity, Matrix4 rotation)
    {
        model.visible = true;
        animator.init(model, velocity * 0.5f, rotation, 1.0f);
        animator.gravity = -2.0f;
        age = 0.0f;
    }
    
    public final void update(float delta) {
        age += delta;
        if (age >= lifetime) {
            age = 0.0f;
            model.visible = false;
            animator.velocityScale = 0.0f;
            return;
        }

        animator.step(delta, false);

        // advance in the spritesheet
        int frame = (int) (16.0f * age / lifetime);
        // frame runs 0..15; at half the lifetime it is 8, giving uOffset 0 and vOffset 2 << 14.
        appearance.uOffset = (frame % 4) << 14;
        appearance.vOffset = (frame / 4) << 14;
    }
}
