/*
 * Builds the arena view and projection matrices each frame for a flat play field seen by a camera
 * on the Z axis. updateCamera picks a target eye position (the centre of the player's projectiles,
 * or the player, depending on touch mode). It adds the user look offset set through
 * moveLook/setLook, clamps the view inside the arena boundary, eases sudden jumps, and then writes
 * arena_VMatrix and arena_VPMatrix. unproject reads those same matrices and the viewport, so it
 * reflects the last updateCamera call. Eye X/Y hold the negated world position, because the view
 * matrix shifts the world by them.
 */
package fenvetix.postero.provider;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.drawable.Ship;

public class Camera {
	private PointF touchPoint;

    private int[] viewport = new int[4];
    /**
     * Combined projection times view matrix, rebuilt at the end of every updateCamera; it is
     * public so drawing code can read it directly.
     */
    public final float[] arena_VPMatrix = new float[16];
    public final float[] arena_VMatrix = new float[16];
    /**
     * Frustum from calcView's bounds, recomputed only when eyeZ changes within an update.
     */
    public final float[] mProjMatrix = new float[16];

    private float eyeZ = 10f;
    float eyeX;
    float eyeY;

    private float maxExeX = 7f;
    private float maxExeY = 5f;

    private float oldEyeZ;

    private final float initEyeZ = 10.6f;
    private final float minEyeZ = 4f;
    /**
     * Zoom is thus limited to 4 to 15 units from the arena plane.
     */
    private final float maxEyeZ = initEyeZ + 4.4f;

	private float initFOVX = 5f;
	private float initFOVY = 2;

    float newEyeZ = 0;
    float newD2 = 0f;
	private final float maxDeltaPerS = 5f;

    public float perspectiveNear = 6f;
    public float perspectiveFar = 14f;//universe far boundary in world

	/**
	 * -999 marks "no previous frame"; easing is skipped until one updateCamera call has stored a
	 * real eye position.
	 */
	float prevEyeX = -999;
	float prevEyeY;
	float prevEyeZ;

    float eyeEaseElapsed = 0f;
    float eyeZeaseElapsed = 0f;
    /**
     * Ease durations and start points use -999 as "unset"; the checks compare against -998, so a
     * fresh start point is captured on the first eased frame.
     */
    float easeDuration = -999f;
    float eyeZeaseDuration = -999f;
    float easeFromX = -999f;
    float easeFromY = -999f;
    float easeFromZ = -999f;
	boolean blnNewTarget = false;
    float targetX;
    float targetY;
    float targetZ;
    float[] nearPos = new float[4];
    float[] farPos = new float[4];
    float left, right, bottom, top;
    private float _sRatio;
    float theta;                   //temp var.

    /**
     * the initial values of Theta at the initial zoom level
     */
	private float initThetaX;
	private float initThetaY;

