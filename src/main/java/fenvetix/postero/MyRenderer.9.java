package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.BlackHole;
import fenvetix.postero.drawable.Bounds;
import fenvetix.postero.drawable.Effects;
import fenvetix.postero.drawable.Grid;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.MoveTarget;
import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PlanetHQ;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.ProjectileSprite;
import fenvetix.postero.drawable.Rings;
import fenvetix.postero.drawable.SphereSprite;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.SpriteField;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.TouchUI;
import fenvetix.postero.drawable.objdata.RingVerts;
import fenvetix.postero.drawable.objdata.ShipDebrisVerts;
import fenvetix.postero.drawable.objdata.SphereNormals;
import fenvetix.postero.drawable.objdata.SphereUVs;
import fenvetix.postero.drawable.objdata.SphereVerts;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.NebulaDef;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.StarFieldDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.VolcanoDef;

public class MyRenderer implements GLSurfaceView.Renderer {

	private static long _simulationAge;
	private Context _context;
	private Level _levelDef;
	private OptionsDef _options;
	// multiplayer
	private JSONArray _multiplayers;
	// offline multiplayer
	private JSONArray _offlineShips;

	private Game theGame;

	// pre-loaded textures by resource ID
	private HashMap<Integer, Integer> preLoadedTextures;

	private SpriteField _texturedStars;

	private Sprite _torpedoSprite;
	private Sprite _torpedoFlare;
	private Sprite _clusterSprite;
	private Sprite _cannonSprite;
	private Sprite _damperSprite;
	private Sprite _areaChargeSprite;
	private Sprite _thrustSprite;
	private Sprite _laserTerminalSprite;

	private Sprite _gas1;
	private Sprite _gas2;
	private SpriteField _gasField;
	// procedural nebula
	private NebulaProcedural _procNeb;
	private Sprite _midground;
	// misc backgrounds
	private ArrayList<Sprite> _nebulae;
	private float _particleMultiplier;
	private ProjectileCollisionListener projectileCollision;
	private int[] _debrisTextures;
	private ArrayList<ModelLit4> _shipExplosionModels;
	private ModelLit4 _targetModel;
	private Sprite _blind;
	private Sprite _tempBotTargetSprite;
	private ArrayList<BlackHole> blackHoles;
	private ArrayList<Rings> _rings;
	private HashMap<Integer, Integer> loadedPlanetTextures;
	private Grid _grid;
	private boolean introMode;
	/**
	 * A queue to avoid multi-thread collisions when adding to the current
	 * collection of projectileParticleSystems.
	 */
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
	ReentrantReadWriteLock weaponsThreadLock;

	/**
	 * Directional light source whose position and attenuation are left empty; only its direction
	 * and colours, given when it is added below, are set.
	 */
	private class MainLight implements ILightSource {
		@Override
		public Vector3D getLightPosition() {
			return null;
		}

		@Override
		public float getLightAttenuation() {
			return 0;
		}

	}

