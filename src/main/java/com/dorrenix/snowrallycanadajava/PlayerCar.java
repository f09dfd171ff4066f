/*
 * Drives one car each frame along a closed list of track points. update first moves segmentIndex
 * to whichever neighbouring track point is nearer, then counts checkpoints and laps, then lets the
 * autopilot turn and pace the car, and finally runs the physics: ground trace, airborne state,
 * tilt, shadow, border collision, drag and motion.move. steer, accelerate and brake change
 * steering and velocity; the autopilot calls them, and so can other code. All steps share motion
 * and the temp vectors, rotations and transforms, so each step overwrites what the previous one
 * left there.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GameHelper;
import com.dorrenix.snowrallycommon.Vehicle;

import unnamed.ArrayUtil;
import unnamed.AxisAngle;
import unnamed.Matrix4;
import unnamed.Model;
import unnamed.Node;
import unnamed.Quaternion;
import unnamed.Sound;
import unnamed.Vector3;

/**
 * The player's car: follows the track segments, counts checkpoints and laps,
 * handles steering, speed, ground contact and the track borders.
 */
public final class PlayerCar extends Vehicle
{
	private RaceScene track;
	/**
	 * Set from the traced ground triangle's index, or to ±5 when no ground is hit; any nonzero
	 * value means skidding, and it is compared against the track's left and right borders.
	 */
	private int steerAngle;
	private boolean skidding;
	/**
	 * Seconds spent airborne while the model is visible; it is reset on landing, and a landing
	 * after more than 0.25 s plays the bang sound.
	 */
	private float airTime;
	
    public PlayerCar(String name, String resourcePath, String textureFilename, RaceScene characterControl)
    {
    	super();
        this.track = characterControl;
        motion.acceleration = 15F;
        motion.cruiseSpeed = 37.52F;
        motion.grip = 0.6F;
        // The car starts under autopilot when the app is in exercise mode.
        autopilot = track.app.isInExercise;
        airTime = 0F;
        checkpointIndex = 0;
        // lap is the number of laps still to drive, and checkpointIndex runs from 0 to 4.
        lap = track.lapCount;
        load(track, resourcePath, textureFilename, 3.2F, track.app.graphicsEngineType);
        initFumes(track, resourcePath, 1F);
    }

