/*
 * Draws a fixed preview of a level with OpenGL ES 2.0. Planets appear as flat textured sprites
 * with wireframe spheres over them, and each player's ships are shown at their start positions and
 * angles. Team zones, a spawn-area circle and emission nebula particles are drawn only when the
 * level or spawn settings call for them. The GLSurfaceView callbacks drive everything:
 * onSurfaceCreated sets the clear colour and alpha blending and then builds the entities,
 * onSurfaceChanged builds the camera for the surface size, and each onDrawFrame runs update and
 * then draw. changeLevelDef only queues a level, and update swaps it in at the start of the next
 * frame, rebuilding the camera and entities there.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PlanetHQ;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.TeamZones;
import fenvetix.postero.drawable.objdata.SphereNormals;
import fenvetix.postero.drawable.objdata.SphereUVs;
import fenvetix.postero.drawable.objdata.SphereVerts;
import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.Vector3D;

public class MapPreviewRenderer implements GLSurfaceView.Renderer {

    /**
     * Pending level set by changeLevelDef; null means nothing is waiting. update consumes it and
     * clears it.
     */
    private Level _changeLevelDef = null;

    private Camera2 theCamera;

    private ArrayList<ISphere> bodies;

    private ArrayList<Sprite> planets;
    /**
     * A null spawn angle means no team zones are built. The minimum distance is only read when the
     * angle is non-null, and a null distance means no spawn circle.
     */
    private Float _startSpawnAngle, _minSpawnDistFromCentre;

    private TeamZones _teamZones;
    private Level _levelDef;
    private Context _context;
    private Sprite _shipSprite;
    private Sprite _emissionNebulosity;

    private OptionsDef _options;

    /**
     * Saved in onSurfaceChanged and reused both when update rebuilds the camera and for
     * setViewport on every frame.
     */
    private int _renderWidth, _renderHeight;

    public MapPreviewRenderer(Level levelDef, Float startSpawnAngle, Float minSpawnDistFromCentre, Context ctx, OptionsDef optionsDef) {
        _levelDef = levelDef;
        _startSpawnAngle = startSpawnAngle;
        _minSpawnDistFromCentre = minSpawnDistFromCentre;
        _context = ctx;
        _options = optionsDef;
    }

    /**
     * The spawn values are stored at once, but only buildEntites reads them. buildEntites runs on
     * the next frame, when update finds _changeLevelDef non-null.
     */
    public void changeLevelDef(Level newLevelDef, Float startSpawnAngle, Float minSpawnDistFromCentre) {
        _startSpawnAngle = startSpawnAngle;
        _minSpawnDistFromCentre = minSpawnDistFromCentre;
        _changeLevelDef = newLevelDef;
    }

    public void onDrawFrame(GL10 unused) {
        update();
        draw();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // update repeats these same constructor arguments, so a level change gets a camera built
        // the same way for the new level's bounds.
        theCamera = new Camera2(
            width,
            height,
            _levelDef.maxX,
            _levelDef.maxY,
            _levelDef.maxY,
            _levelDef.maxY
        );
        theCamera.updateCamera(null, MyRenderer.TouchMode.none, false, false, null, null, 0.1f);
        _renderWidth = width;
        _renderHeight = height;
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Enable blending
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // draw reads planets and bodies on every frame, so they must be built here before the
        // first onDrawFrame.
        buildEntites();
    }

    /**
     * Each call replaces both lists with new ones. Every planet adds a flat sprite whose width and
     * height are twice its radius (radius 3 gives 6 by 6) and a translucent blue wireframe sphere
     * of that radius at a copy of its position.
     */
    private void buildEntites() {
        planets = new ArrayList<>();
        bodies = new ArrayList<>();
        for (PlanetDef p : _levelDef.planets) {
            Sprite planet = new Sprite(
                _context,
                p.getPosition().clone(),
                null,
                p.getRadius() * 2,
                p.getRadius() * 2,
                1.0f,
                R.drawable.planet_preview,
                _options
            );
            planets.add(planet);
            PlanetHQ planetHQ = new PlanetHQ(
                SphereVerts.sphere_hqVerts,
                SphereNormals.sphere_hqNormals,
                SphereUVs.sphere_hqTexCoords,
                null,
                null,
                null,
                null,
                p.getRadius(),
                false
            );
            planetHQ.setPosition(p.getPosition().clone());
            planetHQ.setColor(0.6f, 0.6f, 1.0f, 0.6f);
            planetHQ.setWireframe(true);
            bodies.add(planetHQ);
        }

        // One shared ship sprite is repositioned and rotated for every ship in draw. It is only
        // created when players is non-null, which matches the guard in draw.
        if (_levelDef.players != null) {
            _shipSprite = new Sprite(
                _context,
                new Vector3D(),
                null,
                0.5f,
                0.5f,
                1.0f,
                R.drawable.ship_icon,
                _options
            );
        }

        if (_startSpawnAngle != null) {
            // _teamZones is set on both branches, so a rebuild after a level change never keeps
            // the previous level's zones.
            _teamZones = new TeamZones(_levelDef, _startSpawnAngle);
            if (_minSpawnDistFromCentre != null) {
                // Spawn area
                Sprite spawnAreaSprite = new Sprite(
                    _context,
                    new Vector3D(0, 0, 0),
                    null,
                    _minSpawnDistFromCentre * 2,
                    _minSpawnDistFromCentre * 2,
                    1.0f,
                    R.drawable.black_circle,
                    _options
                );
                // Inserted at index 0 so the circle is drawn before, and therefore under, the
                // planet sprites.
                planets.add(0, spawnAreaSprite);
            }
        } else {
            _teamZones = null;
        }

        if (_levelDef.emissionNebulosityLevel > 0) {
            // A 1 by 1 sprite that draw scales to each particle's diameter.
            _emissionNebulosity = new Sprite(
                _context,
                new Vector3D(0, 0, 0),
                null,
                1f,
                1f,
                1.0f,
                R.drawable.neb_particle_backup,
                _options
            );
            _emissionNebulosity.setColor(0.5f, 0.1f, 0.1f);
        }
    }

    private void update() {
        // The field is cleared before rebuilding, so the swap and rebuild happen once per call to
        // changeLevelDef.
        if (_changeLevelDef != null) {
            _levelDef = _changeLevelDef;
            _changeLevelDef = null;
            theCamera = new Camera2(
                _renderWidth,
                _renderHeight,
                _levelDef.maxX,
                _levelDef.maxY,
                _levelDef.maxY,
                _levelDef.maxY
            );
            theCamera.updateCamera(null, MyRenderer.TouchMode.none, false, false, null, null, 0.1f);

            buildEntites();
        }

        theCamera.positionCamera(0);
    }

    /**
     * Draw order per frame: team zones, ships, planet sprites, wireframe spheres, then additive
     * nebula particles on top.
     */
    private void draw() {

        theCamera.setViewport(_renderWidth, _renderHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (_teamZones != null) {
            _teamZones.draw(theCamera.arena_VPMatrix);
        }

        if (_levelDef.players != null) {
            for (PlayerDef pd : _levelDef.players) {
                for (ShipDef s : pd.ships) {
                    _shipSprite.setPosition(s.position.x, s.position.y, s.position.z);
                    _shipSprite.setRotation(s.startingAngle, 0, 0, 1);
                    _shipSprite.draw(theCamera.arena_VPMatrix);
                }
            }
        }

        ////// Bodies
        int planetsMax = planets.size();
        for (int i = 0; i < planetsMax; i++) {
            planets.get(i).draw(theCamera.arena_VPMatrix);
        }
        int bodiesMax = bodies.size();
        for (int i = 0; i < bodiesMax; i++) {
            bodies.get(i).draw(theCamera.arena_VPMatrix, theCamera.arena_VMatrix, null);
        }

        if (_levelDef.emissionNebulosityLevel > 0 && _levelDef.emissionNebula != null) {
            if (_emissionNebulosity != null) {
                // Additive blending makes overlapping particles brighten. The standard alpha blend
                // from onSurfaceCreated is restored afterwards, because the next frame's sprites
                // rely on it.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                for (NebulaProcedural.NebulaParticleDef particle : _levelDef.emissionNebula.particles) {
                    _emissionNebulosity.setPosition(particle.x, particle.y, 0);
                    // The scale is the diameter on the unit sprite, so a particle of radius 2 is
                    // drawn 4 units across.
                    _emissionNebulosity.setScale(particle.radius * 2);
                    _emissionNebulosity.draw(theCamera.arena_VPMatrix);
                }
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
    }
}
