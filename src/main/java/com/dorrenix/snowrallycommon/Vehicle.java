/*
 * Base vehicle that owns a race car's model, shadow, smoke and wheel animation, while subclasses
 * supply driving through the abstract control methods. load fetches the 3DS model and its
 * textures, caches the body and wheel nodes, derives size-based values and adds model and shadow
 * to the render context; initFumes builds a pool of ten smoke puffs that emitFume recycles and
 * updateFumes advances; animate spins and steers the wheels from motion.velocity and steering. The
 * static temporaries are shared by all vehicles and serve only as scratch space within one call.
 */
package com.dorrenix.snowrallycommon;

import unnamed.Appearance;
import unnamed.Quaternion;
import unnamed.GlRenderer;
import unnamed.Group3D;
import unnamed.AxisAngle;
import unnamed.Matrix4;
import unnamed.Motion;
import unnamed.Node;
import unnamed.Shadow;
import unnamed.SoftRenderer;
import unnamed.Texture;
import unnamed.Vector3;

/**
 * Base vehicle class. Stores vehicle 3D model, physics, active/visible state.
 */
public abstract class Vehicle
{
    public Motion motion;
    
    // model flags
    public boolean visible;
    public boolean finished;
    
    public Group3D model;
    public Group3D shadow;
    public float smokeOffset;
    public boolean autopilot;

    public float finishTime;
    public float steering;
    
    // model nodes (from 3ds file)
    private Node bodyNode;
    private Node frontLeftWheelNode;
    private Node frontRightWheelNode;
    private Node rearLeftWheelNode;
    private Node rearRightWheelNode;
    private Appearance bodyAppearance;
    private Appearance wheelAppearance;
    
    public int checkpointIndex;
    public int lap;
    // wheel animation data
    private float wheelRotation;
    private float wheelSpinFactor;
    private Matrix4 rotation = new Matrix4();
    
    // smoke fumes
    private float smokeTimer = 0;
    private SmokePuff fumes[] = null;
    /**
     * Computed once per vehicle from the lifetime at construction; with the initial 0.8 that is
     * 0.08 s between puffs.
     */
    private float smokeInterval = SmokePuff.lifetime / 10.0f;
    
    public int trackPosition;
    public int segmentIndex;
    
    private float bodyX, bodyY, bodyZ; // model dimensions
    
    // local temporaries
    protected static Vector3 tempVector = new Vector3();
    protected static Matrix4 tempTransform = new Matrix4();
    protected static Quaternion tempRotation = new Quaternion();
    protected static Quaternion tempRotation2 = new Quaternion();
    protected static AxisAngle tempAxisAngle = new AxisAngle();
    protected static Vector3 tempVector2 = new Vector3();

    public boolean autoAccelerate;
    
    public Vehicle() {
        motion = new Motion();
        
        autoAccelerate = false;
        wrongWay = false;

        finishTime = 0.0f;
        steering = 0.0f;
        wheelRotation = 0.0f;
        
        visible = false;
        finished = false;
    }
    
    public final void release() {
        model = null;
        shadow = null;
        motion = null;
    }
    
    public abstract void update(float delta);
    public abstract void coast();
    public abstract void steer(int direction, float delta);
    public abstract void accelerate(float delta);
    public abstract void brake(float delta);
    