	/**
	 * Must run on a thread with a current GL context, since it sets the viewport. maxExeX/Y become
	 * the boundary minus the initial half-field, so maxExe + initFOV equals the boundary used by
	 * every clamp: a boundary of 12 and a FOV of 5 give a drift of 7.
	 */
	public Camera(int width, int height, float boundaryX, float boundaryY, float initFOVX, float initFOVY) {
		_sRatio = (float) width / height;

        this.initFOVX = initFOVX;
        this.initFOVY = initFOVY;

        maxExeX = boundaryX - initFOVX;
        maxExeY = boundaryY - initFOVY;

        // The tangent of these angles is initFOV/initEyeZ, so eyeZ*tan(theta) gives the visible
        // half-extent at any zoom, equal to initFOVX at eyeZ 10.6.
        initThetaX = (float) Math.atan(initFOVX / initEyeZ);
        initThetaY = (float) Math.atan(this.initFOVY / initEyeZ);

        // A fixed 30-degree vertical field of view; the frustum bounds depend only on it and the
        // aspect ratio.
        calcView(30);
        viewport = new int[]{0, 0, width, height};

        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * The half-height at the near plane is tan(fov/2)*near: for 30 degrees and near 6 that is
     * about 1.61, and with a 16:9 ratio the half-width is about 2.86.
     */
    private void calcView(float fov) {
        float fov2 = (float) (Math.tan(fov * Math.PI / 360.0f) * perspectiveNear);

        top = fov2;
        bottom = -top;
        left = bottom * _sRatio;
        right = _sRatio * fov2;
    }

    private float _lookX;
    private float _lookY;
    private float _lookZ;

    public void resetLook() {
        _lookX = _lookY = _lookZ = 0;
    }

    /**
     * Accumulates look offsets; updateCamera may shrink _lookX/_lookY when they would push the
     * view past the arena edge.
     */
    public void moveLook(float dx, float dy, float dz) {
        _lookX += dx;
        _lookY += dy;
        _lookZ += dz;
    }

    /**
     * A null argument leaves that axis unchanged, so callers can set a single axis.
     */
    public void setLook(Float x, Float y, Float z) {
        if (x != null)
            _lookX = x;
        if (y != null)
            _lookY = y;
        if (z != null)
            _lookZ = z;
    }

    public float getLookX() {
        return _lookX;
    }

    public float getLookY() {
        return _lookY;
    }

    public void updateCamera(Ship player
            , MyRenderer.TouchMode touchMode
            , boolean playerTouchDown
            , ArrayList<IWeapon> projectiles
            , ArrayList<Projectile> enemyProjectiles
            , double elapsedTimeSecs) {
        // Kept to tell whether eyeZ changed this frame, which decides whether the frustum must be
        // rebuilt.
        oldEyeZ = this.eyeZ;
        newEyeZ = 0;
        newD2 = 0;

        // if there is ammo on screen, only the ammo will be used for camera pos calc
        boolean blnOnlyAmmo = touchMode == MyRenderer.TouchMode.none || touchMode == MyRenderer.TouchMode.secondaryFireWeapon;
        // The loop walks projectiles only when that list is present; enemy projectiles alone
        // still open this branch.
        if (blnOnlyAmmo && ((projectiles != null && projectiles.size() > 0) || (enemyProjectiles != null && enemyProjectiles.size() > 0))) {
            float minX = 0, maxX = 0, minY = 0, maxY = 0, minX2 = 0, maxX2 = 0, minY2 = 0, maxY2 = 0;
            boolean blnFirstProj = true;
            // The bounding box covers only player entries that are Projectile; other IWeapon kinds
            // and enemy projectiles do not widen it.
            if (projectiles != null) for (IWeapon weapon : projectiles) {
                if (weapon instanceof Projectile) {
                    Vector3D pos = ((Projectile) weapon).position;

                    if (blnFirstProj) {
                        minX = pos.x;
                        maxX = pos.x;
                        minY = pos.y;
                        maxY = pos.y;
                        blnFirstProj = false;
                    } else {
                        if (pos.x < minX) minX = pos.x;
                        if (pos.x > maxX) maxX = pos.x;
                        if (pos.y < minY) minY = pos.y;
                        if (pos.y > maxY) maxY = pos.y;
                    }
                }
            }

            minX2 = minX;
            maxX2 = maxX;
            minY2 = minY;
            maxY2 = maxY;

            // With no Projectile among the player's projectiles, eyeX/eyeY keep the previous
            // frame's values.
            if (!blnFirstProj) {
                // Centre of the box, negated for the view translation: projectiles spanning x 2..6
                // give eyeX -4.
                eyeX = (minX + ((maxX - minX) / 2f));
                eyeY = (minY + ((maxY - minY) / 2f));
                eyeX = -eyeX;
                eyeY = -eyeY;
            }

            boolean blnNewEye = false;
            if (maxX > initFOVX) {
                theta = (float) Math.atan(initFOVX / initEyeZ);
                newEyeZ = (float) (maxX / Math.tan(theta));
                blnNewEye = true;
            }

            if (maxY > initFOVY) {
                theta = (float) Math.atan(initFOVY / initEyeZ);
                newD2 = (float) (maxY / Math.tan(theta));
                if (newD2 > newEyeZ) newEyeZ = newD2;
                blnNewEye = true;
            }
            if (blnNewEye) {
                eyeX = -(minX2 + ((maxX2 - minX2) / 2f));
                eyeY = -(minY2 + ((maxY2 - minY2) / 2f));
            }

            if (newEyeZ < eyeZ) newEyeZ = eyeZ;

        } else if (touchMode != MyRenderer.TouchMode.none) {
            // zoom out far enough to keep the player in view

            if (Math.abs(player.position.x) > initFOVX) {
                theta = (float) Math.atan(initFOVX / initEyeZ);
                newEyeZ = (float) (Math.abs(player.position.x) / Math.tan(theta));
            }
            if (Math.abs(player.position.y) > initFOVY) {
                theta = (float) Math.atan(initFOVY / initEyeZ);
                newD2 = (float) (Math.abs(player.position.y) / Math.tan(theta));
                if (newD2 > newEyeZ) newEyeZ = newD2;
            }

            // Outside the ammo case, any touch mode centres on the player; with TouchMode.none and
            // no projectiles, the eye keeps its previous X/Y.
            eyeX = -player.position.x;
            eyeY = -player.position.y;
        }

        if (newEyeZ > initEyeZ) {
            eyeZ = newEyeZ;
        } else {
            eyeZ = initEyeZ;
        }

        eyeZ = initEyeZ + _lookZ;

        // Keeps the look zoom within 4..15; for example, a _lookZ of 6 gives 16.6, which is cut to
        // 15.
        if (eyeZ > maxEyeZ) eyeZ = maxEyeZ;
        if (eyeZ < minEyeZ) eyeZ = minEyeZ;

        float maxXDrift;
        float maxYDrift;

        maxXDrift = maxExeX;

        maxYDrift = maxExeY;

        // keep the visible field within the arena bounds
        float viewX = (float) Math.abs(eyeZ * Math.tan(initThetaX));
        float viewY = (float) Math.abs(eyeZ * Math.tan(initThetaY));

        // |eyeX| plus the visible half-width may not exceed the boundary (maxXDrift + initFOVX).
        // With boundary 12, viewX 5 and eyeX -9, the sum is 14, so eyeX becomes -7, keeping its
        // sign.
        if ((Math.abs(eyeX) + viewX) > (maxXDrift + initFOVX)) //limit x axis by the same amount
        {
            eyeX = ((Math.signum(eyeX) * ((maxXDrift + initFOVX) - viewX)));
        }

        if ((Math.abs(eyeY) + viewY) > maxYDrift + initFOVY) {
            eyeY = ((Math.signum(eyeY) * ((maxYDrift + initFOVY) - viewY)));
        }

        // Look is added only in touch modes. Each look axis is first shrunk by its overshoot so
        // eye plus look stays inside the boundary: eyeX -7, lookX -2, viewX 5 and boundary 12
        // overshoot by 2, leaving lookX at 0.
        if (touchMode != MyRenderer.TouchMode.none) {
            //take the look amount into account

            if ((Math.abs(eyeX + _lookX) + viewX) > (maxXDrift + initFOVX)) //limit x axis by the same amount
            {
                _lookX -= (Math.signum(_lookX) * Math.abs((Math.abs(eyeX + _lookX) + viewX) - (maxXDrift + initFOVX)));
            }

            if ((Math.abs(eyeY + _lookY) + viewY) > (maxYDrift + initFOVY)) {
                _lookY -= (Math.signum(_lookY) * Math.abs((Math.abs(eyeY + _lookY) + viewY) - (maxYDrift + initFOVY)));
            }

            eyeX += (_lookX);
            eyeY += (_lookY);
        }

        //do ease

        blnNewTarget = false;

        // Easing runs only once a previous frame exists; otherwise all ease state is reset.
        if (prevEyeX > -998) {

            // An X/Y ease starts when the squared displacement divided by elapsed seconds exceeds
            // 25, and it continues while elapsed time stays under the stored duration. For
            // example, a 1-unit jump in 0.016 s gives 62.5, so the camera eases instead of
            // snapping.
            if ((eyeEaseElapsed + elapsedTimeSecs < easeDuration) || (((eyeX - prevEyeX) * (eyeX - prevEyeX) + (eyeY - prevEyeY) * (eyeY - prevEyeY)) / elapsedTimeSecs > 5 * 5)) {
                //ease is in progress

                //new target found
                if (easeFromX < -998) {
                    easeFromX = prevEyeX;
                    targetX = eyeX;
                }
                if (easeFromY < -998) {
                    easeFromY = prevEyeY;
                    targetY = eyeY;
                }
                // The duration is the jump distance over 5 units per second, so a jump of 1 takes
                // 0.2 s.
                if (easeDuration < -998) {
                    float a = (eyeX - easeFromX) * (eyeX - easeFromX);
                    float b = (eyeY - easeFromY) * (eyeY - easeFromY);
                    float c = (float) Math.sqrt(a + b);
                    easeDuration = c / maxDeltaPerS;
                }
                eyeEaseElapsed += elapsedTimeSecs;
                // If the target keeps moving, elapsed time can pass the duration; nudging the
                // duration just past elapsed keeps it above the elapsed time passed to
                // easeInOutQuad.
                if (easeDuration < eyeEaseElapsed) easeDuration = eyeEaseElapsed + Float.MIN_VALUE;

                // The end value is the current eyeX rather than the stored target, so a moving
                // target is followed while the start stays fixed at easeFromX.
                eyeX = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromX, eyeX - easeFromX, easeDuration);
                eyeY = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromY, eyeY - easeFromY, easeDuration);
            } else {
                //no ease in progress
                eyeEaseElapsed = 0;
                easeDuration = -999;
                easeFromX = -999;
                easeFromY = -999;
            }

            // Zoom eases on its own clock when eyeZ changes faster than 5 units per second; its
            // duration is the size of the change divided by 5.
            if ((eyeZeaseElapsed + elapsedTimeSecs < eyeZeaseDuration) || (Math.abs(eyeZ - prevEyeZ) / elapsedTimeSecs > maxDeltaPerS)) {
                //ease is in progress

                //new target found
                if (easeFromZ < -998) {
                    easeFromZ = prevEyeZ;
                    targetZ = eyeZ;
                }

                eyeZeaseElapsed += elapsedTimeSecs;
                if (eyeZeaseDuration < -998) eyeZeaseDuration = Math.abs(eyeZ - easeFromZ) / maxDeltaPerS;
                if (eyeZeaseDuration < eyeZeaseElapsed) eyeZeaseDuration = eyeZeaseElapsed + Float.MIN_VALUE;

                eyeZ = MathUtils.easeInOutQuad(eyeZeaseElapsed, easeFromZ, eyeZ - easeFromZ, eyeZeaseDuration);

            } else {
                //no ease in progress
                eyeZeaseElapsed = 0;
                eyeZeaseDuration = -999;
                easeFromZ = -999;
            }
        } else {
            eyeEaseElapsed = 0;
            eyeZeaseElapsed = 0;
            easeFromX = -999;
            easeFromY = -999;
            easeFromZ = -999;
            easeDuration = -999;
            eyeZeaseDuration = -999;
        }

