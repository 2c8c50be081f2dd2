/*
 * Builds a random level from the spinner choices, shows it in a preview and starts a game with it.
 * onCreate loads a base level from an XML resource into levelDef and fills each spinner with its
 * numeric range. The Generate handler replaces levelDef's planets and then its players. Each
 * planet or ship gets up to 50 random placements and is dropped if every one of them collides. The
 * preview view is created on the first generate and reused after that. The Init button copies the
 * power-up choices into levelDef, turns it into an XML string and starts the game activity with
 * it. Pressing Init before Generate sends whatever planets and players the base level holds.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.Vector3D;

public class CreateGameActivity extends Activity {

    private Spinner spNumPlayers, spNumShips, spShipPlacement;

    private Spinner spNumPlanets, spMinPlanetSize, spMaxPlanetSize;

    private Spinner spMinPUSpawn, spMaxPUSpawn, spMaxPowerUps;

    private CheckBox chkPowerUpsEnabled;

    private Button btnGenerate, btnInitGame;

    private LinearLayout llPreview;

    private MapPreviewGLSurfaceView mGLView;

    /**
     * Loaded once in onCreate. Generate overwrites planets and players in place, and initGame sets
     * the power-up fields; every other value comes from the base XML.
     */
    Level levelDef;

    final int maxPlayers = 3;

    final int maxPlanets = 5;

    final int maxShips = 3;

    final int minMinPlanetSize = 1;
    final int maxMinPlanetSize = 3;
    final int minMaxPlanetSize = 3;
    final int maxMaxPlanetSize = 8;

    final int minMaxPowerUps = 1;
    final int maxMaxPowerUps = 4;

    final int minMinSpawn = 10;
    final int maxMinSpawn = 20;

    final int minMaxSpawn = 21;
    final int maxMaxSpawn = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MyApplication.hideSystemUI(this);

        setContentView(R.layout.activity_create_game);

        // The base level supplies maxX and maxY, which bound all planet and ship placement below.
        levelDef = new Level(getResources().getXml(R.xml.base_level_normal), getApplicationContext());

        spNumPlayers = findViewById(R.id.spNumPlayers);
        spNumShips = findViewById(R.id.spNumShips);
        spShipPlacement = findViewById(R.id.spShipPlacement);
        spNumPlanets = findViewById(R.id.spNumPlanets);
        spMinPlanetSize = findViewById(R.id.spMinPlanetSize);
        spMaxPlanetSize = findViewById(R.id.spMaxPlanetSize);
        spMinPUSpawn = findViewById(R.id.spMinPUSpawn);
        spMaxPUSpawn = findViewById(R.id.spMaxPUSpawn);
        spMaxPowerUps = findViewById(R.id.spMaxPowerUps);
        btnGenerate = findViewById(R.id.btnGenerate);
        btnInitGame = findViewById(R.id.btnInitGame);
        llPreview = findViewById(R.id.llPreview);

        chkPowerUpsEnabled = findViewById(R.id.chkPowerUpsEnabled);

        List<String> list = new ArrayList<String>();

        // Spinner entries are the strings "1" to "3", so a selection index is one less than the
        // value it shows.
        for (int i = 1; i <= 3; i++)
            list.add(String.valueOf(i));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spNumPlayers.setAdapter(adapter);
        // Index 1 shows "2", so two players is the default.
        spNumPlayers.setSelection(1);

        list = new ArrayList<>();

        for (int i = 1; i <= 3; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spNumShips.setAdapter(adapter);
        spNumShips.setSelection(1);

        list = new ArrayList<>();

        list.add("Random");
        list.add("Manual");

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spShipPlacement.setAdapter(adapter);

        list = new ArrayList<>();

        for (int i = 1; i <= 5; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spNumPlanets.setAdapter(adapter);
        // Index 3 shows "4" planets by default.
        spNumPlanets.setSelection(3);

        list = new ArrayList<>();

        for (int i = 1; i <= 3; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // With no selection set, index 0 ("1") is the default.
        spMinPlanetSize.setAdapter(adapter);

        list = new ArrayList<>();

        for (int i = 3; i <= 8; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Minimum sizes go up to 3 and maximum sizes start at 3, so the chosen maximum is never
        // below the chosen minimum.
        spMaxPlanetSize.setAdapter(adapter);

        list = new ArrayList<>();

        for (int i = 10; i <= 20; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Minimum spawn delays run from 10 to 20 and maximums from 21 to 40, so the minimum always
        // stays below the maximum.
        spMinPUSpawn.setAdapter(adapter);

        list = new ArrayList<>();

        for (int i = 21; i <= 40; i++)
            list.add(String.valueOf(i));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spMaxPUSpawn.setAdapter(adapter);

        list = new ArrayList<>();

        for (int i = 1; i <= 4; i++)
            list.add((String.valueOf(i)));

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spMaxPowerUps.setAdapter(adapter);

        btnGenerate.setOnClickListener(generateClick);

        btnInitGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                initGame();
            }
        });
    }

    private void initGame()
    {
        // When unchecked, only the enabled flag changes; the delay and count fields keep the
        // values already in levelDef.
        if (chkPowerUpsEnabled.isChecked())
        {
            levelDef.powerUpsEnabled = true;

            // parseInt cannot fail here because every spinner entry is a number written with
            // String.valueOf.
            levelDef.minPowerUpDelayS = Integer.parseInt((String)spMinPUSpawn.getSelectedItem());
            levelDef.maxPowerUpDelayS = Integer.parseInt((String)spMaxPUSpawn.getSelectedItem());
            levelDef.maxPowerUps = Integer.parseInt((String)spMaxPowerUps.getSelectedItem());
            levelDef.resetPowerUpDelays = true;
        }
        else
            levelDef.powerUpsEnabled = false;

        Intent returnLevel = new Intent(this, MainActivityTestVersion.class);

        // The whole level travels as an XML string under the extra key "levelDef".
        returnLevel.putExtra("levelDef", levelDef.toXMLString(this));

        // This activity is not finished, so going back returns here with levelDef as it was left.
        startActivity(returnLevel);
    }

    private View.OnClickListener generateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int numPlanets = Integer.parseInt((String)spNumPlanets.getSelectedItem());
            int minPlanetSize = Integer.parseInt((String)spMinPlanetSize.getSelectedItem());
            int maxPlanetSize = Integer.parseInt((String)spMaxPlanetSize.getSelectedItem());

            // A new list means overlap checks see only planets placed in this run.
            levelDef.planets = new ArrayList<PlanetDef>();

            //Build planet list:

            for (int i = 0; i < numPlanets; i++)
            {
                //One colour per planet, kept across placement retries.
                float maxColorComponent = (float)(Math.random() * 0.5 + 0.3f);

                // The decider picks which channel gets the full maxColorComponent: below 0.33 red,
                // below 0.66 green, otherwise blue. Example: max 0.6 and decider 0.5 give green
                // 0.6, with red and blue random in [0, 0.6).
                float targetColorDecider = (float)Math.random();

                float[] targetColor = {(float)(Math.random() * maxColorComponent), (float)(Math.random() * maxColorComponent), (float)(Math.random() * maxColorComponent), 1.0f};

                if (targetColorDecider < 0.33f)
                    targetColor[0] = maxColorComponent;
                else if (targetColorDecider < 0.66f)
                    targetColor[1] = maxColorComponent;
                else
                    targetColor[2] = maxColorComponent;

                int tries = 0;

                do
                {
                    tries++;

                    // The radius is uniform in [min, max); for example, min 1 and max 3 give [1,
                    // 3), and min = max = 3 always gives 3.
                    float planetRadius = (float)(Math.random() * (maxPlanetSize - minPlanetSize) + minPlanetSize);

                    // The second argument grows with the square of the radius: radius 2 gives 7.3
                    // * 4 + 10 = 39.2. x is uniform in [-maxX, maxX), y in [-maxY, maxY), and z is
                    // 0.
                    PlanetDef planet = new PlanetDef(Provider.getNewID(), 7.3f * planetRadius * planetRadius + 10.0f, new Vector3D((float) (Math.random() - 0.5) * levelDef.maxX * 2.0f, (float) (Math.random() - 0.5) * levelDef.maxY * 2.0f, 0.0f), planetRadius, targetColor);

                    // 0 means no texture was chosen, and the planet then keeps targetColor.
                    int imageResource = 0;

                    //Do image:
                    if (planet.getRadius() <= 2.0f)
                    {
                        // rand is 0 to 6 but only 0 to 5 pick a texture, so one in seven small
                        // planets stays untextured.
                        int rand = (int)(Math.random() * 7.0);

                        if (rand == 0)
                        {
                            imageResource = R.drawable.moon_colour;
                            // A textured planet's colour replaces the random targetColor.
                            planet.setColor(new float[]{0.65f, 0.65f, 0.65f, 1.0f});
                        }
                        else if (rand == 1)
                        {
                            imageResource = R.drawable.pluto_colour;
                            planet.setColor(new float[]{0.62f, 0.65f, 0.66f, 1.0f});
                        }
                        else if (rand == 2)
                        {
                            imageResource = R.drawable.mercury_colour;
                            planet.setColor(new float[]{0.68f, 0.49f, 0.18f, 1.0f});
                        }
                        else if (rand == 3)
                        {
                            imageResource = R.drawable.io_colour;
                            planet.setColor(new float[]{0.75f, 0.7f, 0.44f, 1.0f});
                        }
                        else if (rand == 4)
                        {
                            imageResource = R.drawable.enceladus_colour;
                            planet.setColor(new float[] {0.80f, 0.80f, 0.80f, 1.0f});
                        }
                        else if(rand == 5)
                        {
                            imageResource = R.drawable.europa_colour;
                            planet.setColor(new float[] {0.84f, 0.84f, 0.75f, 1.0f});
                        }
                    }
                    else if (planet.getRadius() <= 4.0f)
                    {
                        // rand 3 (one in four) leaves a medium planet untextured.
                        int rand = (int)(Math.random() * 4.0);

                        if (rand == 0)
                        {
                            imageResource = R.drawable.earth_combi_colour;
                            planet.setColor(new float[] {0.11f, 0.33f, 0.43f, 1.0f});
                        }
                        else if (rand == 1)
                        {
                            imageResource = R.drawable.mars_colour;
                            planet.setColor(new float[] {0.56f, 0.30f, 0.25f, 1.0f});
                        }
                        else if (rand == 2)
                        {
                            imageResource = R.drawable.venus_colour;
                            planet.setColor(new float[] {0.68f, 0.40f, 0.09f, 1.0f});
                        }
                    }
                    else
                    {
                        // rand 4 (one in five) leaves a large planet untextured.
                        int rand = (int)(Math.random() * 5.0);

                        if (rand == 0)
                        {
                            imageResource = R.drawable.jupiter_colour;
                            planet.setColor(new float[] {0.82f, 0.56f, 0.32f, 1.0f});
                        }
                        else if (rand == 1)
                        {
                            imageResource = R.drawable.neptune_colour;
                            planet.setColor(new float[] {0.37f, 0.53f, 0.92f, 1.0f});
                        }
                        else if (rand == 2)
                        {
                            imageResource = R.drawable.saturn_colour;
                            planet.setColor(new float[] {0.87f, 0.71f, 0.50f, 1.0f});
                            // The ring size scales with the radius: radius 6 gives 31.2.
                            planet.setRings(true, R.drawable.saturn_rings, planet.getRadius() * 5.2f);
                        }
                        else if (rand == 3)
                        {
                            imageResource = R.drawable.uranus_colour;
                            planet.setColor(new float[] {0.61f, 0.73f, 0.77f, 1.0f});
                        }
                    }

                    if (imageResource != 0)
                        planet.setTextureResourceID(imageResource);

                    // Only planets already accepted are checked, so the first planet never
                    // overlaps.
                    boolean overlaps = overlapsExistingPlanet(planet);

                    if (!overlaps)
                        levelDef.planets.add(planet);

                    // After 50 colliding tries the planet is skipped, so fewer planets than
                    // numPlanets can result.
                    if (!overlaps || tries >= 50)
                        break;

                } while (true);
            }

            //Now do ship spawns:

            int numPlayers = Integer.parseInt((String)spNumPlayers.getSelectedItem());
            int numShips = Integer.parseInt((String)spNumShips.getSelectedItem());

            levelDef.players = new ArrayList<PlayerDef>();

            //What we need to do:
            //Divide 360 degrees into zones, one zone per player, with space left between the zones.

            float startingAngle = (float)(Math.random() * 2.0 * Math.PI);
            // The gaps between zones add up to 1.05 radians whatever the player count; with 2
            // players each gap is 0.525.
            float spacerAngle = 1.05f / (float)numPlayers;

            //Circles of ships: depends on how far out we can put them before they hit planets.
            float minRadius = Math.min(levelDef.maxX, levelDef.maxY) / 1.5f;
            // maxRadius reaches the corners of the area; positions past the edges are rejected
            // later by shipWithinBounds.
            double maxRadius = Math.hypot(levelDef.maxX, levelDef.maxY);

            //Build ship list:
            for (int i = 0; i < numPlayers; i++)
            {
                // Each player's arc is (2π − 1.05) / numPlayers; with 2 players that is (6.283 −
                // 1.05) / 2 ≈ 2.617 radians. The value does not depend on i.
                float playerRange = (float)(((2.0f * Math.PI) - (spacerAngle * numPlayers)) / numPlayers);

                // Player i starts after i arcs and i + 1 gaps; the last arc ends at startingAngle
                // + 2π, so arcs never share angles.
                float minAngle = startingAngle + (i * playerRange) + ((i+1) * spacerAngle);
                float maxAngle = minAngle + playerRange;

                PlayerDef player = new PlayerDef();

                player.name = "Player " + String.valueOf(i+1);

                player.ships = new ArrayList<ShipDef>();

                // The player is added before its ships are placed, so each new ship is checked
                // against that player's earlier ships too.
                levelDef.players.add(player);

                for (int j = 0; j < numShips; j++)
                {
                    // After 50 failed tries the ship is dropped, so fewer ships than asked for
                    // can appear when the planets leave no free spot in a player's arc and ring.
                    int tries = 0;

                    do
                    {
                        tries++;

                        ShipDef ship = new ShipDef();

                        ship.position = new Vector3D();

                        float angle = (float)(minAngle + (Math.random() * (maxAngle - minAngle)));

                        if (angle > (Math.PI * 2.0f))
                            angle -= Math.PI * 2.0f;

                        // The distance is uniform between minRadius and maxRadius, so ships land
                        // in a ring around the centre.
                        float distance = (float)((minRadius + ((float)Math.random() * (maxRadius - minRadius))));

                        // x uses sin and y uses cos, so angle 0 points along +y.
                        ship.position.x = (float)(Math.sin(angle) * distance);
                        ship.position.y = (float)(Math.cos(angle) * distance);
                        ship.position.z = 0.0f;

                        ship.velocity = new Vector3D();

                        // Every generated ship gets these same fixed movement and hit values.
                        ship.maxAcceleration = 1.8f;
                        ship.dampen = 1.75f;
                        ship.hitRadius = 0.2f;
                        ship.maxBurnTime = 3.0f;
                        ship.startingEnergy = 0.999f;
                        ship.blnDampenWhenOutOfFuel = true;

                        // The ship's facing is in degrees from 0 to 360, unlike the placement
                        // angle, which is in radians.
                        ship.startingAngle = (float)(Math.random() * 360.0);

                        //Check there's no planets or already existing ships in the way:

                        boolean detectedOverlap = false;

                        // A position out of bounds counts as an overlap, so it uses up a try and
                        // is placed again.
                        if (!shipWithinBounds(ship))
                            detectedOverlap = true;
                        else
                            detectedOverlap = shipOverlapsPlanetOrOtherShip(ship, 0.4f);

                        if (!detectedOverlap)
                            player.ships.add(ship);

                        if (!detectedOverlap || tries >= 50)
                            break;

                    } while (true);
                }
            }

            // The preview is created on the first generate and reused on later ones.
            if (mGLView == null)
            {
                mGLView = new MapPreviewGLSurfaceView(CreateGameActivity.this);
                llPreview.addView(mGLView);
            }

            // The preview also receives startingAngle and minRadius from this run.
            mGLView.setLevel(levelDef, startingAngle, minRadius);
        }
    };

    /**
     * The margin is 10% of maxX on both axes and the comparisons are strict; with maxX 20, x must
     * lie in (-18, 18) and y in (-maxY + 2, maxY − 2).
     */
    private boolean shipWithinBounds(ShipDef ship)
    {
        float buffer = levelDef.maxX * 0.1f;

        if (ship.position.x + buffer < levelDef.maxX && ship.position.x - buffer > -levelDef.maxX && ship.position.y + buffer < levelDef.maxY && ship.position.y - buffer > -levelDef.maxY)
            return true;
        else
            return false;
    }

    /**
     * Returns true at the first collision; with an empty planet list it returns false.
     */
    private boolean overlapsExistingPlanet(PlanetDef planet)
    {
        for (PlanetDef otherPlanet : levelDef.planets)
        {
            if (MathUtils.collideCircleCircle(planet.getPosition(), otherPlanet.getPosition(), planet.getRadius(), otherPlanet.getRadius()))
                return true;
        }

        return false;
    }

    /**
     * Planets are checked before ships, and the method returns at the first hit. The buffer is
     * added only to the new ship's radius.
     */
    private boolean shipOverlapsPlanetOrOtherShip(ShipDef ship, float buffer)
    {
        //Check planets first:
        for (PlanetDef otherPlanet : levelDef.planets)
        {
            if (MathUtils.collideCircleCircle(ship.position, otherPlanet.getPosition(), ship.hitRadius + buffer, otherPlanet.getRadius()))
                return true;
        }

        //Look at all other existing ships:

        for (PlayerDef player : levelDef.players)
        {
            for (ShipDef otherShip : player.ships)
            {
                // The candidate ship is not in any list yet, so it is never compared with itself.
                if (MathUtils.collideCircleCircle(ship.position, otherShip.position, ship.hitRadius + buffer, otherShip.hitRadius))
                    return true;
            }
        }

        //No collisions:
        return false;
    }
}