    // vehicle setup: load model, init texture & animation
    public final void load(GameScreen context, String path, String name,
                   float scaling, int lodLevel)
    {
        model = context.models.load(path, name + ".3DS", 3.2f, context.animations);
        model.userData = this;
        model.renderMode = 0;

        context.renderContext.add(name, model);
        
        // remove dummy objects from vehicle model
        String DUMMY_NAME = "dummy";
        Node dummy = model.getObject(DUMMY_NAME);
        // A dummy object, when present, is detached from both the model's object list and its
        // group.
        if (dummy != null) {
            model.objects.remove(dummy);
            dummy.group = null;
        }
        
        bodyNode = model.getObject("body");
        frontLeftWheelNode = model.getObject("flwheel");
        frontRightWheelNode = model.getObject("frwheel");
        rearLeftWheelNode = model.getObject("rlwheel");
        rearRightWheelNode = model.getObject("rrwheel");
        
        bodyAppearance = model.getMaterial("body");        
        wheelAppearance = model.getMaterial("wheel");
        
        bodyAppearance.texture = context.animations.load(path, name + ".jpg", true);
        Texture tWheel = context.animations.load( path, "common/wheel.gif", true);
        wheelAppearance.texture = tWheel;
        // The wheel image serves as both main and detail texture, with its scale taken from the
        // loaded bitmap.
        wheelAppearance.detailTexture = tWheel;
        wheelAppearance.textureScale = wheelAppearance.texture.bitmap.scale;
        wheelAppearance.wrapMode = 1;
        
        model.setVisible(true);
        model.setLod(lodLevel);

        // Level 0 leaves the model as loaded; 1 prepares it for the software renderer and any
        // higher level for the GL renderer, each followed by a rebuild.
        if (lodLevel > 0)
        {
            if (lodLevel == 1)
            {            
                SoftRenderer.prepare(model);
            } else {
                GlRenderer.prepare(model);
            }
            model.rebuild();
        }

        // remember model geometry
        bodyX = bodyNode.size.x;
        bodyY = bodyNode.size.y;
        bodyZ = bodyNode.size.z;
        smokeOffset = bodyY * 0.6f;
        // Reciprocal of the wheel radius, taken as half the front-left wheel's y size: a wheel 0.6
        // tall gives 1 / 0.3, about 3.33, which animate uses to turn distance travelled into spin.
        wheelSpinFactor = 1.0f / (frontLeftWheelNode.size.y * 0.5f);
        
        // init shadow texture
        Texture tShadow = context.animations.load(path, "common/shadow.gif", true);
        
        // Shadow quad size scales with the body's x and z extents: 2 by 4 gives 120 by 220.
        shadow = new Shadow(0.01f,
                (int) (bodyX * 60), (int) (bodyZ * 55), 1, null, tShadow);
        shadow.renderMode = 0;
        // The shadow alpha value depends on whether the software renderer is used (level 1).
        if (lodLevel == 1)
        {
            shadow.setAlpha(65536.0f);
        } else {
            shadow.setAlpha(0.01f);
        }
        shadow.setDirty(true);
        
        Appearance s_appearance = ((Shadow) shadow).getAppearance();       
        s_appearance.blendMode = 0;
        s_appearance.transparent = true;
        
        context.renderContext.add("shadow", shadow);
    }
    
    /**
     * emitFume expects the pool built here. Sets the shared lifetime to 0.5 s for every puff,
     * gives the three smoke images out in turn (puff i gets image i % 3), darkens each puff's
     * first color values with shiftColors and keeps every puff hidden until emitted.
     */
    public final void initFumes(GameScreen context,
                        String path, float scaling)
    {
        SmokePuff.lifetime = 0.5f;
        fumes = new SmokePuff[10];
        Texture tFume[] = new Texture[3];
        tFume[0] = context.animations.load( path, "common/smoke1.jpg", true);
        tFume[1] = context.animations.load( path, "common/smoke2.jpg", true);
        tFume[2] = context.animations.load( path, "common/smoke3.jpg", true);
        
        for (int i = 0; i < fumes.length; ++i)
        {
            // fume particle model
            fumes[i] = new SmokePuff (
             new Shadow(0.01f, 100, 90, 2, null, tFume[i % 3]));
            // fume particle surface description
            Shadow f_model = (Shadow) fumes[i].model;
            f_model.getMesh().alpha = 65536.0f;
            
            fumes[i].appearance = f_model.getAppearance();
            fumes[i].appearance.blendMode = context.smokeColor;
            fumes[i].appearance.texture = null;
            GameHelper.shiftColors(f_model);
            f_model.renderMode = 2;
            f_model.visible = false;
        }
        for (int i = fumes.length - 1; i >= 0; --i)
        {
            context.renderContext.add("fume", fumes[i].model);
        }
    }
    