        // eyeZ may have changed during easing, so the visible extent is recomputed and the bounds
        // are applied again.
        viewX = (float) Math.abs(eyeZ * Math.tan(initThetaX));
        viewY = (float) Math.abs(eyeZ * Math.tan(initThetaY));

        if ((Math.abs(eyeX) + viewX) > (maxXDrift + initFOVX)) //limit x axis by the same amount
        {
            eyeX = ((Math.signum(eyeX) * ((maxXDrift + initFOVX) - viewX)));
        }

        if ((Math.abs(eyeY) + viewY) > (maxYDrift + initFOVY)) {
            eyeY = (Math.signum(eyeY) * ((maxYDrift + initFOVY) - viewY));
        }

        // eyeX already includes the look from the first pass. It is removed, the look is shrunk
        // again against the eased position, and then it is added back.
        if (touchMode != MyRenderer.TouchMode.none) {
            //take the look amount into account

            eyeX -= _lookX;
            eyeY -= _lookY;

            if ((Math.abs(eyeX + _lookX) + viewX) > (maxXDrift + initFOVX)) //limit x axis by the same amount
            {
                _lookX -= (Math.signum(_lookX) * Math.abs((Math.abs(eyeX + _lookX) + viewX) - (maxXDrift + initFOVX)));
            }

            if ((Math.abs(eyeY + _lookY) + viewY) > (maxYDrift + initFOVY)) {
                _lookY -= (Math.signum(_lookY) * Math.abs((Math.abs(eyeY + _lookY) + viewY) - (maxYDrift + initFOVY)));
            }

            eyeX += (_lookX);
            eyeY += (_lookY);
        }

