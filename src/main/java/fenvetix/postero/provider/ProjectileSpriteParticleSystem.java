/*
 * Runs a fixed pool of particles that move between an invisible and a visible list. Each update
 * ages the system, moves visible particles, optionally applies gravity, and interpolates scale,
 * opacity, colour and rotation by particle age. Faded particles return to the pool, and new ones
 * are emitted from the source every creation period. The set*Func methods choose which
 * interpolations apply. draw renders visible particles grouped by the shared sprite each one uses,
 * one sprite per texture. When the pool is empty, the oldest visible particle is reused.
 */
package fenvetix.postero.provider;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.ProjectileSprite;

public class ProjectileSpriteParticleSystem implements IProjectileParticleSystem {
    /**
     * Subtracted from each visible particle's z velocity per second while gravity is enabled.
     */
    private static final float GRAVITY = 9.81f;
    /**
     * Fraction of the transition span spent fading opacity in from 0 to _opacityFrom.
     */
    private static final float FADE_IN_FACTOR = 0.10f;
    private int _numParticles;
    private int[] _textures;
    private Vector3D _source;
    private float _creationPeriod;
    private Vector3D _particleVelocity;
    /**
     * Seconds accumulated since the last emission batch; reset to 0 whenever a batch is emitted.
     */
    private double timeSinceLastInstance = 0;
    private ArrayList<ProjectileSprite> _sprites;
    /**
     * Particles waiting to be emitted; update polls from the head and appends faded particles to
     * the tail.
     */
    private LinkedList<ParticleSprite> _invisibleParticles;
    /**
     * Live particles in emission order, so the head is the oldest.
     */
    private LinkedList<ParticleSprite> _visibleParticles;
    private ParticleFunc _scaleFunc;
    private ParticleFunc _rotateFunc, _opacityFunc, _colourFunc;
    private float _systemLifespan;
    private float _systemAge;
    private ParticleSystemExpiredListener _onSystemExpired;
    private float _randomiseVelocityFactor;
    private float _randomiseSpeedFactor;
    private float _scaleRandomisation;
    private boolean _repeating;
    private boolean _enabled;
    private boolean _gravity;
    private ProjectileCollisionListener _onCollision;
    private float[] _color;
    private float _rotateRate;
    private float _scaleRate, _scaleFrom, _scaleTo, _colourRate, _opacityRate, _opacityFrom, _opactiyTo;
    private float[] _colourFrom, _colourTo;
    private boolean _blnLastRotateReverse;
    private boolean _randomRotateDirection, _randomStartRotation, _alternateRotateDirection;
    private boolean _radialInit;
    private float _minVel, _maxVel;

    public ProjectileSpriteParticleSystem(int numParticles, int[] textures, Vector3D source, ArrayList<PlanetDef> allPlanets, AsteroidField asteroidField, float creationPeriod, Vector3D particleVelocity, float systemLifespan, ParticleSystemExpiredListener expiredListener, float randomiseVelocityFactor, float randomiseSpeedFactor, boolean repeating, float scale, float[] color, ProjectileCollisionListener collisionListener) {
        _numParticles = numParticles;
        _textures = textures;
        _source = source;
        _creationPeriod = creationPeriod;
        _invisibleParticles = new LinkedList<ParticleSprite>();
        _visibleParticles = new LinkedList<ParticleSprite>();
        // Cloned so changeVelocity alters only this system's template, not the caller's vector.
        _particleVelocity = particleVelocity.clone();
        _sprites = new ArrayList<ProjectileSprite>();
        _opacityFunc = ParticleFunc.NONE;
        _scaleFunc = ParticleFunc.NONE;
        _rotateFunc = ParticleFunc.NONE;
        _colourFunc = ParticleFunc.NONE;
        _systemLifespan = systemLifespan;
        _systemAge = 0;
        _onSystemExpired = expiredListener;
        _randomiseVelocityFactor = randomiseVelocityFactor;
        _randomiseSpeedFactor = randomiseSpeedFactor;
        _repeating = repeating;
        _enabled = true;
        _onCollision = collisionListener;
        _color = color;

        // Must follow the _color assignment, because each shared sprite is tinted from _color.
        this.generateNewParticles(allPlanets, asteroidField, textures, scale);

        for (int i = 0; i < numParticles; i++) {
            ProjectileSpriteParticleSystem.ParticleSprite p = new ProjectileSpriteParticleSystem.ParticleSprite(Provider.getNewID(), new Vector3D(), particleVelocity, allPlanets, asteroidField, collisionListener);
            // Picks any of the textures at random; with a single texture it is always 0.
            p.sprite = _sprites.get((int) (Math.random() * textures.length));
            // Every pooled particle shares the caller's vector here; each emission assigns the
            // particle its own fresh vector before it moves.
            p.velocity = particleVelocity;
            p.opacity = 1;
            p.age = 0;
            p.dampened = false;
            _invisibleParticles.add(p);
        }
    }