    public boolean wrongWay;
    /**
     * Each time the timer passes smokeInterval it resets and launches at most one hidden puff from
     * a point 0.2 body heights down and half a body length back in model space, carrying the
     * model's orientation and the current speed; if every puff is still visible, nothing is
     * emitted for that interval.
     */
    public final void emitFume(float delta)
    {
        smokeTimer += delta;
        if (smokeTimer > smokeInterval)
        {
            smokeTimer = 0.0f;
            float y, z;
            y = -bodyY * 0.2f;
            z = bodyZ * -0.5f;
            for (int i = 0; i < fumes.length; ++i)
            {
                SmokePuff fume = fumes[i];
                if (!fume.model.visible)
                {
                    tempVector.set(0.0f, y, z);
                    model.transform.transformPoint(tempVector);
                    // Copies the model orientation, then replaces only its position with the
                    // transformed emission point.
                    tempTransform.set(model.transform);
                    tempTransform.setPosition(tempVector);
                    fume.start(motion.velocity, tempTransform);
                    break;
                }
            }
        }
    }
    
    
    /**
     * Hidden puffs are skipped, so only launched ones age; fumes is null until initFumes runs.
     */
    public final void updateFumes(float delta)
    {
        if (fumes == null) {
            return;
        }
        for (int i = 0; i < fumes.length; ++i)
        {
            SmokePuff fume = fumes[i];
            if (!fume.model.visible) {
                continue;
            }
            fume.update(delta);
        }
    }
    
    
    
    /**
     * Wrapping the rotation between the two origin translations keeps the wheel's hub fixed while
     * it turns; without them the wheel would swing around the model origin.
     */
    private void applyWheelTransform(Node node, float steering)
    {
        Matrix4 transform = node.transform;        
        float ox = node.origin.x;
        float oy = node.origin.y;
        float oz = node.origin.z;
        
        // local model transformation:
        // 1) move model origin to world origin
        // 2) apply steering and wheel rotation
        // 3) shift the model back to original origin
        
        transform.setTranslation(ox, oy, oz);

        if (steering != 0.0f)
        {
            tempTransform.setRotationY(steering);
            transform.multiply(tempTransform);
        }
        transform.multiply(rotation);
        tempTransform.setTranslation(-ox, -oy, -oz);
        transform.multiply(tempTransform);
        
        // While the suspension is compressed the wheel is lowered by 3% of the body height.
        if (motion.suspensionCompressed == true) {
            transform.ty -= bodyY * 0.03f;
        }
    }
    
    public final void animate(float delta) {
        // Front wheels turn by 0.3 of the steering value; when reversing the sign flips, so
        // steering 1.0 at negative velocity gives -0.30.
        float turn = 0.30f * steering;
        if (motion.velocity < 0.0f) {
            turn = -turn;
        }
        // Spin grows by velocity times time over radius: velocity 10, delta 0.02 and factor 3.33
        // add about 0.67.
        wheelRotation += motion.velocity * delta * wheelSpinFactor;
        rotation.setRotationX(wheelRotation);
        applyWheelTransform(frontLeftWheelNode, turn);
        applyWheelTransform(frontRightWheelNode, turn);
        applyWheelTransform(rearLeftWheelNode, 0);
        // The rear wheels share the unsteered spin, and rotation about X leaves x untouched, so
        // the x part of the origin cancels; the rear-left matrix, suspension offset included, then
        // also fits the rear-right wheel when both share origin y and z.
        rearRightWheelNode.transform.set(rearLeftWheelNode.transform);
    }
}