    public final void update(float elapsedTime)
    {
        Vector3[] trackPoints = track.trackPoints;
        // Index of the next segment, wrapped into range by GameHelper.wrap so the closed track
        // continues past its last point.
        int idxn = GameHelper.wrap(segmentIndex + 1, 0, track.segmentCount);
        tempVector.difference(trackPoints[idxn], motion.position);
        // Squared distance in the horizontal plane only; comparing squares avoids a square root.
        float d1 = (tempVector.x * tempVector.x) + (tempVector.z * tempVector.z);
        tempVector.difference(trackPoints[segmentIndex], motion.position);
        float d0 = (tempVector.x * tempVector.x) + (tempVector.z * tempVector.z);
        // Moves at most one segment per frame, toward whichever neighbouring point is nearer than
        // the current one.
        if(d1 < d0)
        {
            segmentIndex = idxn;
            // trackPosition is the net number of segments passed and drops when stepping back.
            trackPosition += 1;
        } else
        if(!autopilot)
        {
            // Stepping back is done only without autopilot, so the autopilot never loses track
            // position.
            int idxp = GameHelper.wrap(segmentIndex - 1, 0, track.segmentCount);
            tempVector.difference(trackPoints[idxp], motion.position);
            if((d1 = (tempVector.x * tempVector.x) + (tempVector.z * tempVector.z)) < d0)
            {
                segmentIndex = idxp;
                trackPosition -= 1;
            }
        }
        if(!visible && track.isSkyReady)
        {
            model.visible = shadow.visible = track.isSegmentInRange(segmentIndex);
        }

        // five checkpoints per lap; the count runs backwards when driving the wrong way
        int checkpoint = track.checkpointIndices[checkpointIndex];
        // A checkpoint counts only while moving forward and before the race ends. Once finished is
        // set, no more are counted.
        if(checkpoint == segmentIndex && motion.velocity > 0F && !finished)
        {
            System.out.println("Passed checkpoint " + checkpointIndex + " at segment " + segmentIndex);
            // Driving the wrong way counts checkpoints down. Going below 0 wraps to 4 and gives a
            // lap back, and going past 4 wraps to 0 and takes one off. With lapCount 3, fifteen
            // forward passes bring lap to 0.
            if(wrongWay)
            {
                checkpointIndex -= 1;
            } else
            {
                checkpointIndex += 1;
            }
            if(checkpointIndex < 0)
            {
                checkpointIndex = 4;
                lap += 1;
            } else
            if(checkpointIndex >= 5)
            {
                checkpointIndex = 0;
                lap -= 1;
                System.out.println("Finished one lap.\n");
                if(lap == 0)
                {
                    finishTime = track.app.playTime;
                    // After the finish, the autopilot keeps driving the car.
                    autopilot = true;
                    finished = true;
                }
            }
        }
        motion.prepare(elapsedTime);

        // automatic driving towards the next track point
        if(autopilot && track.isSkyReady && !motion.airborne)
        {
            float dt = elapsedTime;
            tempVector.set(motion.heading);
            // Aims at the next track point; both vectors lose their y so the turn stays
            // horizontal.
            tempVector2.set(track.getTrackPoint(segmentIndex + 1));
            tempVector2.sub(motion.position);
            tempVector2.y = 0.0F;
            tempVector.y = 0.0F;
            float dd;
            Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
            tempRotation2.setIdentity();
            // Turns only part of the way per frame: with dt 0.05 the fraction is 0.15, and it
            // never exceeds 0.3.
            tempRotation2.slerp(tempRotation, Math.min(dt * 3F, 0.3F));
            tempTransform.setRotation(tempRotation2);
            motion.orientation.setProduct(tempTransform, motion.orientation);
            if(finished)
            {
                // Once finished, the car holds its speed near 10.
                if(motion.velocity > 10F)
                {
                    brake(dt);
                }
                else
                {
                	accelerate(dt);
                }
            }
            else if((dd = Math.abs(tempRotation2.y)) > 0.015F)
            {
                brake(dt);
            }
            else if(dd < 0.015F)
            {
                accelerate(dt);
            }
            // The steering rate is scaled down, and a ±0.004 dead zone releases the steering
            // (event 2).
            dt *= 0.12F;
            if(tempRotation2.y > 0.004F)
            {
                steer(1, dt);
            }
            else
            {
	            if(tempRotation2.y < -0.004F)
	            {
	                steer(0, dt);
	            }
	            else
	            {
	                steer(2, dt);
	            }
	        }
            // steer() has just set motion.steer; clearing it leaves steering to act only through
            // the yaw computed in the physics block.
            motion.steer = 0.0F;
        }
        /* update physics */
        {
	        float dt = elapsedTime;
	        Vector3[] tp = track.trackPoints;
	        Vector3 lastPosition = motion.lastPosition;
	        Vector3 position = motion.position;
	        Vector3 segment = track.trackDirections[segmentIndex];
	        Matrix4 orientation = motion.orientation;
	        // alignment of the heading with the reversed track direction
	        tempVector.set(-segment.x, -segment.y, -segment.z);
	        // Positive when the car faces against the track: negative values set wrongWay, values
	        // above 0.26 allow deflection at the border, and fov minus 0.2 scales speed there.
	        float fov = Vector3.dot(motion.heading, tempVector);
	        tempVector.set(position);
	        // The trace starts 10 units above the car; a hit leaves the ground point in tempVector
	        // and, in tempVector2, the vector the car's up axis is turned toward.
	        tempVector.y += 10F;
	
	        Node trackNode = null;
	        if((trackNode = (track.model.trace(tempVector, tempVector2, true))) != null)
	        {
	            Model trackModel = track.model;
	            // index % 20 >> 1 is 0..9, so 5 minus it is 5..-4, and positives are lowered by
	            // one, giving -4..4. For example, index 7 gives 3, then 2, then 1, and indices 8
	            // to 11 give 0.
	            steerAngle = 5 - (trackModel.lastHit.index % 20 >> 1);
	            if(steerAngle > 0)
	            {
	                steerAngle -= 1;
	            }
	
	            float groundY = tempVector.y;
	            float hity = groundY + smokeOffset;
	            boolean wasAirborne = motion.airborne;
	            float dd;
	            // Airborne when the ground height plus smokeOffset lies more than 0.1 below the
	            // car.
	            if((dd = hity - position.y) < -0.1F)
	            {
	                motion.airborne = true;
	            } else
	            {
	                motion.airborne = false;
	            }
	            boolean movePlayer;
	            if(!motion.airborne)
	            {
	                movePlayer = true;
	            } else
	            {
	                movePlayer = false;
	            }
	            // Tilt and shadow are computed only for a visible model.
	            if(model.visible)
	            {
		            tempVector.set(0.0F, 1.0F, 0.0F);
		            orientation.transformVector(tempVector);

		            Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
		            tempTransform.setRotation(tempRotation);

	                Matrix4 shadowMtx = shadow.transform;
	                shadowMtx.set(orientation);
	                shadowMtx.setProduct(tempTransform, shadowMtx);
	                // The shadow is tilted to the ground and placed 0.2 above it.
	                shadowMtx.setPosition(position.x, groundY + 0.2F, position.z);

	                if(movePlayer)
	                {
	                    if(!wasAirborne)
	                    {
	                    	tempRotation2.setIdentity();
	                        // Blends the ground tilt by the factor max(1 - 10·dt, 0); at dt 0.05
	                        // it keeps half the tilt, and from dt 0.1 it keeps the full tilt.
	                        tempRotation.slerp(tempRotation2, Math.max(1.0F - dt * 10F, 0.0F));
	                    } else
	                    if(airTime > 0.25F && !track.isTouchDevice)
	                    {
	                        Sound bang = track.bangSound;
	                        if(!bang.isPlaying())
	                        {
	                            Application.speaker.play(bang);
	                        }
	                    }
	                    airTime = 0.0F;
	                    tempTransform.setRotation(tempRotation);
	                    orientation.setProduct(tempTransform, orientation);
	
	                    // At top speed 46.9, dps is 0.08. Full steering of 1.15 then gives a yaw
	                    // of 0.046, which is above the 0.04 screech threshold.
	                    float dps = (0.08F * motion.velocity) / 46.9F;
	                    float yaw = ((steering * dps) * 0.50F);
	                    yaw = ArrayUtil.clamp(yaw, -0.25F, 0.25F);
	                    if(skidding)
	                    {
	                        yaw += ArrayUtil.randomRange(-dps, dps);
	                    }
	                    tempTransform.setRotationY(yaw);
	                    orientation.multiply(tempTransform);
	
	                    if(skidding)
	                    {
	                        // When skidding, yaw now holds the random roll, so the screech test
	                        // below uses that value.
	                        yaw = ArrayUtil.randomRange(-dps, dps);
	                        tempTransform.setRoll(yaw);
	                        orientation.multiply(tempTransform);
	                    }
	                    motion.slip = 0.0F;
	                    if(Math.abs(yaw) > 0.04F && !track.isTouchDevice)
	                    {
	                        Sound screechSnd = track.screechSound;
	                        if(!screechSnd.isPlaying())
	                        {
	                            Application.speaker.play(screechSnd);
	                        }
	                    }
	                } else
	                {
	                    // In the air, the car eases back toward world up at a slower rate of 2 per
	                    // second.
	                    airTime += dt;
	                    tempVector2.set(0.0F, 1.0F, 0.0F);
	                    Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
	                    tempRotation2.setIdentity();
	                    tempRotation.slerp(tempRotation2, Math.max(1.0F - dt * 2.0F, 0.0F));
	                    tempTransform.setRotation(tempRotation);
	                    orientation.setProduct(tempTransform, orientation);
	                }
	            }
	            if(movePlayer)
	            {
	                position.y = hity;
	            }
	        }
	        else
	        {
	            tempVector.difference(position, tp[segmentIndex]);
	            tempVector.cross(segment, tempVector);
	            // Without a ground hit, the cross product's sign tells which side of the segment
	            // the car is on; ±10 shifted right once gives ±5.
	            steerAngle = tempVector.y < 0.0F ? 10 : -10;
	            steerAngle >>= 1;
	        }
	        skidding = Math.abs(steerAngle) > 0;
	        boolean stopped = false;
	        if(steerAngle <= track.leftBorder || steerAngle >= track.rightBorder)
	        {
	            autoAccelerate = motion.velocity > 10F;
	            tempVector.difference(position, tp[segmentIndex]);
	            tempVector.cross(segment, tempVector);
	            float lposz = tempVector.y;
	            tempVector.set(motion.heading);
	            if(motion.velocity < 0.0F)
	            {
	                tempVector.scale(-1F);
	            }
	            tempVector.cross(segment, tempVector);
	            // The same sign means the direction of travel carries the car further toward the
	            // side it is already on.
	            if(lposz * tempVector.y > 0.0F)
	            {
	                // A player car not facing backward past 0.26 is stopped and put back. The
	                // autopilot, or a car facing backward past 0.26, is instead turned toward the
	                // track direction.
	                if(!autopilot && !(fov > 0.26F))
	                {
	                    // moving further out of the track: undo the move
	                    motion.velocity = 0.0F;
	                    // Going back to lastPosition undoes the move. stopped
	                    // keeps lastPosition from being overwritten below.
	                    position.set(lastPosition);
	                    stopped = true;
	                } else
	                {
	                    tempVector.set(0.0F, 0.0F, -1F);
	                    orientation.transformVector(tempVector);
	
	                    tempVector2.set(track.trackDirections[segmentIndex]);
	                    Quaternion.setRotationBetween(tempRotation, tempVector, tempVector2);
	                    // quaternion to axis and angle
	                    AxisAngle axis = tempAxisAngle;
	                    Quaternion rotation = tempRotation;
	                    float length;
	                    // A near-zero vector part gets a zero axis, which avoids dividing by zero.
	                    if((length = (float) Math.sqrt(rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z)) < 1e-10F)
	                    {
	                        axis.x = 0.0F;
	                        axis.y = 0.0F;
	                        axis.z = 0.0F;
	                    } else
	                    {
	                        float inverse = 1.0F / length;
	                        axis.x = rotation.x * inverse;
	                        axis.y = rotation.y * inverse;
	                        axis.z = rotation.z * inverse;
	                    }
	                    axis.angle = 2.0F * ArrayUtil.atan2(length, rotation.w);
	                    // The angle is taken from the quaternion and grows with speed: velocity 30
	                    // adds 0.06 rad. The speed loss that follows keeps 0.3 of the velocity
	                    // when fov is 0.5.
	                    axis.angle += motion.velocity * 0.00199999994F;
	                    tempTransform.setAxisRotation(axis);
	                    orientation.setProduct(tempTransform, orientation);
	                    // speed loss
	                    motion.velocity *= (fov - 0.2F);
	                }
	            }
	        }
	        if(!stopped)
	        {
	            if(!autopilot)
	            {
	                // Only a player car gets its wrongWay flag from facing direction.
	                wrongWay = fov < 0.0F;
	            }
	            lastPosition.set(position);
	        }
	        float td;
	        boolean isOff;
	        // Drag per second is 0.2, or 0.5 off the track on uneven ground, plus 0.4 when
	        // skidding. With dt 0.02 and td 0.6, velocity is multiplied by 0.988.
	        if((isOff = motion.offTrack && motion.flatness < 0.985F))
	        {
	            td = 0.5F;
	        } else
	        {
	            td = 0.2F;
	        }
	        if(skidding)
	        {
	            td += 0.4F;
	        }
	        motion.velocity *= 1.0F - dt * td;
	        if(motion.airborne)
	        {
	            motion.steer = 0.0F;
	        }
	        motion.move(dt);
	        animate(dt);
	        updateFumes(dt);
	        // The random threshold ranges from 9.38 to 37.52, so fumes never appear below 9.38 and
	        // always appear above 37.52.
	        if(model.visible && !motion.airborne && 46.9F * ArrayUtil.randomRange(0.2F, 0.8F) < motion.velocity)
	        {
	            emitFume(dt);
	        }
        }
    }