    /**
     * Builds one shared sprite per texture id, tinted with the first three entries of _color;
     * particles hold references to these, not copies.
     */
    private void generateNewParticles(ArrayList<PlanetDef> allPlanets, AsteroidField asteroidField, int[] textures, float scale) {
        for (int t : textures) {
            ProjectileSprite sprite = new ProjectileSprite(Provider.getNewID(), new Vector3D(), new Vector3D(), allPlanets, asteroidField, null, t, (float) 0.1, scale);
            sprite.setColor(_color[0], _color[1], _color[2]);
            _sprites.add(sprite);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Override
    public void changeVelocity(float x, float y, float z) {
        // Affects only later emissions; particles already moving keep their own velocity.
        _particleVelocity.change(x, y, z);
    }

    @Override
    public void setRadialVelocityRandom(float minVel, float maxVel) {
        // When set, the radial velocity replaces the template-based velocity at emission,
        // including any randomising.
        this._radialInit = true;
        this._minVel = minVel;
        this._maxVel = maxVel;
    }

    /**
     * Random direction in the XY plane, with speed uniform between minVel and maxVel; for example,
     * angle π/2 with minVel 2, maxVel 4 and a random draw of 0.5 gives (3, 0, 0).
     */
    private Vector3D getRadialVel() {
        float angle = (float) (Math.random() * 2 * Math.PI);
        Vector3D particleVelocity = new Vector3D((float) Math.sin(angle), (float) Math.cos(angle), 0);
        particleVelocity.multiply((float) (_minVel + (Math.random() * (_maxVel - _minVel))));
        return particleVelocity;
    }

    @Override
    public void setScaleFunc(ParticleFunc func, float rate, float from, float to, float randomisation) {
        _scaleFunc = func;
        _scaleRate = rate;
        _scaleFrom = from;
        _scaleTo = to;
        _scaleRandomisation = randomisation;

        // Only particles in the pool at this moment get a randomised target, and it persists
        // across reuse. For example, from 1, to 3 and randomisation 0.25 give scaleTo in [2.5,
        // 3.5).
        for (ParticleSprite p : _invisibleParticles) {
            float r = (float) ((to - from) * 2 * randomisation * (Math.random() - 0.5));
            p.scaleTo = to + r;
        }
    }

    @Override
    public void setRotateFunc(ParticleFunc func, float rate, boolean initializeRandom, boolean randomReverse, boolean alternateReverse) {
        _rotateFunc = func;
        _rotateRate = rate;
        _randomStartRotation = initializeRandom;
        _randomRotateDirection = randomReverse;
        _alternateRotateDirection = alternateReverse;
    }

    @Override
    public void setColourFunc(ParticleFunc func, float rate, float[] colourFrom, float[] colourTo) throws Exception {
        // The arrays are kept by reference, so later changes by the caller show through.
        if (colourFrom == null || colourFrom.length != 3) throw new Exception("colourFrom must be array of length 3");
        if (colourTo == null || colourTo.length != 3) throw new Exception("colourTo must be array of length 3");
        _colourFunc = func;
        _colourRate = rate;
        _colourFrom = colourFrom;
        _colourTo = colourTo;
    }

    @Override
    public void setOpacityFunc(ParticleFunc func, float rate, float from, float to) {
        _opacityFunc = func;
        _opacityRate = rate;
        _opacityFrom = from;
        _opactiyTo = to;
    }

    @Override
    public void setGravityEnabled(boolean enable) {
        _gravity = enable;
    }

    /**
     * Taken for writing around every add, remove and poll on _visibleParticles within update.
     */
    ReentrantReadWriteLock visibleParticlesLock = new ReentrantReadWriteLock();

    @Override
    public void update(ArrayList<PlanetDef> allPlanets, double secondsSinceLastFrame, Vector3D newSource) {
        // A lifespan of 0 or less never expires. After expiry each call reports again and does no
        // further work.
        _systemAge += secondsSinceLastFrame;
        if (_systemLifespan > 0 && _systemAge > _systemLifespan) {
            if (_onSystemExpired != null) _onSystemExpired.onExpired(this);
            return;
        }

        // Walks backwards, so removing the current particle leaves the lower indices still to be
        // visited unchanged.
        for (int i = _visibleParticles.size() - 1; i >= 0; i--) {
            ParticleSprite p = _visibleParticles.get(i);
            p.acceleration.change(0, 0, 0);
            if (_gravity) {
                p.velocity.z -= GRAVITY * secondsSinceLastFrame;
            }

            // Dampened particles stop moving but still age, so they keep fading and scaling.
            if (!p.dampened) p.Update(secondsSinceLastFrame);
            p.age += secondsSinceLastFrame;

            // repeating systems use a full cycle of particle creation as the time span, others the system lifespan
            float transitionSpan = _repeating ? _creationPeriod * _numParticles : _systemLifespan;

            if (_scaleFunc == ParticleFunc.LINEAR) {
                // Scale runs from _scaleFrom toward this particle's own scaleTo over the span; for
                // example, a 0.05 s period and 20 particles give a 1 s span.
                p.scale = MathUtils.linearScale(p.age, _scaleFrom, p.scaleTo - _scaleFrom, transitionSpan);
            }
            if (_opacityFunc == ParticleFunc.LINEAR) {
                p.opacity = MathUtils.linearScale(p.age, _opacityFrom, _opactiyTo - _opacityFrom, transitionSpan);
            } else if (_opacityFunc == ParticleFunc.LINEAR_WITH_FADE_IN) {
                if (p.age / transitionSpan < FADE_IN_FACTOR) {
                    // 10% of the span is a fade-in
                    p.opacity = MathUtils.linearScale(p.age, 0, _opacityFrom, transitionSpan * FADE_IN_FACTOR);
                } else {
                    // Age is shifted back by the fade-in time, and the remaining 90% of the span
                    // carries opacity from _opacityFrom to the target.
                    p.opacity = MathUtils.linearScale(p.age - transitionSpan * FADE_IN_FACTOR, _opacityFrom, _opactiyTo - _opacityFrom, transitionSpan - transitionSpan * FADE_IN_FACTOR);
                }
            }
            if (_colourFunc == ParticleFunc.LINEAR) {
                p.colour[0] = MathUtils.linearScale(p.age, _colourFrom[0], _colourTo[0] - _colourFrom[0], transitionSpan);
                p.colour[1] = MathUtils.linearScale(p.age, _colourFrom[1], _colourTo[1] - _colourFrom[1], transitionSpan);
                p.colour[2] = MathUtils.linearScale(p.age, _colourFrom[2], _colourTo[2] - _colourFrom[2], transitionSpan);
            }

            if (_rotateFunc == ParticleFunc.LINEAR) {
                if (p.rotateReverse) {
                    // Rotation moves 360·rate² degrees from initRotation over the span, positive
                    // when rotateReverse is set and negative otherwise; rate 2 gives 1440 degrees.
                    p.rotation = MathUtils.linearScale(p.age, p.initRotation, 360 * _rotateRate * _rotateRate, transitionSpan);
                } else {
                    p.rotation = MathUtils.linearScale(p.age, p.initRotation, -_rotateRate * 360 * _rotateRate, transitionSpan);
                }
            }

            // In a non-repeating system with every particle visible, a faded particle stays in the
            // visible list.
            if (p.opacity <= 0 && (_repeating || _visibleParticles.size() < _numParticles)) {
                _invisibleParticles.add(p);
                visibleParticlesLock.writeLock().lock();
                try {
                    _visibleParticles.remove(p);
                } finally {
                    visibleParticlesLock.writeLock().unlock();
                }
            }
        }

        timeSinceLastInstance += secondsSinceLastFrame;
        // Emission needs more than one creation period elapsed and, in a non-repeating system, at
        // least one particle still in the pool.
        if (_enabled && timeSinceLastInstance > _creationPeriod && (_repeating || _visibleParticles.size() < _numParticles)) {
            // amount of creation period elapsed dictates how many particles to make (happens in case of lag)
            int newParticles = _creationPeriod <= 0 ? _numParticles : (int) (Math.round(timeSinceLastInstance / _creationPeriod));
            timeSinceLastInstance = 0;
            // Repeating systems cap a batch at the pool size; others cap it at the number not yet
            // visible. For example, a 0.1 s period with 0.25 s elapsed gives round(2.5) = 3 before
            // capping.
            if (_repeating && newParticles > _numParticles) newParticles = _numParticles;
            else if (!_repeating && newParticles > (_numParticles - _visibleParticles.size())) {
                newParticles = _numParticles - _visibleParticles.size();
            }
            // Every batch emits at least one particle.
            if (newParticles < 1) newParticles = 1;

            for (int i = 0; i < newParticles; i++) {
                ParticleSprite p;
                // When the pool is empty, which only a repeating system reaches, the oldest
                // visible particle is taken and restarted.
                if (_invisibleParticles.size() > 0)
                    p = _invisibleParticles.poll();
                else {
                    visibleParticlesLock.writeLock().lock();
                    try {
                        p = _visibleParticles.poll();
                    } finally {
                        visibleParticlesLock.writeLock().unlock();
                    }
                }
                // A source passed by the caller overrides the fixed source for this batch. It is
                // cloned so that later moves of either source leave emitted particles where they
                // are.
                if (newSource != null) {
                    p.position = newSource.clone();
                } else {
                    p.position = _source.clone();
                }

                if (_particleVelocity != null) {
                    p.velocity = _particleVelocity.clone();
                    if (_randomiseVelocityFactor > 0) {
                        // Keeps the base direction but turns it by up to half the factor times a
                        // full turn either way; the vector's length is kept.
                        float angle = (float) Math.atan2(p.velocity.y, p.velocity.x);
                        // For example, a factor of 0.5 turns the direction by up to ±90°; z is
                        // untouched.
                        angle += (float) (2 * Math.PI * ((Math.random() - 0.5) * (_randomiseVelocityFactor)));
                        float planarSpeed = (float) Math.hypot(p.velocity.x, p.velocity.y);
                        p.velocity.x = (float) Math.cos(angle) * planarSpeed;
                        p.velocity.y = (float) Math.sin(angle) * planarSpeed;

                        // Base speed of the template. Speed varies only inside this branch, so it
                        // needs a positive velocity factor too. Base 10 with factor 0.4 gives a
                        // speed in [8, 12).
                        float degreesPerSecond = _particleVelocity.modulus();
                        if (_randomiseSpeedFactor > 0) {
                            p.velocity.normalize();
                            // Speed is only varied around the base speed when speed randomising
                            // is on; otherwise the base speed is kept.
                            p.velocity.multiply((float) (degreesPerSecond + (Math.random() - 0.5) * (degreesPerSecond * _randomiseSpeedFactor)));
                        }
                    }
                } else {
                    p.velocity = new Vector3D();
                }

                if (_radialInit) {
                    p.velocity = getRadialVel();
                }

                p.dampened = false;
                p.age = 0;
                // Each reuse gives the particle a new id from Provider.
                p.resetSimulation(Provider.getNewID());
                p.hidden = false;
                // Starting values match what the LINEAR interpolation in the next update expects
                // at age 0.
                if (_scaleFunc != ParticleFunc.NONE) {
                    p.scale = _scaleFrom;
                } else {
                    p.scale = 1.0f;
                }
                if (_opacityFunc != ParticleFunc.NONE) {
                    // Fade-in begins fully transparent, rising to _opacityFrom within the first
                    // tenth of the span.
                    if (_opacityFunc == ParticleFunc.LINEAR_WITH_FADE_IN) {
                        p.opacity = 0;
                    } else {
                        p.opacity = _opacityFrom;
                    }
                } else {
                    p.opacity = 1;
                }
                if (_colourFunc != ParticleFunc.NONE) {
                    p.colour[0] = _colourFrom[0];
                    p.colour[1] = _colourFrom[1];
                    p.colour[2] = _colourFrom[2];
                } else {
                    // set colour from parameters instead
                    p.colour[0] = _color[0];
                    p.colour[1] = _color[1];
                    p.colour[2] = _color[2];
                }

                // Without random start, rotation and initRotation keep the values from the
                // particle's previous life.
                if (_randomStartRotation) {
                    p.rotation = (float) (Math.random() * 360);
                    p.initRotation = p.rotation;
                }

                // Random direction per particle, or flips between consecutive emissions; otherwise
                // rotateReverse keeps its previous value.
                if (_randomRotateDirection) {
                    p.rotateReverse = Math.random() >= 0.5;
                } else if (_alternateRotateDirection) {
                    p.rotateReverse = !_blnLastRotateReverse;
                    _blnLastRotateReverse = p.rotateReverse;
                }

                visibleParticlesLock.writeLock().lock();
                try {
                    _visibleParticles.add(p);
                } finally {
                    visibleParticlesLock.writeLock().unlock();
                }
            }
        }
    }

    private float[] mTranslationMatrix = new float[16];
    private float[] MVPMatrix = new float[16];

    @Override
    public void draw(float[] mVPMatrix, float[] mVMatrix) {
        // The count is read once. Each shared sprite is bracketed by startDraw and endDraw, and
        // all visible particles using it are drawn in between.
        int particleCount = _visibleParticles.size();
        for (ProjectileSprite sprite : _sprites) {
            sprite.startDraw();
            for (int i = 0; i < particleCount; i++) {
                ProjectileSpriteParticleSystem.ParticleSprite p = _visibleParticles.get(i);

                if (p.sprite.equals(sprite) && !p.hidden) {
                    // Per-particle model matrix: translate to position, then scale, then rotate
                    // about Z.
                    Matrix.setIdentityM(mTranslationMatrix, 0);
                    Matrix.translateM(mTranslationMatrix, 0, p.position.x, p.position.y, p.position.z);
                    if (_scaleFunc != ParticleFunc.NONE) {
                        Matrix.scaleM(mTranslationMatrix, 0, p.scale, p.scale, p.scale);
                    }
                    if (_rotateFunc != ParticleFunc.NONE || _randomStartRotation) {
                        Matrix.rotateM(mTranslationMatrix, 0, p.rotation, 0, 0, 1);
                    }

                    // The sprite is shared, so each particle's colour and opacity are pushed into
                    // it just before that particle is drawn.
                    if (_opacityFunc != ParticleFunc.NONE || _colourFunc != ParticleFunc.NONE) {
                        _changingColor[0] = p.colour[0];
                        _changingColor[1] = p.colour[1];
                        _changingColor[2] = p.colour[2];
                        _changingColor[3] = p.opacity;
                        p.sprite.changeColor(_changingColor);
                    }
                    Matrix.multiplyMM(MVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);

                    p.sprite.draw(MVPMatrix);
                }
            }

            sprite.endDraw();
        }
    }

    /**
     * Reusable RGBA buffer filled per particle in draw.
     */
    private float[] _changingColor = new float[4];

    /**
     * Draws each visible particle directly, without per-sprite grouping or startDraw/endDraw,
     * setting alpha and colour separately and calling draw2.
     */
    public void drawOldWay(float[] mVPMatrix, float[] mVMatrix) {
        int particleCount = _visibleParticles.size();
        for (int i = 0; i < particleCount; i++) {
            ProjectileSpriteParticleSystem.ParticleSprite p = _visibleParticles.get(i);
            if (!p.hidden) {
                Matrix.setIdentityM(mTranslationMatrix, 0);
                Matrix.translateM(mTranslationMatrix, 0, p.position.x, p.position.y, p.position.z);
                if (_scaleFunc != ParticleFunc.NONE) {
                    Matrix.scaleM(mTranslationMatrix, 0, p.scale, p.scale, p.scale);
                }
                if (_rotateFunc != ParticleFunc.NONE || _randomStartRotation) {
                    Matrix.rotateM(mTranslationMatrix, 0, p.rotation, 0, 0, 1);
                }

                if (_opacityFunc != ParticleFunc.NONE) {
                    p.sprite.setAlpha(p.opacity);
                }
                if (_colourFunc != ParticleFunc.NONE) {
                    p.sprite.setColor(p.colour[0], p.colour[1], p.colour[2]);
                }
                Matrix.multiplyMM(MVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);

                p.sprite.draw2(MVPMatrix);
            }
        }
    }

    /**
     * Per-particle state layered over the simulated particle. sprite points at one of the system's
     * shared drawables.
     */
    public class ParticleSprite extends IProjectileParticleSystem.Particle {
        public ProjectileSprite sprite;
        float[] colour = new float[3];
        float scale;
        float rotation;
        /**
         * Scale target set by setScaleFunc, randomised per particle.
         */
        float scaleTo;
        float opacity;
        float age;
        /**
         * Base angle that linear rotation advances from, set only by random start rotation.
         */
        float initRotation;
        boolean rotateReverse;

        public ParticleSprite(int id, Vector3D position, Vector3D velocity, ArrayList<PlanetDef> allPlanets, AsteroidField asteroidField, ProjectileCollisionListener collision) {
            super(id, position, velocity, allPlanets, asteroidField, collision, null);

        }

    }
}
