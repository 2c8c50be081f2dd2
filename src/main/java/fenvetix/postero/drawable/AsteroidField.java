/*
 * Runs an asteroid field made of a fixed pool of asteroid groups plus loose fragment asteroids.
 * Update moves one pooled group into play at random intervals, advances groups and fragments, and
 * then applies removals and additions that collision and expiry callbacks queued during that pass.
 * A hit on a loose asteroid is forwarded to the outer listener, and the asteroid may split into
 * three smaller, faster-scattered fragments. Structural changes to the group and asteroid lists
 * are made under write locks. Draw brackets every group and fragment between one start and end
 * call on the shared model.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.R;
import fenvetix.postero.drawable.objdata.AsteroidVerts;
import fenvetix.postero.provider.AsteroidFieldDef;
import fenvetix.postero.provider.AsteroidGroupCollision;
import fenvetix.postero.provider.CollisionResult;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileExpiredListener;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Vector3D;

public class AsteroidField implements IRecordable {

    /**
     * Current recording flag, applied to groups and asteroids that enter play later.
     */
    private boolean _recording;

	public class AsteroidFieldCollision
	{
		public CollisionResult collision;
		public AsteroidGroup collisionGroup;
	}

	/**
	 * Taken as write locks around each add or remove on the group lists and the fragment list.
	 */
	private ReentrantReadWriteLock groupLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock asteroidLock = new ReentrantReadWriteLock();


	private ModelLit2 asteroidModel;

	private OptionsDef _options;
	private AsteroidFieldDef _def;
	private Lighting _theLighting;
	private Context _context;
	private double _simulationPeriod;
	private long _simulationAge;
	private ArrayList<PlanetDef> _bodies;
	private int _ID;

	/**
	 * Seconds since the last spawn, compared against nextSpawn.
	 */
	private float elapsedSinceSpawn = 0;
	float nextSpawn;

	private ArrayList<AsteroidGroup> activeGroups;
	private ArrayList<AsteroidGroup> inactiveGroups;

	/**
	 * Scratch lists reused on every Update and cleared at its end.
	 */
	ArrayList<AsteroidGroup> toRemoveGroup = new ArrayList<AsteroidGroup>();
	ArrayList<Asteroid> toRemove = new ArrayList<Asteroid>();

	private ArrayList<Asteroid> asteroids;

    /**
     * One reused list handed out by getInteresting.
     */
    private ArrayList<Projectile> interesting = new ArrayList<Projectile>();

    /**
     * Callbacks fire while Update iterates the lists, so they only queue work here and Update
     * drains the queues after its loops.
     */
    private ConcurrentLinkedQueue<AsteroidGroup> removeGroups = new ConcurrentLinkedQueue<AsteroidGroup>();
	private ConcurrentLinkedQueue<Asteroid> addAsteroids = new ConcurrentLinkedQueue<Asteroid>();

	private AsteroidGroupCollision groupCollision = new AsteroidGroupCollision() {
		@Override
		public void onCollision(AsteroidGroup group, ArrayList<Asteroid> newAsteroids) {
			// A group that broke up goes back to the pool, and its pieces carry on as loose
			// asteroids.
			removeGroups.add(group);
			addAsteroids.addAll(newAsteroids);
		}
	};

	private ConcurrentLinkedQueue<Asteroid> removeAsteroids = new ConcurrentLinkedQueue<Asteroid>();

	private ProjectileExpiredListener asteroidExpired = new ProjectileExpiredListener() {
		@Override
		public void onExpired(Projectile projectile) {
			removeAsteroids.add((Asteroid)projectile);
		}
	};

	private ProjectileCollisionListener _onCollision;

	private final float explosionDownScaleVelocity = 0.42f;
	private final float minAsteroidPersistRadius = 0.1f;
	private final float _randomiseVelocityFactor = 0.1f;
	private final float _randomiseSpeedFactor = 0.40f;
	private final float minRotRate = 8f;
	private final float maxRotRate = 65f;
	private final float minChunkSize = 0.05f;
	private final int maxGenerations = 2;

	private ProjectileCollisionListener asteroidCollision;

	public AsteroidField(Context context, AsteroidFieldDef def,
						 ArrayList<PlanetDef> bodies, ProjectileCollisionListener onCollision,
						 Lighting worldLighting, long startSimulationAgeInMicroSecs, double simulationTimeStepSeconds) {
		// Handles hits on loose asteroids. It reports the hit outward with no group, queues the
		// asteroid for removal and, unless it is too small or too many generations old, spawns
		// three fragments.
		asteroidCollision = new ProjectileCollisionListener() {
			@Override
			public void onCollision(Projectile projectile, PlanetDef planet, PowerUp powerup,
									Mine mine, Target enemy, Ship player, AsteroidGroup asteroidGroup, Vector3D collisionVelocity,
									Vector3D collisionPosition, boolean outerRadius) {
				_onCollision.onCollision(projectile, planet, powerup, mine, enemy, player,
						null, collisionVelocity, collisionPosition, outerRadius);

				removeAsteroids.add((Asteroid)projectile);

				// Splitting stops at a radius of 0.1 or less, or once the generation exceeds
				// maxGenerations.
				if (((Asteroid)projectile).getRadius() <= minAsteroidPersistRadius
						||
						((Asteroid)projectile).getGeneration() > maxGenerations)
				{
					return;
				}

				Vector3D velocityDirection = null;

				// This is the reflection v − 2(v·n)n. For n = (1,0,0) and v = (−3,1,0), dot = −3,
				// n becomes (−6,0,0) and the result is (3,1,0).
				if (planet != null)
				{
					// if it hit a planet, reflect the velocity off the planet's surface.
					Vector3D planetNormal = projectile.position.minus(planet.getPosition());
					planetNormal.normalize();

					double dot = collisionVelocity.dot(planetNormal);
					planetNormal.multiply((float)dot * 2);

					velocityDirection = collisionVelocity.minus(planetNormal);
				}
				else if (collisionVelocity == null)
				{
					velocityDirection = projectile.velocity.clone();
				}
				else
				{
					velocityDirection = collisionVelocity.clone();
				}

				// Only the direction is kept, and the speed is then reset to 0.42 of the impact
				// speed, or of the asteroid's own speed when there is no impact velocity. An
				// impact at 10 gives 4.2.
				velocityDirection.normalize();

				if (collisionVelocity != null)
				{
					velocityDirection.multiply(collisionVelocity.modulus() * explosionDownScaleVelocity);
				}
				else
				{
					velocityDirection.multiply(projectile.velocity.modulus() * explosionDownScaleVelocity);
				}

				// this will break the asteroid into 3 parts
				int fragments = 3;

                float maxSize = ((Asteroid)projectile).getRadius();
                float minSize = minChunkSize;

				for (int i = 0; i < fragments; i++)
				{
                    // The minSize terms cancel, so thisSize is radius × random × 0.66, floored at
                    // 0.05. A radius of 0.3 with random 0.5 gives 0.099.
                    float varRange = (float)(maxSize * Math.random() * 0.66) - minSize;

                    float thisSize = minSize + varRange;
                    if (thisSize < minSize)
                    {
                        thisSize = minSize;
                    }

                    Vector3D thisVelocityDirection = velocityDirection.clone();

                    // The spread is within ±0.1π radians (±18°), and the turn is about the z axis
                    // only, so z is left unchanged.
                    float rotAngle = (float) (Math.random() - 0.5f) * 0.1f * (float) Math.PI * 2f;
                    float originalX = thisVelocityDirection.x;
                    thisVelocityDirection.x = (float) (originalX * Math.cos(rotAngle) - thisVelocityDirection.y * Math.sin(rotAngle));
                    thisVelocityDirection.y = (float) (originalX * Math.sin(rotAngle) + thisVelocityDirection.y * Math.cos(rotAngle));

                    float actualVel = thisVelocityDirection.modulus();
                    thisVelocityDirection.normalize();
                    // Speed is varied by up to ±20% (0.4 × (random − 0.5)).
                    float randomisedMax = actualVel + (float)(((Math.random() - 0.5d) * (actualVel * _randomiseSpeedFactor)));
                    thisVelocityDirection.multiply(randomisedMax);

                    Vector3D thisPosition = projectile.position.clone();
                    // The nudge is along the velocity, so the fragment starts just ahead of its
                    // parent's position.
                    thisPosition.add(thisVelocityDirection.clone().multiply(0.000001)); // add in one tick's speed so that it will move 'out of the way' of the projectile that spwaned it

					// Fragments spin at 8 to 65 degrees per second from a random start angle and
					// axis, expire after 2 seconds of age, keep the parent's colour and are given
					// generation 2.
					Asteroid asteroid = new Asteroid(Provider.getNewID(), thisPosition, thisVelocityDirection, _bodies,
							asteroidCollision, asteroidExpired, thisSize,
							(float)Math.random() * (maxRotRate - minRotRate) + minRotRate, (float)Math.random() * 360f,
							(float)Math.random(), (float)Math.random(), (float)Math.random(), 2f, asteroidModel, ((Asteroid)projectile).getColor(), 2);
					addAsteroids.add(asteroid);
				}
			}
		};

		_options = Provider.getOptions(context);
		_def = def;
		_onCollision = onCollision;
		_theLighting = worldLighting;
		_context = context;
		_simulationPeriod = simulationTimeStepSeconds;
		_simulationAge = startSimulationAgeInMicroSecs;
		_bodies = bodies;
		_ID = Provider.getNewID();

        asteroidModel = new ModelLit2(AsteroidVerts.asteroid1bVerts, AsteroidVerts.asteroid1bNormals, AsteroidVerts.asteroid1bTexCoords, null,
                TextureUtils.loadTexture(context, R.drawable.rock, _options.textureDetail), null, null, null, _options.enableLighting);

		activeGroups = new ArrayList<AsteroidGroup>();
		inactiveGroups = new ArrayList<AsteroidGroup>();
		asteroids = new ArrayList<Asteroid>();

		// The whole pool is built up front and stays inactive with recording off until spawned.
		// The size truncates, so with min 3 and max 6 it lands in 3..5.
		for (int i = 0; i < _def.maxGroups; i++)
		{
			int groupSize = (int)(_def.groupSizeMin + (Math.random() * (_def.groupSizeMax - _def.groupSizeMin)));

			AsteroidGroup group = new AsteroidGroup(Provider.getNewID(), _def, bodies, groupSize,
					groupCollision, asteroidCollision, asteroidExpired, asteroidModel);
			inactiveGroups.add(group);
			group.setRecording(false);
		}

		// The first spawn delay is drawn uniformly between the def's minimum and maximum frequency
		// values.
		nextSpawn = (float)(_def.spawnFrequencyMin + (Math.random() * (_def.spawnFrequencyMax - _def.spawnFrequencyMin)));
	}

	/**
	 * Runs whole steps until the target time is reached or passed, so 1 second at 1/30 takes about
	 * 30 steps. There are no ships during this warm-up.
	 */
	public void PreSimulate(ArrayList<PlanetDef> bodies, float preSimulateTimeSeconds)
	{
		// falls back to 30 updates per second
		double simulationStep = _simulationPeriod > 0 ? _simulationPeriod : 1.0 / 30;

		double timeElapsedSeconds = 0;
		while (timeElapsedSeconds < preSimulateTimeSeconds)
		{
			Update(bodies, null, simulationStep);

			timeElapsedSeconds += simulationStep;
		}
	}

	public void Update(ArrayList<PlanetDef> bodies, ArrayList<Ship> ships, double timeDeltaSecs)
	{
		// The age is kept in microseconds.
		_simulationAge += 1000000 * timeDeltaSecs;

		elapsedSinceSpawn += timeDeltaSecs;

		// At most one group spawns per call. If the pool is empty the timer keeps growing, so a
		// group spawns as soon as one returns.
		if (elapsedSinceSpawn > nextSpawn && inactiveGroups.size() > 0)
		{
			AsteroidGroup group = inactiveGroups.remove(0);
			group.Respawn();
			groupLock.writeLock().lock();
			try
			{
				activeGroups.add(group);
				group.setRecording(_recording);
			}
			finally
			{
				groupLock.writeLock().unlock();
			}

			nextSpawn = (float)(_def.spawnFrequencyMin + (Math.random() * (_def.spawnFrequencyMax - _def.spawnFrequencyMin)));
			elapsedSinceSpawn = 0;
		}

		// The count is captured before the loop, so groups added during iteration wait until the
		// next call.
		final int count = activeGroups.size();

		for (int i = 0; i < count; i++)
		{
			AsteroidGroup group = activeGroups.get(i);

			if (!group.UpdateGroup(bodies, ships, timeDeltaSecs))
			{
				toRemoveGroup.add(group);
			}
		}

		for (AsteroidGroup group : toRemoveGroup)
		{
			groupLock.writeLock().lock();
			try {
				// remove returns false for a group already moved, which keeps a group from
				// entering the pool twice when it both expires and collides.
				if (activeGroups.remove(group)) {
					inactiveGroups.add(group);
					group.setRecording(false);
				}
			} finally {
				groupLock.writeLock().unlock();
			}
		}

		AsteroidGroup group;
		while ((group = removeGroups.poll()) != null)
		{
			groupLock.writeLock().lock();
			try {
				if (activeGroups.remove(group)) {
					inactiveGroups.add(group);
					group.setRecording(false);
				}
			} finally {
				groupLock.writeLock().unlock();
			}
		}

		toRemoveGroup.clear();

		final int acount = asteroids.size();

		for (int i = 0; i < acount; i++)
		{
			Asteroid asteroid = asteroids.get(i);

			if (!asteroid.UpdateAsteroid(bodies, ships, timeDeltaSecs))
			{
				toRemove.add(asteroid);
			}
		}

		for (Asteroid asteroid : toRemove)
		{
			asteroidLock.writeLock().lock();
			try{
				asteroids.remove(asteroid);
			}
			finally{
				asteroidLock.writeLock().unlock();
			}
		}

		Asteroid asteroid;
		while ((asteroid = removeAsteroids.poll()) != null)
		{
			asteroidLock.writeLock().lock();
			try{
				asteroids.remove(asteroid);
			}
			finally{
				asteroidLock.writeLock().unlock();
			}
		}

		while ((asteroid = addAsteroids.poll()) != null)
		{
			// The contains check stops a fragment queued twice from being listed twice.
			if (!asteroids.contains(asteroid)) {
				asteroidLock.writeLock().lock();
				try {
					asteroids.add(asteroid);
					asteroid.setRecording(_recording);
				} finally {
					asteroidLock.writeLock().unlock();
				}
			}
		}

		toRemoveGroup.clear();
		toRemove.clear();
	}

    /**
     * Every call returns the same list object, so its contents are replaced by the next call.
     */
    public ArrayList<Projectile> getInteresting()
    {
        // returns a copy rather than the live asteroid list
        interesting.clear();
        interesting.addAll(asteroids);

        return interesting;
    }

	/**
	 * startDraw and endDraw are called once around all groups and fragments, since they share one
	 * model.
	 */
	public void Draw(float[] vPMatrix, float[] vMatrix) {
		asteroidModel.startDraw(_theLighting);

		final int count = activeGroups.size();
		for (int i = 0; i < count; i++)
		{
			AsteroidGroup group = activeGroups.get(i);
			group.Draw(vPMatrix, vMatrix);
		}

		final int acount = asteroids.size();
		for (int i = 0; i < acount; i++)
		{
			Asteroid asteroid = asteroids.get(i);
			asteroid.Draw(vPMatrix, vMatrix);
		}

		asteroidModel.endDraw();
	}

	/**
	 * Groups are tested in active-list order and the first hit is returned. The result is null
	 * when nothing is hit.
	 */
	public AsteroidFieldCollision detectCollision(Vector3D p1, Vector3D p2, Float radius)
	{
		final int count = activeGroups.size();

		for (int i = 0; i < count; i++)
		{
			AsteroidGroup group = activeGroups.get(i);

			CollisionResult result = group.detectCollision(p1, p2, radius);

			if (result != null)
			{
				AsteroidFieldCollision asteroidResult = new AsteroidFieldCollision();
				asteroidResult.collision = result;
				asteroidResult.collisionGroup = group;

				return asteroidResult;
			}
		}

		return null;
	}

	@Override
	public int getID() {
		return _ID;
	}

	/**
	 * Only active groups and current fragments are updated here. Pooled groups keep recording off
	 * and take _recording when they spawn.
	 */
	@Override
	public void setRecording(boolean recording) {
        _recording = recording;

		for (AsteroidGroup group : activeGroups)
		{
			group.setRecording(recording);
		}

		for (Asteroid asteroid : asteroids)
		{
			asteroid.setRecording(recording);
		}
	}

	@Override
	public void ReplayFrame(String currentFrameAsteroids, long simulationAgeNanos) {

	}

	/**
	 * Each active group adds "g~" plus its record, then each fragment adds "a~" plus its record,
	 * with no separator between entries.
	 */
	@Override
	public String getLastFrameRecord()
	{
		StringBuilder currentFrameBuilder = new StringBuilder();

		for (AsteroidGroup group : activeGroups)
		{
            currentFrameBuilder.append("g~");
            currentFrameBuilder.append(group.getLastFrameRecord());
		}

		for (Asteroid asteroid : asteroids)
		{
            currentFrameBuilder.append("a~");
            currentFrameBuilder.append(asteroid.getLastFrameRecord());
		}

        return currentFrameBuilder.toString();
	}

	/**
	 * Passes the same age and step to every active group and then to every loose asteroid.
	 */
	@Override
	public void Simulate(long simulationAgeNanos, double timeStepSeconds) {
		final int count = activeGroups.size();
		for (int i = 0; i < count; i++)
		{
			activeGroups.get(i).Simulate(simulationAgeNanos, timeStepSeconds);
		}

		final int acount = asteroids.size();
		for (int i = 0; i < acount; i++)
		{
			asteroids.get(i).Simulate(simulationAgeNanos, timeStepSeconds);
		}
	}

	@Override
	public String getConstructorRecord() {
		return null;
	}

	@Override
	public void fromConstructorRecord(String constructorRecord) {

	}

	@Override
	public void appendConstructorRecord(StringBuilder builder) {

	}
}