    /**
     * event 0 lowers steering, 1 raises it and 2 releases it. Steering moves at track.tilt per
     * second and is clamped to ±1.15. motion.steer follows it only above speed 0.1.
     */
    public final void steer(int event, float elapsedTime)
    {
        float magnitudeV = Math.abs(motion.velocity);
        if(event != 2)
        {
            // steering directions swap when reversing
            if(motion.velocity < 0.0F)
            {
                if(event == 0)
                {
                    event = 1;
                } else
                {
                    event = 0;
                }
            }
            if(event == 0)
            {
                steering += -elapsedTime * track.tilt;
                if(steering < -1.15F)
                {
                    steering = -1.15F;
                }
            } else
            if(event == 1)
            {
                steering += elapsedTime * track.tilt;
                if(steering > 1.15F)
                {
                    steering = 1.15F;
                }
            }
            if(magnitudeV > 0.1F)
            {
                motion.steer = steering;
            }
            return;
        }
        if(magnitudeV > 0.1F)
        {
            if(Math.abs(steering) < 0.005F)
            {
                steering = 0.0F;
            } else
            {
                // A release decays steering by max(1 - 10·dt, 0) per frame, which halves it at dt
                // 0.05, and snaps it to 0 below 0.005.
                steering *= Math.max(1.0F - elapsedTime * 10F, 0.0F);
            }
            motion.steer = steering;
        } else
        {
            motion.steer = 0.0F;
        }
    }

    public final void coast()
    {
        // Clears both the stored and the applied steering at once.
        motion.steer = 0.0F;
        steering = 0.0F;
    }

    /**
     * Accelerates at 15 per second up to top speed 46.9. autoAccelerate marks speed above 10.
     */
    public final void accelerate(float elapsedTime)
    {
        motion.velocity += elapsedTime * 15F;
        if(motion.velocity > 46.9F)
        {
            motion.velocity = 46.9F;
        }
        autoAccelerate = motion.velocity > 10F;
    }

    public final void brake(float elapsedTime)
    {
        motion.velocity -= elapsedTime * 15F;
        // The brake sound plays only above 95% of top speed (44.555 of 46.9), and not on touch
        // devices.
        if(motion.velocity > 44.555F && !track.isTouchDevice)
        {
            Sound br = track.brakeSound;
            if(!br.isPlaying())
            {
                Application.speaker.play(br);
            }
        }
        // Braking past zero reverses the car, down to -8.
        if(motion.velocity < -8F)
        {
            motion.velocity = -8F;
        }
        autoAccelerate = false;
    }
}