	private void buildEntites() {
		_debrisTextures = new int[1];
		_debrisTextures[0] = TextureUtils.loadTexture2(_context,
				R.drawable.debris_cloud5, _options.textureDetail);

		_torpedoSprite = new Sprite(_context, new Vector3D(), null, 0.12f,
				0.12f, 1f, R.drawable.torpedo, _options);
		_areaChargeSprite = new Sprite(_context, new Vector3D(), null, 0.12f,
				0.12f, 1f, R.drawable.area_charge, _options);
		_torpedoFlare = new Sprite(_context, new Vector3D(), null, 1.5f, 1.5f,
				1.0f, R.drawable.star_flare, _options);
		_clusterSprite = new Sprite(_context, new Vector3D(), null, 0.15f,
				0.15f, 1f, R.drawable.cluster_bomb, _options);

		_cannonSprite = new Sprite(new Vector3D(), null, 0.1f, 0.1f, 1f,
				preLoadedTextures.get(R.drawable.cannon));

		_damperSprite = new Sprite(_context, new Vector3D(), null, 0.5f, 0.5f,
				1f, R.drawable.damper2, _options);
		_thrustSprite = new Sprite(_context, new Vector3D(), null, 0.15f, 0.3f,
				1f, R.drawable.thrust, _options);
		_laserTerminalSprite = new Sprite(new Vector3D(), null, 0.6f, 0.6f, 1f,
				preLoadedTextures.get(R.drawable.laser_terminal2));

		_tempBotTargetSprite = new Sprite(_context, new Vector3D(), null,
				0.75f, 0.75f, 1.0f, R.drawable.tutorial_target, _options);

		// debris for explosions (models)
		int glowTex = TextureUtils.loadTexture2(_context,
				R.drawable.debris1_glow, _options.textureDetail);

		ModelLit4 m;
		_shipExplosionModels = new ArrayList<ModelLit4>();
		Float f1 = 0.16f;
		Float f2 = 0.12f;
		Float f3 = 0.18f;
		float[] rgba = { 1, 0.3f, 0.05f, 1f };
		float[] rgba2 = { 1, 0.3f, 0.05f, 1f };
		float[] rgba3 = { 1, 0.3f, 0.05f, 1f };
		// Three debris shapes share one metal texture and glow texture, differing only in geometry
		// and glow size.
		m = new ModelLit4(ShipDebrisVerts.debris1Verts,
				ShipDebrisVerts.debris1Normals, null,
				ShipDebrisVerts.debris1TexCoords,
				ShipDebrisVerts.debris1_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba, f1, true);
		ModelLit4 m2 = new ModelLit4(ShipDebrisVerts.debris2Verts,
				ShipDebrisVerts.debris2Normals, null,
				ShipDebrisVerts.debris2TexCoords,
				ShipDebrisVerts.debris2_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba2, f2, true);
		ModelLit4 m3 = new ModelLit4(ShipDebrisVerts.debris3Verts,
				ShipDebrisVerts.debris3Normals, null,
				ShipDebrisVerts.debris3TexCoords,
				ShipDebrisVerts.debris3_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba3, f3, true);
		_shipExplosionModels.add(m);
		_shipExplosionModels.add(m2);
		_shipExplosionModels.add(m3);

		// Bodies are rebuilt here and shared by reference with the particle systems, asteroid
		// field, touch UI and grid created below, so it must be filled before they are built.
		theGame.bodies = new ArrayList<PlanetDef>();
		// collection of spheres (planets, stars etc) plus underlying object
		theGame.tempSpheres = new ArrayList<>();

		Integer rings = null;
		for (PlanetDef pd : _levelDef.planets) {
			theGame.bodies.add(pd);
			// Detail 0 to 2 draws real spheres; higher detail values fall back to a flat tinted
			// sprite twice the radius wide.
			if (_options.detail <= 2) {
				Integer tex0 = null;
				if (pd.getTextureResourceID() != null) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(pd
							.getTextureResourceID())) {
						tex0 = TextureUtils.loadTexture2(_context,
								pd.getTextureResourceID(),
								_options.textureDetail);
					} else {
						tex0 = loadedPlanetTextures.get(pd
								.getTextureResourceID());
					}
				}

				// normal map and cloud layer, highest detail only
				int mapRef = 0;
				int cloudRef = 0;
				// Normal and cloud maps are chosen only at detail 0, so at detail 1 mapRef and
				// cloudRef stay 0 and PlanetPerPixel receives null for both.
				if (_options.detail == 0) {
					if (pd.getTextureResourceID() != null) {
						// TODO: REFACTOR TO PLANET DEF
						if (pd.getTextureResourceID() == R.drawable.earth_combi_colour)
							mapRef = R.drawable.earth_normal;
						else if (pd.getTextureResourceID() == R.drawable.venus_colour)
							mapRef = R.drawable.venus_normal;
						else if (pd.getTextureResourceID() == R.drawable.mercury_colour)
							mapRef = R.drawable.mercury_normal;
						else if (pd.getTextureResourceID() == R.drawable.pluto_colour)
							mapRef = R.drawable.pluto_normal;
						else if (pd.getTextureResourceID() == R.drawable.moon_colour)
							mapRef = R.drawable.moon_normal;
						else if (pd.getTextureResourceID() == R.drawable.mars_colour)
							mapRef = R.drawable.mars_normal;
						else if (pd.getTextureResourceID() == R.drawable.dante_colour)
							mapRef = R.drawable.dante_normal;
						else if (pd.getTextureResourceID() == R.drawable.dank_colour)
							mapRef = R.drawable.dank_normal;
						else if (pd.getTextureResourceID() == R.drawable.jinx_colour)
							mapRef = R.drawable.jinx_normal;
						else if (pd.getTextureResourceID() == R.drawable.serendip_colour)
							mapRef = R.drawable.serendip_normal;
						else if (pd.getTextureResourceID() == R.drawable.dagobah_colour)
							mapRef = R.drawable.dagobah_normal;
						else if (pd.getTextureResourceID() == R.drawable.jupiter_colour)
							mapRef = R.drawable.jupiter_normal;
						else if (pd.getTextureResourceID() == R.drawable.earth_large_colour) {
							mapRef = R.drawable.earth_large_normal;
							cloudRef = R.drawable.earth_large_cloud;
						}
					}
				}

				Integer mapTexId = null, cloudTexId = null;

				// Zero means no map was picked; map and cloud textures are cached by resource ID,
				// so planets sharing a surface load each map once.
				if (mapRef != 0) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(mapRef)) {
						mapTexId = TextureUtils.loadTexture2(_context, mapRef,
								_options.textureDetail);
						loadedPlanetTextures.put(mapRef, mapTexId);
					} else {
						mapTexId = loadedPlanetTextures.get(mapRef);
					}
				}

				if (cloudRef != 0) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(cloudRef)) {
						cloudTexId = TextureUtils.loadTexture2(_context,
								cloudRef, _options.textureDetail);
						loadedPlanetTextures.put(cloudRef, cloudTexId);
					} else {
						cloudTexId = loadedPlanetTextures.get(cloudRef);
					}
				}

				Object sphereHQ;
				// Detail 2 reaches this branch and gets the vertex-lit PlanetHQ with no normal or
				// cloud map; detail 0 and 1 get PlanetPerPixel with whatever maps were found
				// above.
				if (_options.detail > 1) {
					sphereHQ = new PlanetHQ(SphereVerts.sphere_hqVerts,
							SphereNormals.sphere_hqNormals,
							SphereUVs.sphere_hqTexCoords, tex0, null, null,
							null, pd.getRadius(), _options.enableLighting);
					((PlanetHQ) sphereHQ).setPosition(pd.getPosition().clone());
					// Without a texture, the planet's own colour is copied in so the sphere is not
					// drawn untinted.
					if (tex0 == null)
						((PlanetHQ) sphereHQ).color = pd.getColor().clone();
				} else {
					sphereHQ = new PlanetPerPixel(pd, tex0, mapTexId,
							cloudTexId, _options);
				}

				((ArrayList) theGame.tempSpheres).add(sphereHQ);
				// Any outer radius above this small threshold marks the body as a black hole; the
				// sphere is still added above, and the black hole is drawn in addition at the same
				// radius and position.
				if (pd.getOuterRadius() > 0.001f) {
					// congratulations! you are a black hole
					if (blackHoles == null)
						blackHoles = new ArrayList<BlackHole>();

					blackHoles.add(new BlackHole(_context, pd.getRadius(), pd
							.getPosition(), _options));
				}
			} else {
				// need a sprite instead
				SphereSprite sphereS = new SphereSprite(_context, pd
						.getPosition().clone(), null, pd.getRadius() * 2,
						pd.getRadius() * 2, pd.getColor()[3],
						R.drawable.planet_sprite, _options);
				sphereS.setColor(pd.getColor()[0], pd.getColor()[1],
						pd.getColor()[2]);
				theGame.tempSpheres.add(sphereS);
			}

			if (pd.getHasRings()) {
				// The ring texture is loaded lazily on the first ringed planet and reused for all
				// later ones.
				if (rings == null)
					rings = TextureUtils.loadTexture2(_context,
							R.drawable.saturn_rings, _options.textureDetail);

				if (_rings == null)
					_rings = new ArrayList<Rings>();

				Rings r = new Rings(RingVerts.ringsVerts, RingVerts.ringsNormals,
						RingVerts.ringsTexCoords, pd.getPosition(),
						pd.getRadius(), new Vector3D(), rings, null, null, pd
								.getRingScale(), 70, 15, _options.enableLighting);
				r.setPosition(pd.getPosition().clone());
				_rings.add(r);
			}

			// debris volcanoes...

			if (pd.getVolcanoDef() != null) {
				VolcanoDef v = pd.getVolcanoDef();
				// Placing the emitter a hair outside the radius keeps it from starting exactly on
				// the surface; with radius 1 and angle 90 it sits at roughly (x, y + 1.000001).
				float spreadFix = 1.000001f;
				float xFix = (float) (pd.getPosition().x + (pd.getRadius() * spreadFix)
						* Math.cos(Math.toRadians(v.volcanoDirectionAngle)));
				float yFix = (float) (pd.getPosition().y + (pd.getRadius() * spreadFix)
						* Math.sin(Math.toRadians(v.volcanoDirectionAngle)));
				Vector3D pos = new Vector3D(xFix, yFix, 0);
				// The velocity points straight out from the planet centre along the volcano angle,
				// then is scaled to volcanoSpeed.
				Vector3D velocity = pos.minus(pd.getPosition());
				velocity.normalize();
				velocity.multiply(v.volcanoSpeed);
				// Particle count follows the detail setting; a multiplier of 0.5 gives 2
				// particles, since the cast truncates 2.5.
				int partCount = (int) (5 * _particleMultiplier);
				ProjectileSpriteParticleSystem ps2 = new ProjectileSpriteParticleSystem(
						partCount, _debrisTextures, pos, theGame.bodies, null,
						0.065f, velocity, 0f, null, v.volcanoSpreadAngle / 360,
						0.1f, true, v.minParticleSize, v.volcanoColour1, null);
				// Scale grows linearly from 1 to max/min of the base size, so particles start at
				// minParticleSize and end at maxParticleSize.
				ps2.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1,
						v.maxParticleSize / v.minParticleSize, 0);
				ps2.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR_WITH_FADE_IN, 1,
						v.volcanoColour1[3], 0);
				ps2.setGravityEnabled(false);
				// New systems go through the concurrent queue rather than the live collection,
				// since that collection can be touched by another thread.
				addPS.add(ps2);
			}
		}

		theGame.theLighting = new Lighting();
		theGame.theLighting.addDirectionalLight(new MainLight(), new Vector3D(
				_levelDef.lightDirection[0], _levelDef.lightDirection[1],
				_levelDef.lightDirection[2]), _levelDef.ambientLightColor,
				_levelDef.diffuseLightColor, _levelDef.specularLightColor, 0);

		theGame._effects = new Effects(theGame.theLighting);

		// The two large gas sprites are placed at random within small ranges, so their layout
		// differs each time a level loads.
		if (_options.detail <= 1) {
			_gas1 = new Sprite(_context, new Vector3D((float) (Math.random() * 3),
					(float) (Math.random() * 3), 5f), null, 5.0f, 5.0f, 1.0f,
					R.drawable.gas1, _options);
			_gas2 = new Sprite(_context, new Vector3D(
					(float) (Math.random() * -7),
					(float) (Math.random() * -2 - 1), -5f), null, 12.0f, 12.0f,
					1.0f, R.drawable.gas2, _options);
		}

		if (_levelDef.asteroidFieldDef != null) {
			// The field is stepped at 1/30 s and pre-simulated before play so it does not start in
			// its initial arrangement.
			theGame.asteroidField = new AsteroidField(_context,
					_levelDef.asteroidFieldDef, theGame.bodies,
					projectileCollision, theGame.theLighting, _simulationAge,
					1 / 30.0);
			theGame.asteroidField.PreSimulate(theGame.bodies,
					_levelDef.asteroidFieldDef.preSimulateSecs);
		}

		if (_levelDef.targets != null && _levelDef.targets.size() > 0) {
			for (int j = 0; j < _levelDef.targets.size(); j++)
				theGame.targets.add(new Target(_levelDef.targets.get(j),
						_targetModel));
		}

		if (_levelDef.moveTargets != null && _levelDef.moveTargets.size() > 0) {
			for (int j = 0; j < _levelDef.moveTargets.size(); j++) {
				theGame.moveTargets.add(new MoveTarget(_context,
						_levelDef.moveTargets.get(j), _options));
			}
		}

		// Gas clouds fill a deeper Z range than the stars below (-25 to 18 against -30 to -3) and
		// exist only at detail 0.
		if (_options.detail == 0) {

			StarFieldDef starDef = new StarFieldDef();
			starDef.boundMinX = -_levelDef.maxX;
			starDef.boundMaxX = _levelDef.maxX;
			starDef.boundMinY = -_levelDef.maxY;
			starDef.boundMaxY = _levelDef.maxY;
			starDef.boundMinZ = -25;
			starDef.boundMaxZ = 18;

			// gas clouds
			starDef.numStars = 15;
			_gasField = new SpriteField(starDef, _context,
					R.drawable.gas_medium, 3.5f, 10.5f, true, 1f, _options);
		}

		if (_levelDef.emissionNebula != null) {
			_procNeb = new NebulaProcedural(_levelDef.emissionNebula,
					R.drawable.neb_particle_sheet_more_red, _context, _options);
		}

		if (_options.detail <= 1) {
			StarFieldDef starDef = new StarFieldDef();
			starDef.boundMinX = -_levelDef.maxX;
			starDef.boundMaxX = _levelDef.maxX;
			starDef.boundMinY = -_levelDef.maxY;
			starDef.boundMaxY = _levelDef.maxY;
			starDef.boundMinZ = -30;
			starDef.boundMaxZ = -3;

			// Detail 1 gets 40 textured stars, detail 0 gets 100.
			if (_options.detail > 0)
				starDef.numStars = 40;
			else
				starDef.numStars = 100;
			_texturedStars = new SpriteField(starDef, _context,
					R.drawable.star_flares, 1.5f, 1.5f, true, 1f, _options);
			// In intro mode the stars start fully transparent.
			if (introMode) {
				_texturedStars.setAlpha(0f);
			}
		}

		// A power-up delay is drawn only when a positive minimum is set; it falls uniformly
		// between the minimum and maximum delay.
		if (_levelDef.powerUpsEnabled && _levelDef.minPowerUpDelayS > 0)
			theGame._nextPowerUp = (float) (_levelDef.minPowerUpDelayS + (Math
					.random() * (_levelDef.maxPowerUpDelayS - _levelDef.minPowerUpDelayS)));

		if (_levelDef.midground != 0) {
			// medium space debris
			int texRes = TextureUtils.loadTexture2(_context,
					_levelDef.midground, _options.textureDetail);

			// The midground covers the level area plus 10%, matching the bounds below.
			_midground = new Sprite(new Vector3D(0, 0, 0), null,
					_levelDef.maxX * 2 * 1.1f, _levelDef.maxY * 2 * 1.1f,
					_levelDef.midgroundAlpha, texRes);

			// texture coordinates...
			float[] imageUV = { 2, 2 * (_levelDef.maxX / _levelDef.maxY), 0, 2
					* (_levelDef.maxX / _levelDef.maxY), 0, 0, 2, 0 };

			_midground.setTextureCoords(imageUV);
		}

		if (_levelDef.nebulae != null && _levelDef.nebulae.size() > 0) {
			if (_nebulae == null)
				_nebulae = new ArrayList<Sprite>();
			for (NebulaDef neb : _levelDef.nebulae) {
				int tex0 = TextureUtils.loadTexture2(_context,
						neb.textureResource, _options.textureDetail);
				Sprite nebSprite = new Sprite(new Vector3D(neb.x, neb.y, neb.z),
						null, neb.width, neb.height, 1f, tex0);
				_nebulae.add(nebSprite);
			}
		}

		theGame.touchUI = new TouchUI(_context, theGame.bodies, 30,
				weaponsThreadLock);

		// laser aim settings...
		switch (_levelDef._gameMode) {
		case pro:
			theGame.touchUI.setLaserTargetLengthFactor(0.5f);
			theGame.touchUI.setSensorRange(2);
			break;
		case carnage:
			theGame.touchUI.setLaserTargetLengthFactor(1f);
			theGame.touchUI.setSensorRange(6);
			break;
		default:
			theGame.touchUI.setLaserTargetLengthFactor(1f);
			theGame.touchUI.setSensorRange(4.5f);
			break;
		}

		// special level cases...
		if (_levelDef.ID == 1001) {
			theGame.touchUI.setSensorRange(7);
		}

		if (_levelDef.ID == 1011) {
			theGame.touchUI.setSensorRange(4.9f);
		}

		_grid = new Grid(_levelDef, theGame.bodies, 0.5f, 0.85f);

		// The blind is square, sized from maxX on both axes.
		_blind = new Sprite(_context, new Vector3D(0, 0, 0), null,
				_levelDef.maxX * 2f, _levelDef.maxX * 2f, 1f, R.drawable.solid,
				_options);
		_blind.setColor(0, 0, 0);

		theGame.bounds = new Bounds(_context, _levelDef.maxX * 2f * 1.1f,
				_levelDef.maxY * 2f * 1.1f, _options);

		ShipBuilder sb = new ShipBuilder(_context, _options);

		int idx = 0;
		int offlineIdx = 0;

		for (PlayerDef pd : _levelDef.players) {
			try {
				// Only the first entry is checked for "id"; when it has one, every player, bots
				// included, takes its ships from _multiplayers and the offline list is not
				// consulted.
				if (_multiplayers != null && _multiplayers.length() > 0
						&& _multiplayers.getJSONObject(0).has("id")) {
					// Each player definition is matched to the multiplayer entry at the same
					// position, so _levelDef.players and _multiplayers must share one order; a
					// shorter array throws JSONException, which is logged for that player only,
					// and the loop moves on.
					JSONObject player = _multiplayers.getJSONObject(idx);

					if (player.has("ships")) {
						JSONArray ships = player.getJSONArray("ships");
						loadPlayerShips(sb, pd.ships, ships);
					}
				} else if (_offlineShips != null && !pd.isBot) {
					loadPlayerShips(sb, pd.ships, _offlineShips
							.getJSONArray(offlineIdx));
					offlineIdx++;
				}
			} catch (JSONException e) {

				// _multiplayers may be null here
				String toString = "_multiplayers.toString() error";
				// Building the log text can itself fail, for example when _multiplayers is null on
				// the offline path, so it is guarded and falls back to the fixed message.
				try {
					toString = "_multiplayers: " + _multiplayers.toString();
				} catch (Exception e2) {
				}
				Provider.logError2(_context.getApplicationContext(), e,
						toString);
			}

			// idx advances even when loading throws, keeping later players aligned with their own
			// multiplayer entries.
			idx++;
		}

		// The projectile shader is compiled at the end of the build, once all entities exist.
		ProjectileSprite.precompileShader();
	}

}