        // The far plane sits one unit behind the arena plane at z 0, so it follows the zoom.
        perspectiveFar = eyeZ + 1f;//moving universe

        // Since the far plane depends on eyeZ, the frustum needs rebuilding only when eyeZ differs
        // from its value at the start of this call.
        if (oldEyeZ != eyeZ) {
            Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, perspectiveNear, perspectiveFar);
        }

        // The eye sits on the Z axis looking at the origin with Y up; the world is then shifted by
        // eyeX/eyeY instead of the eye moving.
        Matrix.setLookAtM(arena_VMatrix, 0, 0, 0, eyeZ, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        Matrix.translateM(arena_VMatrix, 0, eyeX, eyeY, 0.0f);
        Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);

        // Stored after all clamps and look offsets, so the next frame's ease test measures the
        // movement actually shown.
        prevEyeX = eyeX;
        prevEyeY = eyeY;
        prevEyeZ = eyeZ;
    }

    /**
     * unproject a screen touch point into the game world
     *
     * @param screenX screen side touch position
     * @param screenY screen side touch position
     * @return the touch point in world coordinates (the previous one if unprojecting fails)
     */
    public PointF unproject(float screenX, float screenY) {
        // Window depths 0 and 1 map to the near and far planes through the matrices from the last
        // updateCamera; until one call succeeds, the return is null.
        boolean successNearPos = (GLU.gluUnProject(screenX + 0f, screenY, 0f, arena_VMatrix, 0, mProjMatrix, 0, viewport, 0,
                nearPos, 0) == GLES20.GL_TRUE);
        boolean successFarPos = (GLU.gluUnProject(screenX + 0f, screenY, 1f, arena_VMatrix, 0, mProjMatrix, 0, viewport, 0,
                farPos, 0) == GLES20.GL_TRUE);

        if (successNearPos && successFarPos) {
            nearPos = UtilsGL.convertTo3d(nearPos);
            farPos = UtilsGL.convertTo3d(farPos);

            if (touchPoint == null) touchPoint = new PointF();

            touchPoint.x = (farPos[0] - nearPos[0]) / (perspectiveFar - perspectiveNear) * nearPos[2] + nearPos[0];
            touchPoint.y = -((farPos[1] - nearPos[1]) / (perspectiveFar - perspectiveNear) * nearPos[2] + nearPos[1] + (prevEyeY * 2f));
        }
        return touchPoint;
    }

    /**
     * Positive when zoomed out past 10.6 and negative when zoomed in; for example, eyeZ 12.6 gives
     * 2.
     */
    public float getEyeZDiff() {
        return eyeZ - initEyeZ;
    }
}
