/*
 * Holds one game level's settings and converts them to and from XML. The constructor walks an
 * XmlPullParser event by event. For each start tag it matches the tag name against a flat list of
 * known names, however deeply the tag is nested, and it skips unknown tags. Some tags depend on an
 * earlier one: ship elements go to the most recent twoPlayer, enPart to the most recent
 * emissionNebula, weapon counts to the most recent inventory, and requirement to the most recent
 * requirements. toXML rebuilds a DOM document from the fields, toXMLString renders it as indented
 * text, and fromXML feeds a string back through the constructor, so both directions use the same
 * element and attribute names.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fenvetix.postero.R;
import fenvetix.postero.drawable.NebulaProcedural;

/**
 * The parser fills the public fields directly. Lists and definitions that the XML never mentions
 * stay null, except planets and players.
 */
public class Level
{
	
	/**
	 * Set from the id element's text with Integer.parseInt, and always written back by toXML, even
	 * when 0.
	 */
	public int ID;
	/**
	 * Null when no caption element is read; toXML then leaves the caption element out.
	 */
	public String _caption;
	/**
	 * Written only when true, so an absent isMission element reads back as the default false.
	 */
	public boolean _isMission;
	/**
	 * Read from the guid element, replaceable through setGuid, and written only when non-null.
	 */
	private String _guid;
	/**
	 * Created on the first parser event inside the constructor's loop, then appended to once per
	 * planet element, in document order.
	 */
	public ArrayList<PlanetDef> planets;
	/**
	 * Created by its initializer. Each twoPlayer element appends one PlayerDef, and toXML writes
	 * the players back in list order with their ships nested inside.
	 */
	public ArrayList<PlayerDef> players = new ArrayList<PlayerDef>();
	/**
	 * The PlayerDef built for the last twoPlayer element read; each following ship element is
	 * added to its ships list. It is null until the first twoPlayer, so a ship element that comes
	 * before any twoPlayer throws NullPointerException.
	 */
	PlayerDef newPlayer;
	/**
	 * Holds the drawable resource ID chosen from the background index, or the literal -1 for index
	 * -1. It stays 0 when no background element is read.
	 */
	public int background;
	/**
	 * A drawable resource ID, or 0 when the midground index is 0.
	 */
	public int midground = R.drawable.midground3;
	/**
	 * Taken from the required level attribute of emissionNebula, and written back only when that
	 * nebula has particles.
	 */
	public int emissionNebulosityLevel = 0;
	/**
	 * Null until an emissionNebula element is read; each new one replaces the previous definition
	 * together with its particle list.
	 */
	public NebulaProcedural.NebulaProceduralDef emissionNebula;
	/**
	 * Read from the optional alpha attribute of midground; stays 1 when that attribute is missing.
	 */
	public float midgroundAlpha = 1f;
	/**
	 * maxX and maxY change only through an area element, which must then carry all four of its
	 * attributes.
	 */
	public float maxX = 12f;
	public float maxY = 7f;
	/**
	 * These defaults apply when no area element is read.
	 */
	public float fovMinY = 2f, fovMaxY = 7f;
	/**
	 * Each light array is written in place by its element: indices 0 to 2 take r, g and b, while
	 * index 3 keeps its initial alpha because neither the parser nor toXML touches it. The arrays
	 * are created per instance, so in-place writes change only this level.
	 */
	public float[] ambientLightColor = new float[]{ 0.25f, 0.25f, 0.2f, 1f };
	public float[] diffuseLightColor = new float[]{ .9f, .9f, .7f, 1f };
	public float[] specularLightColor = new float[]{ 1f,1f,1f,1 };
	/**
	 * Holds the x, y and z of the lightDirection element, overwritten in place.
	 */
	public float[] lightDirection = new float[]{ 1f,1f,0.5f };
	/**
	 * Copied for every planet that has no colour_r attribute, so each planet gets its own
	 * array.
	 */
	private float[] defaultPlanetColour = new float[]{0.7f, 0.4f, 0.3f, 1f};
	
	//=====================================================================
	// GAME MODE
	//=====================================================================
	public GameMode _gameMode = GameMode.normal;
	/**
	 * Filled from the flightTime text with Integer.parseInt, so the text must be a whole number:
	 * 30 works, while 30.5 throws NumberFormatException. The int is then widened to float.
	 */
	public float maxTurnTimeMove;
	
	/**
	 * Created on the first nebula element, even when that element has no texture attribute and
	 * adds nothing.
	 */
	public ArrayList<NebulaDef> nebulae;
	
	/**
	 * Both target lists stay null until their first element; toXML checks for null and empty
	 * before writing them.
	 */
	public ArrayList<TargetDef> targets;
	public ArrayList<MoveTargetDef> moveTargets;
	/**
	 * Zero unless an overrideTurnTimeShoot element is read; toXML writes it only when it is
	 * greater than 0.
	 */
	public float overrideTurnTimeShoot;
	
	/**
	 * Filled in document order. Each message keeps its order attribute, but the list itself is not
	 * sorted here.
	 */
	public ArrayList<TutorialMessage> tutorialMessages;
	
	/**
	 * Created by an inventory element; the weapon count elements that follow are added to this
	 * object through addItems.
	 */
	public Inventory inventory;
	
	/**
	 * Null unless an asteroidField element is read; toXML writes the element only when this is
	 * non-null.
	 */
	public AsteroidFieldDef asteroidFieldDef;
	
	/**
	 * Set to true only by a powerUps element, which also supplies the delays and limit below;
	 * toXML writes powerUps only when this is true.
	 */
	public boolean powerUpsEnabled;
	public float minPowerUpDelayS;
	public float maxPowerUpDelayS;
	public int maxPowerUps;
	public boolean resetPowerUpDelays;
	
	/**
	 * Boxed so that null can mean the element was absent; toXML writes each of these only when
	 * non-null.
	 */
	public Float zoneStartAngle;
	public Float zoneMinSpawnFromCentreDist;

	/**
	 * Created by a requirements element, and each requirement element appends to it. A requirement
	 * read before any requirements element therefore throws NullPointerException.
	 */
	public ArrayList<LevelRequirement> requirements;
	
	
	/**
	 * Reads until END_DOCUMENT. XmlPullParserException and IOException are caught and printed, and
	 * the fields set so far stay in place. Errors from the values themselves are not caught and
	 * leave the constructor: NumberFormatException from a malformed number, or
	 * NullPointerException from Float.parseFloat on a missing required attribute. The context is
	 * used only to resolve tutorial images and weapon names.
	 */
	public Level(XmlPullParser parser, android.content.Context context)
	{
		try {
			// next() moves to the next event. getName() is non-null only for start and end tags,
			// and only start tags are handled below, so text, end tags and the document start pass
			// through without effect.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				
				// Runs on every event but creates the list only once; planets stays null only if
				// the first next() already returns END_DOCUMENT.
				if (this.planets == null)
					this.planets = new ArrayList<PlanetDef>();

				if (players == null)
					players = new ArrayList<PlayerDef>();
				
				int eventType = parser.getEventType();

				// Each branch checks one tag name and only the first match runs. Names with no
				// branch fall through and are ignored, and so are wrapper elements such as
				// planets, nebulae, targets, moveTargets and tutorial.
				if (name != null && eventType == XmlPullParser.START_TAG) {
					
					// nextText returns the element's text and leaves the parser on its end tag, so
					// any of the element's attributes must be read before it is called.
					if (name.equals("id"))
						this.ID = Integer.parseInt(parser.nextText());

					else if (name.equals("caption"))
						this._caption = parser.nextText();

					else if (name.equals("isMission"))
						this._isMission = Boolean.parseBoolean(parser.nextText());
					
					else if (name.equals("guid"))
						this._guid = parser.nextText();
					
					else if (name.equals("gameMode")) {
						// Only pro and carnage are recognized. Any other text, including normal
						// itself and an empty element, selects normal, and matching is exact, so
						// Pro also falls to normal.
						String mode = parser.nextText();
						
						if (mode.equals("pro"))
							this._gameMode = GameMode.pro;
						
						else if (mode.equals("carnage"))
							this._gameMode = GameMode.carnage;
						
						else
							this._gameMode = GameMode.normal;
					}
					
					else if (name.equals("flightTime")) {
						this.maxTurnTimeMove = Integer.parseInt(parser.nextText());
					}	
					
					else if (name.equals("overrideTurnTimeShoot"))
						this.overrideTurnTimeShoot = Float.parseFloat(parser.nextText());

					else if (name.equals("zoneStartAngle"))
						this.zoneStartAngle = Float.parseFloat(parser.nextText());

					else if (name.equals("zoneMinSpawnFromCentreDist"))
						this.zoneMinSpawnFromCentreDist = Float.parseFloat(parser.nextText());

					else if (name.equals("area")) {
						// All four attributes are required: a missing one hands null to
						// Float.parseFloat, which throws NullPointerException.
						this.maxX = Float.parseFloat(parser.getAttributeValue(null, "maxX"));
						this.maxY = Float.parseFloat(parser.getAttributeValue(null, "maxY"));
						this.fovMinY = Float.parseFloat(parser.getAttributeValue(null, "fovMinY"));
						this.fovMaxY = Float.parseFloat(parser.getAttributeValue(null, "fovMaxY"));
					}

					else if (name.equals("background")) {
						// Indices -2 to 14 each map to one drawable, and -1 is kept as the literal
						// -1 rather than a resource ID. Any other number logs a warning and falls
						// back to background1, so text 15 reads as if it were 1.
						int backgroundIndex = Integer.parseInt(parser.nextText());
						switch (backgroundIndex) {
							case -2:
								this.background = R.drawable.background_home;
								break;
							
							case -1:
								this.background = -1;
								break;
							
							case 0:
								this.background = R.drawable.background_plain;
								break;
							
							case 1:
								this.background = R.drawable.background1;
								break;
							
							case 2:
								this.background = R.drawable.background2;
								break;
								
							case 3:
								this.background = R.drawable.background3;
								break;
								
							case 4:
								this.background = R.drawable.background4;
								break;
								
							case 5:
								this.background = R.drawable.background5;
								break;
							
							case 6:
								this.background = R.drawable.background6;
								break;
							
							case 7:
								this.background = R.drawable.background7;
								break;
							
							case 8:
								this.background = R.drawable.background8;
								break;
							
							case 9:
								this.background = R.drawable.background9;
								break;	
								
							case 10:
								this.background = R.drawable.background10;
								break;	
								
							case 11:
								this.background = R.drawable.background11;
								break;
								
							case 12:
								this.background = R.drawable.background12;
								break;
								
							case 13:
								this.background = R.drawable.background13;
								break;
								
							case 14:
								this.background = R.drawable.background14;
								break;
								
							default:
								Log.w("Level constructor", "Invalid background:" + backgroundIndex);
								this.background = R.drawable.background1;
								break;
						}
					}

					else if (name.equals("midground")) {
						// alpha is read before nextText because the start tag's attributes are no
						// longer available once the parser has moved past it.
						if (parser.getAttributeValue(null, "alpha") != null)
							this.midgroundAlpha = Float.parseFloat(parser.getAttributeValue(null, "alpha"));
						
						// Parsed with Integer.parseInt, so an empty midground element throws
						// NumberFormatException here, and that exception is not caught.
						int midgroundIndex = Integer.parseInt(parser.nextText());
						
						// Indices 1 to 5 map to the large drawables, 9 and 10 to their plain
						// drawables, and 0 means no midground. Indices 6, 7 and 8, like any other
						// unlisted number, log a warning and fall back to midground3, the same
						// drawable as the field's initial value.
						switch (midgroundIndex) {
							case 0:
								this.midground = 0;
								break;
							
							case 1:
								this.midground = R.drawable.midground1_large;
								break;	
							
							case 2:
								this.midground = R.drawable.midground2_large;
								break;
								
							case 3:
								this.midground = R.drawable.midground3_large;
								break;	
							
							case 4:
								this.midground = R.drawable.midground4_large;
								break;
								
							case 5:
								this.midground = R.drawable.midground5_large;
								break;
							
							case 9:
								this.midground = R.drawable.midground9;
								break;
								
							case 10:
								this.midground = R.drawable.midground10;
								break;
								
							default:
								Log.w("Level constructor", "Invalid midground:" + midgroundIndex);
								this.midground = R.drawable.midground3;
								break;
						}	
					}
					
					else if (name.equals("nebula")) {
						if (this.nebulae == null)
							this.nebulae = new ArrayList<NebulaDef>();
						
						// Nebula elements without a texture attribute are skipped entirely. When
						// the attribute is present, width, height, x, y and z are all required.
						if (parser.getAttributeValue(null, "texture") != null) {
							NebulaDef nebula = new NebulaDef();
							nebula.width = Float.parseFloat(parser.getAttributeValue(null, "width"));
							nebula.height = Float.parseFloat(parser.getAttributeValue(null, "height"));
							nebula.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
							nebula.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
							nebula.z = Float.parseFloat(parser.getAttributeValue(null, "z"));
							
							String textureName = parser.getAttributeValue(null, "texture");
							
							// A texture name outside this list leaves textureResource at whatever
							// NebulaDef starts with, yet the nebula is still added.
							if (textureName.equals("melotte15"))
								nebula.textureResource = R.drawable.melotte15_nostars;
							else if (textureName.equals("level8_layer1"))
								nebula.textureResource = R.drawable.level8_layer1;
							else if (textureName.equals("level8_layer2"))
								nebula.textureResource = R.drawable.level8_layer2;
							else if (textureName.equals("level8_layer3"))
								nebula.textureResource = R.drawable.level8_layer3;
							else if (textureName.equals("level8_layer4"))
								nebula.textureResource = R.drawable.level8_layer4;
							else if (textureName.equals("level8_layer5"))
								nebula.textureResource = R.drawable.level8_layer5;
							
							this.nebulae.add(nebula);
						}
					}

					else if (name.equals("emissionNebula")) {
						// Starts a fresh particle list, so enPart elements belong to the most
						// recent emissionNebula; the level attribute is required.
						emissionNebula = new NebulaProcedural.NebulaProceduralDef();
						emissionNebula.particles = new ArrayList<NebulaProcedural.NebulaParticleDef>();
						emissionNebulosityLevel = Integer.parseInt(parser.getAttributeValue(null, "level"));
					}
					
					else if (name.equals("enPart")) {
						// Each enPart holds eight comma-separated numbers in the order x, y, z, r,
						// g, b, radius, textureIndex. For example, 1.5,-2,0,0.8,0.3,0.2,0.6,1
						// gives x 1.5, y -2, radius 0.6 and texture index 1. Fewer than eight
						// fields throw ArrayIndexOutOfBoundsException, and an enPart before any
						// emissionNebula throws NullPointerException.
						NebulaProcedural.NebulaParticleDef def = new NebulaProcedural.NebulaParticleDef();
						String[] csv = parser.nextText().split(",");
						def.x = Float.parseFloat(csv[0]);
						def.y = Float.parseFloat(csv[1]);
						def.z = Float.parseFloat(csv[2]);
						def.r = Float.parseFloat(csv[3]);
						def.g = Float.parseFloat(csv[4]);
						def.b = Float.parseFloat(csv[5]);
						def.radius = Float.parseFloat(csv[6]);
						def.textureIndex = Integer.parseInt(csv[7]);
						
						emissionNebula.particles.add(def);
					}
					
					else if (name.equals("target")) {
						if (this.targets == null)
							this.targets = new ArrayList<TargetDef>();
						
						// x, y, z and radius are all required.
						TargetDef target = new TargetDef();
						target.position = new Vector3D();
						target.position.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
						target.position.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
						target.position.z = Float.parseFloat(parser.getAttributeValue(null, "z"));
						target.radius = Float.parseFloat(parser.getAttributeValue(null, "radius"));
						
						this.targets.add(target);
					}
					
					else if (name.equals("moveTarget")) {
						if (this.moveTargets == null)
							this.moveTargets = new ArrayList<MoveTargetDef>();
						
						// The position and size attributes are required. on_planet and is_gate are
						// optional and keep the MoveTargetDef defaults when absent.
						MoveTargetDef target = new MoveTargetDef();
						target.position = new Vector3D();
						target.position.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
						target.position.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
						target.position.z = Float.parseFloat(parser.getAttributeValue(null, "z"));
						target.width = Float.parseFloat(parser.getAttributeValue(null, "width"));
						target.height = Float.parseFloat(parser.getAttributeValue(null, "height"));
						
						if (parser.getAttributeValue(null, "on_planet") != null)
							target.onPlanet = Boolean.parseBoolean(parser.getAttributeValue(null, "on_planet"));
						
						if (parser.getAttributeValue(null, "is_gate") != null)
							target.isGate = Boolean.parseBoolean(parser.getAttributeValue(null, "is_gate"));
						
						this.moveTargets.add(target);
					}
					
					else if (name.equals("tutorialMessage")) {
						if (this.tutorialMessages == null)
							this.tutorialMessages = new ArrayList<TutorialMessage>();
					
						// when and title are null when absent, but order is required.
						TutorialMessage message = new TutorialMessage();
						
						message.when = parser.getAttributeValue(null, "when");
						message.title = parser.getAttributeValue(null, "title");
						message.order = Integer.parseInt(parser.getAttributeValue(null, "order"));
						
						// getIdentifier looks the name up as a drawable in this package and
						// returns 0 when there is no such resource. toXML treats 0 as no image,
						// because it writes the attribute only for IDs above 0.
						if (parser.getAttributeValue(null, "image") != null)
							message.image_resource_id = context.getResources().getIdentifier(parser.getAttributeValue(null, "image"), "drawable", context.getPackageName());
		
						// Read last, because nextText moves the parser past the start tag whose
						// attributes were read above.
						message.message = parser.nextText();
						
						this.tutorialMessages.add(message);
					}
					
					else if (name.equals("planet")) {
						// Position, mass and radius are required for every planet.
						Vector3D pos = new Vector3D();
						pos.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
						pos.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
						pos.z = Float.parseFloat(parser.getAttributeValue(null, "z"));
						
						float mass = Float.parseFloat(parser.getAttributeValue(null, "mass"));
						float radius = Float.parseFloat(parser.getAttributeValue(null, "radius"));
						
						// Without colour_r this is a copy of the default array.
						float[] colour = defaultPlanetColour.clone();
						
						// colour_r switches to an explicit colour, after which colour_g and
						// colour_b are required too; the alpha is fixed at 1.
						if (parser.getAttributeValue(null, "colour_r") != null) {
							float r = Float.parseFloat(parser.getAttributeValue(null, "colour_r"));
							float g = Float.parseFloat(parser.getAttributeValue(null, "colour_g"));
							float b = Float.parseFloat(parser.getAttributeValue(null, "colour_b"));
							colour = new float[]{ r, g, b, 1f };
						}
						
						// Each planet gets a new ID from Provider.getNewID at parse time; the ID
						// is not read from the XML, and toXML does not write it.
						PlanetDef candidate = new PlanetDef(Provider.getNewID(), mass, pos, radius, colour);

						// Optional; toXML writes outerRadius back only when it is above 0.
						if (null != parser.getAttributeValue(null, "outerRadius")) {
							candidate.setOuterRadius(Float.parseFloat(parser.getAttributeValue(null, "outerRadius")));
						}
						
						// Names are matched exactly. An unknown name leaves setTextureResourceID
						// uncalled.
						if (null != parser.getAttributeValue(null, "texture")) {
							String textureName = parser.getAttributeValue(null, "texture");
							
							if (textureName.equals("mars"))
								candidate.setTextureResourceID(R.drawable.mars_colour);
							else if (textureName.equals("jupiter"))
								candidate.setTextureResourceID(R.drawable.jupiter_colour);
							else if (textureName.equals("mercury"))
								candidate.setTextureResourceID(R.drawable.mercury_colour);
							else if (textureName.equals("venus"))
								candidate.setTextureResourceID(R.drawable.venus_colour);
							else if (textureName.equals("neptune"))
								candidate.setTextureResourceID(R.drawable.neptune_colour);
							else if (textureName.equals("moon"))
								candidate.setTextureResourceID(R.drawable.moon_colour);
							else if (textureName.equals("earth"))
								candidate.setTextureResourceID(R.drawable.earth_combi_colour);
							else if (textureName.equals("pluto"))
								candidate.setTextureResourceID(R.drawable.pluto_colour);
							else if (textureName.equals("uranus"))
								candidate.setTextureResourceID(R.drawable.uranus_colour);
							else if (textureName.equals("saturn"))
								candidate.setTextureResourceID(R.drawable.saturn_colour);
							else if (textureName.equals("io"))
								candidate.setTextureResourceID(R.drawable.io_colour);
							else if (textureName.equals("enceladus"))
								candidate.setTextureResourceID(R.drawable.enceladus_colour);
							else if (textureName.equals("europa"))
								candidate.setTextureResourceID(R.drawable.europa_colour);
							
							else if (textureName.equals("dante"))
								candidate.setTextureResourceID(R.drawable.dante_colour);
							else if (textureName.equals("dank"))
								candidate.setTextureResourceID(R.drawable.dank_colour);
							else if (textureName.equals("jinx"))
								candidate.setTextureResourceID(R.drawable.jinx_colour);
							else if (textureName.equals("serendip"))
								candidate.setTextureResourceID(R.drawable.serendip_colour);
							else if (textureName.equals("dagobah"))
								candidate.setTextureResourceID(R.drawable.dagobah_colour);
	
							else if (textureName.equals("earth_large"))
								candidate.setTextureResourceID(R.drawable.earth_large_colour);
						}
						
						// When rings is present, ringScale is required even if rings is false.
						// Only the ringTexture value saturn is recognized; otherwise resourceID
						// stays null and setRings receives null for the texture.
						if (null != parser.getAttributeValue(null, "rings")) {
							Integer resourceID = null;
							
							if (parser.getAttributeValue(null, "ringTexture") != null)
								if (parser.getAttributeValue(null, "ringTexture").equals("saturn"))
									resourceID = R.drawable.saturn_rings;
								
							boolean hasRings = Boolean.parseBoolean(parser.getAttributeValue(null, "rings"));
							float ringScale = Float.parseFloat(parser.getAttributeValue(null, "ringScale"));
							
							candidate.setRings(hasRings, resourceID, ringScale);
						}
						
						if (parser.getAttributeValue(null, "atmosphere") != null) {
							
							// AtmosphereDef is an inner class, so it is created through the planet
							// it belongs to. Only the presence of the atmosphere attribute
							// matters, not its value; thickness and height are then required.
							PlanetDef.AtmosphereDef def = candidate.new AtmosphereDef();
							def.thickness = Float.parseFloat(parser.getAttributeValue(null, "atmosphere_thickness"));
							def.height = Float.parseFloat(parser.getAttributeValue(null, "atmosphere_height"));

							// With atmosphere_r the colour is explicit, and atmosphere_g and
							// atmosphere_b must also be present. Otherwise the colour is a clone
							// of the planet colour as it stands now, so later writes of r1, g1 and
							// b1 into the planet colour do not reach the atmosphere.
							if (parser.getAttributeValue(null, "atmosphere_r") != null)
								def.colour = new float[]{
									Float.parseFloat(parser.getAttributeValue(null, "atmosphere_r")),
									Float.parseFloat(parser.getAttributeValue(null, "atmosphere_g")),
									Float.parseFloat(parser.getAttributeValue(null, "atmosphere_b")),
									1f};
							else
								def.colour = colour.clone();
							
							candidate.setAtmosphere(def);
						}
						
		                if (parser.getAttributeValue(null, "volcano") != null) {
		                    // the first volcano colour overwrites the planet's own colour array
		                    float[] colour1 = candidate.getColor();
		                    // colour2 stays null unless r2 is present.
		                    float[] colour2 = null;
		                    
		                    // r1, g1 and b1 are written straight into the planet's colour array,
		                    // so they also change the planet colour. When there is no colour_r
		                    // attribute, that array is the planet's own copy of the default.
		                    if (parser.getAttributeValue(null, "r1") != null ) {
		                        colour1[0] = Float.parseFloat(parser.getAttributeValue(null, "r1"));
		                        colour1[1] = Float.parseFloat(parser.getAttributeValue(null, "g1"));
		                        colour1[2] = Float.parseFloat(parser.getAttributeValue(null, "b1"));
		                        
		                        if (parser.getAttributeValue(null, "a1") != null)
		                            colour1[3] = Float.parseFloat(parser.getAttributeValue(null, "a1"));
		                    }
		                    
		                    // colour2 starts as a new zeroed array, so without a2 its alpha stays
		                    // 0. colour1 instead keeps the alpha the planet colour already had,
		                    // which is 1 from the default or from the colour attributes. For
		                    // example, r2=1 g2=0.5 b2=0 with no a2 gives {1, 0.5, 0, 0}.
		                    if (parser.getAttributeValue(null, "r2") != null ) {
		                        colour2 = new float[4];
		                        colour2[0] = Float.parseFloat(parser.getAttributeValue(null, "r2"));
		                        colour2[1] = Float.parseFloat(parser.getAttributeValue(null, "g2"));
		                        colour2[2] = Float.parseFloat(parser.getAttributeValue(null, "b2"));
		                        
		                        if (parser.getAttributeValue(null, "a2") != null)
		                            colour2[3] = Float.parseFloat(parser.getAttributeValue(null, "a2"));
		                    }
		                    
		                    // All five motion and size attributes are required once volcano is
		                    // present; as with atmosphere, the volcano attribute's own value is
		                    // not read.
		                    VolcanoDef volcano = new VolcanoDef();
		                    volcano.volcanoDirectionAngle = Float.parseFloat(parser.getAttributeValue(null, "directionAngle"));
		                    volcano.volcanoSpeed = Float.parseFloat(parser.getAttributeValue(null, "speed"));
		                    volcano.volcanoSpreadAngle = Float.parseFloat(parser.getAttributeValue(null, "spreadAngle"));
		                    volcano.minParticleSize = Float.parseFloat(parser.getAttributeValue(null, "minParticleSize"));
		                    volcano.maxParticleSize = Float.parseFloat(parser.getAttributeValue(null, "maxParticleSize"));
		                    // volcanoColour1 is the same array that getColor returned above.
		                    volcano.volcanoColour1 = colour1;
		                    volcano.volcanoColour2 = colour2;
		                    
		                    candidate.setVolcano(volcano);
		                }
		                
		                // Optional; parseBoolean returns true only for the text true, ignoring
		                // case.
		                if (parser.getAttributeValue(null, "blackHole") != null)
		                	candidate.setIsBlackHole(Boolean.parseBoolean(parser.getAttributeValue(null, "blackHole")));
		                
		                planets.add(candidate);
		                
					} else if (name.equals("twoPlayer")) {
						// Starts a new player and makes it the target of the ship elements that
						// follow.
						newPlayer = new PlayerDef();
						newPlayer.ships = new ArrayList<ShipDef>();
						// Null when the defaultName attribute is absent.
						newPlayer.name = parser.getAttributeValue(null, "defaultName");
						
						if (null != parser.getAttributeValue(null, "playerID"))
							newPlayer.playerID = Integer.parseInt(parser.getAttributeValue(null, "playerID"));
						
						// Boolean.parseBoolean returns false for a missing attribute, so a player
						// counts as human unless isBot is true.
						newPlayer.isBot = Boolean.parseBoolean(parser.getAttributeValue(null, "isBot"));
						
						// botSkill is set only for bots, defaulting to 1; human players keep the
						// PlayerDef default, which toXML still writes.
						if (newPlayer.isBot) {
							if (parser.getAttributeValue(null, "botSkill") != null)
								newPlayer.botSkill = Float.parseFloat(parser.getAttributeValue(null, "botSkill"));
							else
								newPlayer.botSkill = 1;
						}
						
						players.add(newPlayer);
					} 
					
					else if (name.equals("ship")) {
						// Position and the physics attributes are required; firePower and baseID
						// are optional and keep the ShipDef defaults. velocity is a fresh Vector3D
						// that is neither read from the XML nor written back.
						ShipDef ship = new ShipDef();
					
						ship.position = new Vector3D();
						ship.position.x = Float.parseFloat(parser.getAttributeValue(null, "x"));
						ship.position.y = Float.parseFloat(parser.getAttributeValue(null, "y"));
						ship.position.z = Float.parseFloat(parser.getAttributeValue(null, "z"));
						ship.velocity = new Vector3D();
						ship.maxAcceleration = Float.parseFloat(parser.getAttributeValue(null, "maxAcceleration"));
						ship.dampen = Float.parseFloat(parser.getAttributeValue(null, "dampen"));
						ship.hitRadius = Float.parseFloat(parser.getAttributeValue(null, "hitRadius"));
						ship.maxBurnTime = Float.parseFloat(parser.getAttributeValue(null, "maxBurnTime"));
						ship.startingEnergy = Float.parseFloat(parser.getAttributeValue(null, "startingEnergy"));
						// A missing dampenWhenOutOfFuel reads as false.
						ship.blnDampenWhenOutOfFuel = Boolean.parseBoolean(parser.getAttributeValue(null, "dampenWhenOutOfFuel"));
						
						ship.startingAngle = Float.parseFloat(parser.getAttributeValue(null, "startingAngle"));
						
						if (null != parser.getAttributeValue(null, "firePower"))
							ship.firePower = Float.parseFloat(parser.getAttributeValue(null, "firePower"));
						
						if (null != parser.getAttributeValue(null, "baseID"))
							ship.baseID = Integer.parseInt(parser.getAttributeValue(null, "baseID"));
						
						// Adds to the player from the last twoPlayer element, whatever element
						// encloses this ship.
						newPlayer.ships.add(ship);
					} 
					
					//=======================
					// INVENTORY
					//=======================
					else if (name.equals("inventory")) {
						// A second inventory element replaces the earlier object and the counts
						// added to it.
						inventory = new Inventory();
					}
					else if (name.equals("torpedos")) {
						// Each weapon element requires a count attribute and needs an inventory
						// element before it, since inventory is null until then.
						inventory.addItems(WeaponType.torpedo, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("homingTorpedos")) {
						inventory.addItems(WeaponType.homingTorpedo, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("changeShips")) {
						inventory.addItems(WeaponType.changeShip, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("advancedSensors")) {
						inventory.addItems(WeaponType.advancedSensor, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("lasers")) {
						inventory.addItems(WeaponType.laser, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("clusters")) {
						inventory.addItems(WeaponType.cluster, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("cannons")) {
						inventory.addItems(WeaponType.canon, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("drones")) {
						inventory.addItems(WeaponType.drone, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("cloaks")) {
						inventory.addItems(WeaponType.cloak, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("healLasers")) {
						inventory.addItems(WeaponType.healLaser, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("mineFields")) {
						inventory.addItems(WeaponType.mineField, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("cloakedMineFields")) {
						inventory.addItems(WeaponType.cloakedMineField, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					else if (name.equals("cloakedMines")) {
						inventory.addItems(WeaponType.cloakedMine, Integer.parseInt(parser.getAttributeValue(null, "count")));
					}
					
					else if (name.equals("requirements")) {
						// Starts a new list, so a later requirements element discards the
						// requirements read before it.
						requirements = new ArrayList<LevelRequirement>();
					}
					
					else if (name.equals("requirement")) {
						// id and count are optional and keep the LevelRequirement defaults when
						// absent.
						LevelRequirement requirement = new LevelRequirement();
						
						if (null != parser.getAttributeValue(null, "id"))
							requirement.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
						
						// type is required, because switching on a null String throws
						// NullPointerException.
						requirement.type = parser.getAttributeValue(null, "type");
						
						if (null != parser.getAttributeValue(null, "count"))
							requirement.count = Integer.parseInt(parser.getAttributeValue(null, "count"));
						
						// The description is derived here rather than stored in the XML. For ship,
						// the id is turned into a base type and then its name. For weapon, the id
						// is turned into a weapon type and named using the context. For minPower,
						// the required value attribute is parsed, so value=5 gives the description
						// 5. Other types get no description.
						switch (requirement.type) {
							case "ship":
								requirement.description = ShipBuilder.getName(ShipBuilder.getBaseType(requirement.id));
								break;
							
							case "weapon":
								requirement.description = Inventory.getWeaponName(Inventory.fromID(requirement.id), context);
								break;
								
							case "minPower":
								requirement.value = Integer.parseInt(parser.getAttributeValue(null, "value"));
								requirement.description = String.valueOf(requirement.value);
								break;
						}
						
						if (null != parser.getAttributeValue(null, "max"))
							requirement.max = Boolean.parseBoolean(parser.getAttributeValue(null, "max"));
						
						this.requirements.add(requirement);
					}
					
					//=======================
					// ASTEROID FIELD
					//=======================
					else if (name.equals("asteroidField")) {
						// All attributes except preSimulateSecs are required; preSimulateSecs
						// defaults to 15 when absent.
						asteroidFieldDef = new AsteroidFieldDef();
						asteroidFieldDef.asteroidSizeMax = Float.parseFloat(parser.getAttributeValue(null, "asteroidSizeMax"));
						asteroidFieldDef.asteroidSizeMin = Float.parseFloat(parser.getAttributeValue(null, "asteroidSizeMin"));
						asteroidFieldDef.continuous = Boolean.parseBoolean(parser.getAttributeValue(null, "continuous"));
						asteroidFieldDef.dislodgedAsteroidLife = Float.parseFloat(parser.getAttributeValue(null, "dislodgedAsteroidLife"));
						asteroidFieldDef.groupLife = Float.parseFloat(parser.getAttributeValue(null, "groupLife"));
						asteroidFieldDef.groupRadiusScale = Float.parseFloat(parser.getAttributeValue(null, "groupRadiusScale"));
						asteroidFieldDef.groupSizeMax = Integer.parseInt(parser.getAttributeValue(null, "groupSizeMax"));
						asteroidFieldDef.groupSizeMin = Integer.parseInt(parser.getAttributeValue(null, "groupSizeMin"));
						asteroidFieldDef.maxGroups = Integer.parseInt(parser.getAttributeValue(null, "maxGroups"));
						asteroidFieldDef.originXmax = Float.parseFloat(parser.getAttributeValue(null, "originXmax"));
						asteroidFieldDef.originXmin = Float.parseFloat(parser.getAttributeValue(null, "originXmin"));
						asteroidFieldDef.originYmin = Float.parseFloat(parser.getAttributeValue(null, "originYmin"));
						asteroidFieldDef.originYmax = Float.parseFloat(parser.getAttributeValue(null, "originYmax"));
						asteroidFieldDef.spawnFrequencyMax = Float.parseFloat(parser.getAttributeValue(null, "spawnFrequencyMax"));
						asteroidFieldDef.spawnFrequencyMin = Float.parseFloat(parser.getAttributeValue(null, "spawnFrequencyMin"));
						
						asteroidFieldDef.startVel = new Vector3D(Float.parseFloat(parser.getAttributeValue(null, "startVelX")), Float.parseFloat(parser.getAttributeValue(null, "startVelY")), Float.parseFloat(parser.getAttributeValue(null, "startVelZ")));
						
						asteroidFieldDef.boundMinX = Float.parseFloat(parser.getAttributeValue(null, "boundMinX"));
						asteroidFieldDef.boundMaxX = Float.parseFloat(parser.getAttributeValue(null, "boundMaxX"));
						asteroidFieldDef.boundMinY = Float.parseFloat(parser.getAttributeValue(null, "boundMinY"));
						asteroidFieldDef.boundMaxY = Float.parseFloat(parser.getAttributeValue(null, "boundMaxY"));
						asteroidFieldDef.maxTimeOB = Float.parseFloat(parser.getAttributeValue(null, "maxTimeOB"));
						
						if (parser.getAttributeValue(null, "preSimulateSecs") != null)
							asteroidFieldDef.preSimulateSecs = Float.parseFloat(parser.getAttributeValue(null, "preSimulateSecs"));
						else
							asteroidFieldDef.preSimulateSecs = 15;
					}
					else if (name.equals("starField")) {
					} 
					
					//===================================
					// POWER-UPS
					//===================================
					
					else if (name.equals("powerUps")) {
						// The presence of powerUps turns power-ups on. minDelay, maxDelay and
						// maxPowerUps are then required, and a missing resetPowerUpDelays reads as
						// false.
						this.powerUpsEnabled = true;
						this.minPowerUpDelayS = Float.parseFloat(parser.getAttributeValue(null, "minDelay"));
						this.maxPowerUpDelayS = Float.parseFloat(parser.getAttributeValue(null, "maxDelay"));
						this.maxPowerUps = Integer.parseInt(parser.getAttributeValue(null, "maxPowerUps"));
						this.resetPowerUpDelays = Boolean.parseBoolean(parser.getAttributeValue(null, "resetPowerUpDelays"));
					}
					
					//===================================
					// LIGHT
					//===================================
					
					else if (name.equals("ambientLight")) {
						// Only r, g and b are read, and all three are required; the alpha at index
						// 3 keeps its initial value.
						this.ambientLightColor[0] = Float.parseFloat(parser.getAttributeValue(null, "r"));
						this.ambientLightColor[1] = Float.parseFloat(parser.getAttributeValue(null, "g"));
						this.ambientLightColor[2] = Float.parseFloat(parser.getAttributeValue(null, "b"));
					}
					
					else if (name.equals("diffuseLight")) {
						this.diffuseLightColor[0] = Float.parseFloat(parser.getAttributeValue(null, "r"));
						this.diffuseLightColor[1] = Float.parseFloat(parser.getAttributeValue(null, "g"));
						this.diffuseLightColor[2] = Float.parseFloat(parser.getAttributeValue(null, "b"));
					}
					
					else if (name.equals("specularLight")) {
						this.specularLightColor[0] = Float.parseFloat(parser.getAttributeValue(null, "r"));
						this.specularLightColor[1] = Float.parseFloat(parser.getAttributeValue(null, "g"));
						this.specularLightColor[2] = Float.parseFloat(parser.getAttributeValue(null, "b"));
					}
					
					else if (name.equals("lightDirection")) {
						// x, y and z are all required.
						this.lightDirection[0] = Float.parseFloat(parser.getAttributeValue(null, "x"));
						this.lightDirection[1] = Float.parseFloat(parser.getAttributeValue(null, "y"));
						this.lightDirection[2] = Float.parseFloat(parser.getAttributeValue(null, "z"));
					}
					
				}
			}
		} catch (XmlPullParserException e) {
			// Errors from the parser itself end the loop, and the level keeps what was read until
			// then.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces the guid read from XML; toXML writes whatever value is set here.
	 */
	public void setGuid(String guid) {
		_guid = guid;
	}
	
	
	/**
	 * Null when neither a guid element nor setGuid has provided one.
	 */
	public String getGuid() {
		return _guid;
	}
	
	
	/**
	 * Builds a fresh DOM document with a level root and appends child elements in a fixed order.
	 * Optional parts are left out when null, empty or zero, so the parser keeps its defaults for
	 * them on a reparse. Returns null if no DocumentBuilder can be created, since the
	 * ParserConfigurationException is only printed. The context is used only for tutorial image
	 * names.
	 */
	public Document toXML(android.content.Context context) {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		Document document = null;

		try {
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			
			Element levelElement = document.createElement("level");
			document.appendChild(levelElement);
			
			// id is always written, even when it is 0.
			Element ele = document.createElement("id");
			ele.appendChild(document.createTextNode(String.valueOf(this.ID)));
			levelElement.appendChild(ele);
			
			if (this._isMission) {
				ele = document.createElement("isMission");
				ele.appendChild(document.createTextNode(String.valueOf(this._isMission)));
				levelElement.appendChild(ele);
			}
			
			if (this._guid != null) {
				ele = document.createElement("guid");
				ele.appendChild(document.createTextNode(this._guid));
				levelElement.appendChild(ele);
			}
			
			if (this._caption != null) {
				ele = document.createElement("caption");
				ele.appendChild(document.createTextNode(this._caption));
				levelElement.appendChild(ele);
			}
			
			// A value of 0 or less is left out and reads back as 0.
			if (this.overrideTurnTimeShoot > 0) {
				ele = document.createElement("overrideTurnTimeShoot");
				ele.appendChild(document.createTextNode(String.valueOf(this.overrideTurnTimeShoot)));
				levelElement.appendChild(ele);
			}
			
			if (this.zoneStartAngle != null) {
				ele = document.createElement("zoneStartAngle");
				ele.appendChild(document.createTextNode(String.valueOf(this.zoneStartAngle)));
				levelElement.appendChild(ele);
			}
			
			if (this.zoneMinSpawnFromCentreDist != null) {
				ele = document.createElement("zoneMinSpawnFromCentreDist");
				ele.appendChild(document.createTextNode(String.valueOf(this.zoneMinSpawnFromCentreDist)));
				levelElement.appendChild(ele);
			}
			
			// Written as the enum name, which the parser maps back: pro and carnage directly, and
			// normal through its fallback.
			ele = document.createElement("gameMode");
			ele.appendChild(document.createTextNode(String.valueOf(this._gameMode)));
			levelElement.appendChild(ele);
			
			// area is always written with all four attributes, so a reparse always takes the area
			// branch.
			ele = document.createElement("area");
			ele.setAttribute("maxX", String.valueOf(this.maxX));
			ele.setAttribute("maxY", String.valueOf(this.maxY));
			ele.setAttribute("fovMinY", String.valueOf(this.fovMinY));
			ele.setAttribute("fovMaxY", String.valueOf(this.fovMaxY));
			
			levelElement.appendChild(ele);
			
			Element ele1;
			// The parser has no branch for the planets wrapper but still finds each planet child
			// by name. The wrapper is written even when there are no planets.
			ele = document.createElement("planets");
			
			for (PlanetDef planet : planets) {
				ele1 = document.createElement("planet");
				ele1.setAttribute("x", String.valueOf(planet.position.x));
				ele1.setAttribute("y", String.valueOf(planet.position.y));
				ele1.setAttribute("z", String.valueOf(planet.position.z));
				ele1.setAttribute("mass", String.valueOf(planet.mass));
				ele1.setAttribute("radius", String.valueOf(planet.getRadius()));
				// The colour is always written explicitly, so a reparse takes the colour_r branch
				// instead of the default colour; the alpha is not written and reads back as 1.
				ele1.setAttribute("colour_r", String.valueOf(planet.getColor()[0]));
				ele1.setAttribute("colour_g", String.valueOf(planet.getColor()[1]));
				ele1.setAttribute("colour_b", String.valueOf(planet.getColor()[2]));
				
				if (planet.getOuterRadius() > 0)
					ele1.setAttribute("outerRadius", String.valueOf(planet.getOuterRadius()));
				
				// Reverses the parser's texture name table by comparing resource IDs; an ID
				// outside the table gets no texture attribute.
				if (planet.getTextureResourceID() != null) {
					if (planet.getTextureResourceID() == R.drawable.mars_colour)
						ele1.setAttribute("texture", "mars");
					else if (planet.getTextureResourceID() == R.drawable.jupiter_colour)
						ele1.setAttribute("texture", "jupiter");
					else if (planet.getTextureResourceID() == R.drawable.mercury_colour)
						ele1.setAttribute("texture", "mercury");
					else if (planet.getTextureResourceID() == R.drawable.venus_colour)
						ele1.setAttribute("texture", "venus");
					else if (planet.getTextureResourceID() == R.drawable.neptune_colour)
						ele1.setAttribute("texture", "neptune");
					else if (planet.getTextureResourceID() == R.drawable.moon_colour)
						ele1.setAttribute("texture", "moon");
					else if (planet.getTextureResourceID() == R.drawable.earth_combi_colour)
						ele1.setAttribute("texture", "earth");
					else if (planet.getTextureResourceID() == R.drawable.pluto_colour)
						ele1.setAttribute("texture", "pluto");
					else if (planet.getTextureResourceID() == R.drawable.uranus_colour)
						ele1.setAttribute("texture", "uranus");
					else if (planet.getTextureResourceID() == R.drawable.saturn_colour)
						ele1.setAttribute("texture", "saturn");
					
					else if (planet.getTextureResourceID() == R.drawable.io_colour)
						ele1.setAttribute("texture", "io");
					else if (planet.getTextureResourceID() == R.drawable.enceladus_colour)
						ele1.setAttribute("texture", "enceladus");
					else if (planet.getTextureResourceID() == R.drawable.europa_colour)
						ele1.setAttribute("texture", "europa");
					
					else if (planet.getTextureResourceID() == R.drawable.dante_colour)
						ele1.setAttribute("texture", "dante");
					else if (planet.getTextureResourceID() == R.drawable.dank_colour)
						ele1.setAttribute("texture", "dank");
					else if (planet.getTextureResourceID() == R.drawable.jinx_colour)
						ele1.setAttribute("texture", "jinx");
					else if (planet.getTextureResourceID() == R.drawable.serendip_colour)
						ele1.setAttribute("texture", "serendip");
					else if (planet.getTextureResourceID() == R.drawable.dagobah_colour)
						ele1.setAttribute("texture", "dagobah");
					
					else if (planet.getTextureResourceID() == R.drawable.earth_large_colour)
						ele1.setAttribute("texture", "earth_large");
				}
				
				// rings is written only when true. A planet without rings therefore has no rings
				// or ringScale attribute, and the parser skips setRings for it.
				if (planet.getHasRings()) {
					ele1.setAttribute("rings", "true");
					ele1.setAttribute("ringScale", String.valueOf(planet.getRingScale()));
					
					if (planet.getRingTextureResourceID() != null) {
						if (planet.getRingTextureResourceID() == R.drawable.saturn_rings)
							ele1.setAttribute("ringTexture", "saturn");
					}							
				}
				
				// The atmosphere colour is always written, so a reparse uses it instead of cloning
				// the planet colour.
				if (planet.getAtmosphere() != null) {
					PlanetDef.AtmosphereDef atmosphere = planet.getAtmosphere();
					ele1.setAttribute("atmosphere", "true");
					ele1.setAttribute("atmosphere_thickness", String.valueOf(atmosphere.thickness));
					ele1.setAttribute("atmosphere_height", String.valueOf(atmosphere.height));
					ele1.setAttribute("atmosphere_r", String.valueOf(atmosphere.colour[0]));
					ele1.setAttribute("atmosphere_g", String.valueOf(atmosphere.colour[1]));
					ele1.setAttribute("atmosphere_b", String.valueOf(atmosphere.colour[2]));
				}
				
				// a1 and a2 are always written from the colour arrays, so a colour2 alpha left at
				// 0 because a2 was absent is written as 0.0.
				if (planet.getVolcanoDef() != null) {
					VolcanoDef volcano = planet.getVolcanoDef();
					
					ele1.setAttribute("volcano", String.valueOf(true));
					ele1.setAttribute("directionAngle", String.valueOf(volcano.volcanoDirectionAngle));
					ele1.setAttribute("speed", String.valueOf(volcano.volcanoSpeed));
					ele1.setAttribute("spreadAngle", String.valueOf(volcano.volcanoSpreadAngle));
					ele1.setAttribute("minParticleSize", String.valueOf(volcano.minParticleSize));
					ele1.setAttribute("maxParticleSize", String.valueOf(volcano.maxParticleSize));
					
					if (volcano.volcanoColour1 != null) {
						ele1.setAttribute("r1", String.valueOf(volcano.volcanoColour1[0]));
						ele1.setAttribute("g1", String.valueOf(volcano.volcanoColour1[1]));
						ele1.setAttribute("b1", String.valueOf(volcano.volcanoColour1[2]));
						ele1.setAttribute("a1", String.valueOf(volcano.volcanoColour1[3]));
					}
					
					if (volcano.volcanoColour2 != null) {
						ele1.setAttribute("r2", String.valueOf(volcano.volcanoColour2[0]));
						ele1.setAttribute("g2", String.valueOf(volcano.volcanoColour2[1]));
						ele1.setAttribute("b2", String.valueOf(volcano.volcanoColour2[2]));
						ele1.setAttribute("a2", String.valueOf(volcano.volcanoColour2[3]));
					}
				}
				
				if (planet.getIsBlackHole())
					ele1.setAttribute("blackHole", "true");
				
				ele.appendChild(ele1);
			}

			levelElement.appendChild(ele);
			
			// Each player becomes a twoPlayer element directly under level, with its ships nested
			// inside. The parser gives each ship to the last twoPlayer it saw, so this nesting
			// rebuilds the same grouping.
			for (PlayerDef player : players) {
				ele1 = document.createElement("twoPlayer");
				ele1.setAttribute("defaultName", player.name);
				ele1.setAttribute("isBot", String.valueOf(player.isBot));
				// botSkill is written for every player, bot or not; the parser reads it back only
				// when isBot is true.
				ele1.setAttribute("botSkill", String.valueOf(player.botSkill));
				
				// playerID is left out when it is 0 or less, and the parser then leaves it at the
				// PlayerDef default.
				if (player.playerID > 0)
					ele1.setAttribute("playerID", String.valueOf(player.playerID));
					
				for (ShipDef ship : player.ships) {
					Element ele2 = document.createElement("ship");
					ele2.setAttribute("x", String.valueOf(ship.position.x));
					ele2.setAttribute("y", String.valueOf(ship.position.y));
					ele2.setAttribute("z", String.valueOf(ship.position.z));
					ele2.setAttribute("maxAcceleration", String.valueOf(ship.maxAcceleration));
					ele2.setAttribute("dampen", String.valueOf(ship.dampen));
					ele2.setAttribute("hitRadius", String.valueOf(ship.hitRadius));
					ele2.setAttribute("maxBurnTime", String.valueOf(ship.maxBurnTime));
					ele2.setAttribute("startingEnergy", String.valueOf(ship.startingEnergy));
					ele2.setAttribute("dampenWhenOutOfFuel", String.valueOf(ship.blnDampenWhenOutOfFuel));
					ele2.setAttribute("startingAngle", String.valueOf(ship.startingAngle));
					// baseID and firePower are always written, even though the parser treats them
					// as optional.
					ele2.setAttribute("baseID", String.valueOf(ship.baseID));
					ele2.setAttribute("firePower", String.valueOf(ship.firePower));
					ele1.appendChild(ele2);
				}
				
			    levelElement.appendChild(ele1);
			}
            
            // Written only when the inventory is non-null. Item counts of 0 are omitted, which matches the
            // parser leaving them unset.
            if (this.inventory != null) {
            ele1 = document.createElement("inventory");
            
            // Each weapon is queried with getCountForLevel. These elements come in a different
            // order from the parser's branches, which does not matter because each is matched by
            // name.
            if (this.inventory.getCountForLevel(WeaponType.torpedo) > 0) {
            	ele = document.createElement("torpedos");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.torpedo)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.laser) > 0) {
            	ele = document.createElement("lasers");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.laser)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.healLaser) > 0) {
            	ele = document.createElement("healLasers");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.healLaser)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.mineField) > 0) {
            	ele = document.createElement("mineFields");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.mineField)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.cloakedMineField) > 0) {
            	ele = document.createElement("cloakedMineFields");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.cloakedMineField)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.cloakedMine) > 0) {
            	ele = document.createElement("cloakedMines");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.cloakedMine)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.cluster) > 0) {
            	ele = document.createElement("clusters");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.cluster)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.canon) > 0) {
            	ele = document.createElement("cannons");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.canon)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.drone) > 0) {
            	ele = document.createElement("drones");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.drone)));
            	ele1.appendChild(ele);
            }
               
            if (this.inventory.getCountForLevel(WeaponType.cloak) > 0) {
            	ele = document.createElement("cloaks");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.cloak)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.homingTorpedo) > 0) {
            	ele = document.createElement("homingTorpedos");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.homingTorpedo)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.changeShip) > 0) {
            	ele = document.createElement("changeShips");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.changeShip)));
            	ele1.appendChild(ele);
            }
            
            if (this.inventory.getCountForLevel(WeaponType.advancedSensor) > 0) {
            	ele = document.createElement("advancedSensors");
            	ele.setAttribute("count", String.valueOf(this.inventory.getCountForLevel(WeaponType.advancedSensor)));
            	ele1.appendChild(ele);
            }
            
           levelElement.appendChild(ele1);
            }
            
            
            // preSimulateSecs is written with its current value, so a reparse never falls back to
            // 15.
            if (asteroidFieldDef != null) {
            	ele1 = document.createElement("asteroidField");
            	ele1.setAttribute("asteroidSizeMax", String.valueOf(asteroidFieldDef.asteroidSizeMax));
            	ele1.setAttribute("asteroidSizeMin", String.valueOf(asteroidFieldDef.asteroidSizeMin));
            	ele1.setAttribute("continuous", String.valueOf(asteroidFieldDef.continuous));
            	ele1.setAttribute("dislodgedAsteroidLife", String.valueOf(asteroidFieldDef.dislodgedAsteroidLife));
            	ele1.setAttribute("groupLife", String.valueOf(asteroidFieldDef.groupLife));
            	ele1.setAttribute("groupRadiusScale", String.valueOf(asteroidFieldDef.groupRadiusScale));
            	ele1.setAttribute("groupSizeMax", String.valueOf(asteroidFieldDef.groupSizeMax));
            	ele1.setAttribute("groupSizeMin", String.valueOf(asteroidFieldDef.groupSizeMin));
            	ele1.setAttribute("maxGroups", String.valueOf(asteroidFieldDef.maxGroups));
            	ele1.setAttribute("originXmax", String.valueOf(asteroidFieldDef.originXmax));
            	ele1.setAttribute("originXmin", String.valueOf(asteroidFieldDef.originXmin));
            	ele1.setAttribute("originYmin", String.valueOf(asteroidFieldDef.originYmin));
            	ele1.setAttribute("originYmax", String.valueOf(asteroidFieldDef.originYmax));
            	ele1.setAttribute("spawnFrequencyMax", String.valueOf(asteroidFieldDef.spawnFrequencyMax));
            	ele1.setAttribute("spawnFrequencyMin", String.valueOf(asteroidFieldDef.spawnFrequencyMin));
            	// startVel is split into three attributes, the same three the parser recombines
            	// into a Vector3D.
            	ele1.setAttribute("startVelX", String.valueOf(asteroidFieldDef.startVel.x));
            	ele1.setAttribute("startVelY", String.valueOf(asteroidFieldDef.startVel.y));
            	ele1.setAttribute("startVelZ", String.valueOf(asteroidFieldDef.startVel.z));
            	ele1.setAttribute("boundMinX", String.valueOf(asteroidFieldDef.boundMinX));
            	ele1.setAttribute("boundMaxX", String.valueOf(asteroidFieldDef.boundMaxX));
            	ele1.setAttribute("boundMinY", String.valueOf(asteroidFieldDef.boundMinY));
            	ele1.setAttribute("boundMaxY", String.valueOf(asteroidFieldDef.boundMaxY));
            	ele1.setAttribute("maxTimeOB", String.valueOf(asteroidFieldDef.maxTimeOB));
            	ele1.setAttribute("preSimulateSecs", String.valueOf(asteroidFieldDef.preSimulateSecs));
            	
            	levelElement.appendChild(ele1);
            }
            
            // Written only when enabled, so a reparse of a level without power-ups leaves
            // powerUpsEnabled false.
            if (this.powerUpsEnabled) {
            	Element powerUpsElement = document.createElement("powerUps");
            	powerUpsElement.setAttribute("minDelay", String.valueOf(this.minPowerUpDelayS));
            	powerUpsElement.setAttribute("maxDelay", String.valueOf(this.maxPowerUpDelayS));
            	powerUpsElement.setAttribute("maxPowerUps", String.valueOf(this.maxPowerUps));
            	powerUpsElement.setAttribute("resetPowerUpDelays", String.valueOf(this.resetPowerUpDelays));
            	levelElement.appendChild(powerUpsElement);
            }
            
			// The four light elements are always written, with r, g, b or x, y, z only.
			ele = document.createElement("ambientLight");
			ele.setAttribute("r", String.valueOf(this.ambientLightColor[0]));
			ele.setAttribute("g", String.valueOf(this.ambientLightColor[1]));
			ele.setAttribute("b", String.valueOf(this.ambientLightColor[2]));
			levelElement.appendChild(ele);
			
			ele = document.createElement("diffuseLight");
			ele.setAttribute("r", String.valueOf(this.diffuseLightColor[0]));
			ele.setAttribute("g", String.valueOf(this.diffuseLightColor[1]));
			ele.setAttribute("b", String.valueOf(this.diffuseLightColor[2]));
			levelElement.appendChild(ele);
			
			ele = document.createElement("specularLight");
			ele.setAttribute("r", String.valueOf(this.specularLightColor[0]));
			ele.setAttribute("g", String.valueOf(this.specularLightColor[1]));
			ele.setAttribute("b", String.valueOf(this.specularLightColor[2]));
			levelElement.appendChild(ele);
			
			ele = document.createElement("lightDirection");
			ele.setAttribute("x", String.valueOf(this.lightDirection[0]));
			ele.setAttribute("y", String.valueOf(this.lightDirection[1]));
			ele.setAttribute("z", String.valueOf(this.lightDirection[2]));
			levelElement.appendChild(ele);
			
			// The background index is recovered by matching the stored resource ID back to its
			// index. A value that matches no case, such as an unset 0, takes the default and is
			// written as 1, which the parser turns into background1.
			ele = document.createElement("background");
		
			switch (this.background) {
				case R.drawable.background1:
					ele.appendChild(document.createTextNode(String.valueOf(1)));
					break;
					
				case R.drawable.background2:
					ele.appendChild(document.createTextNode(String.valueOf(2)));
					break;
					
				case R.drawable.background3:
					ele.appendChild(document.createTextNode(String.valueOf(3)));
					break;
					
				case R.drawable.background4:
					ele.appendChild(document.createTextNode(String.valueOf(4)));
					break;
					
				case R.drawable.background5:
					ele.appendChild(document.createTextNode(String.valueOf(5)));
					break;
					
				case R.drawable.background6:
					ele.appendChild(document.createTextNode(String.valueOf(6)));
					break;
					
				case R.drawable.background7:
					ele.appendChild(document.createTextNode(String.valueOf(7)));
					break;
					
				case R.drawable.background8:
					ele.appendChild(document.createTextNode(String.valueOf(8)));
					break;
					
				case R.drawable.background9:
					ele.appendChild(document.createTextNode(String.valueOf(9)));
					break;
					
				case R.drawable.background10:
					ele.appendChild(document.createTextNode(String.valueOf(10)));
					break;
					
				case R.drawable.background11:
					ele.appendChild(document.createTextNode(String.valueOf(11)));
					break;
					
				case R.drawable.background12:
					ele.appendChild(document.createTextNode(String.valueOf(12)));
					break;
					
				case R.drawable.background13:
					ele.appendChild(document.createTextNode(String.valueOf(13)));
					break;
					
				case R.drawable.background14:
					ele.appendChild(document.createTextNode(String.valueOf(14)));
					break;
					
				case R.drawable.background_plain:
					ele.appendChild(document.createTextNode(String.valueOf(0)));
					break;
					
				case R.drawable.background_home:
					ele.appendChild(document.createTextNode(String.valueOf(-2)));
					break;
					
				// -1 is written as -1 so that the parser's -1 case restores it unchanged.
				case -1:
					ele.appendChild(document.createTextNode(String.valueOf(-1)));
					break;
					
				default:
					ele.appendChild(document.createTextNode(String.valueOf(1)));
			}
			
			levelElement.appendChild(ele);
		
			ele = document.createElement("midground");
		
			// Both the small and large midground drawables map to the same index, but the parser
			// rebuilds only the large variants for 1 to 5. Unknown values produce an empty
			// element.
			switch (this.midground) {
				case R.drawable.midground1:
					ele.appendChild(document.createTextNode(String.valueOf(1)));
					break;
					
				case R.drawable.midground2:
					ele.appendChild(document.createTextNode(String.valueOf(2)));
					break;
					
				case R.drawable.midground3:
					ele.appendChild(document.createTextNode(String.valueOf(3)));
					break;
					
				case R.drawable.midground4:
					ele.appendChild(document.createTextNode(String.valueOf(4)));
					break;
					
				case R.drawable.midground5:
					ele.appendChild(document.createTextNode(String.valueOf(5)));
					break;
					
				case R.drawable.midground10:
					ele.appendChild(document.createTextNode(String.valueOf(10)));
					break;
					
				case R.drawable.midground9:
					ele.appendChild(document.createTextNode(String.valueOf(9)));
					break;
					
				case R.drawable.midground1_large:
					ele.appendChild(document.createTextNode(String.valueOf(1)));
					break;
					
				case R.drawable.midground2_large:
					ele.appendChild(document.createTextNode(String.valueOf(2)));
					break;
					
				case R.drawable.midground3_large:
					ele.appendChild(document.createTextNode(String.valueOf(3)));
					break;
					
				case R.drawable.midground4_large:
					ele.appendChild(document.createTextNode(String.valueOf(4)));
					break;
					
				case R.drawable.midground5_large:
					ele.appendChild(document.createTextNode(String.valueOf(5)));
					break;
					
				// 0, meaning no midground, is written as 0 and parses back to 0.
				case 0:
					ele.appendChild(document.createTextNode(String.valueOf(0)));
					break;
					
				default:
					break;
			}
			
			levelElement.appendChild(ele);
            
        	// Written only when the nebula exists and has particles, so an emissionNebula with no
        	// enPart children is dropped along with its level.
        	if (this.emissionNebula != null && this.emissionNebula.particles.size() > 0) {
				Element ele3 = document.createElement("emissionNebula");
				ele3.setAttribute("level", String.valueOf(this.emissionNebulosityLevel));
				
				for (NebulaProcedural.NebulaParticleDef part : this.emissionNebula.particles) {
					Element ele4 = document.createElement("enPart");
					// Joins the values in the same order the parser splits them, using Java's
					// default float formatting. A particle at x 1.5 and y -2 is written starting
					// with 1.5,-2.0, and the trailing textureIndex stays an integer.
					ele4.appendChild(document.createTextNode(part.x + "," + part.y + "," + part.z + "," + part.r + "," + part.g + "," + part.b + "," + part.radius + "," + part.textureIndex));
					ele3.appendChild(ele4);
				}
				
				levelElement.appendChild(ele3);
			}
            
			// Wrapped in a nebulae element that the parser ignores while still reading each nebula
			// child. A nebula whose resource matches none of the names below gets no texture
			// attribute, and the parser skips nebula elements without one.
			if (this.nebulae != null && this.nebulae.size() > 0) {
				Element ele3 = document.createElement("nebulae");
				
				for (NebulaDef neb : this.nebulae) {
					Element ele4 = document.createElement("nebula");
					
					if (neb.textureResource == R.drawable.melotte15_nostars)
						ele4.setAttribute("texture", "melotte15");
					else if (neb.textureResource == R.drawable.level8_layer1)
						ele4.setAttribute("texture", "level8_layer1");
					else if (neb.textureResource == R.drawable.level8_layer2)
						ele4.setAttribute("texture", "level8_layer2");
					else if (neb.textureResource == R.drawable.level8_layer3)
						ele4.setAttribute("texture", "level8_layer3");
					else if (neb.textureResource == R.drawable.level8_layer4)
						ele4.setAttribute("texture", "level8_layer4");
					else if (neb.textureResource == R.drawable.level8_layer5)
						ele4.setAttribute("texture", "level8_layer5");
					
					ele4.setAttribute("width", String.valueOf(neb.width));
					ele4.setAttribute("height", String.valueOf(neb.height));
					ele4.setAttribute("x", String.valueOf(neb.x));
					ele4.setAttribute("y", String.valueOf(neb.y));
					ele4.setAttribute("z", String.valueOf(neb.z));
					
					ele3.appendChild(ele4);
				}

				levelElement.appendChild(ele3);
			}
			
			// The targets wrapper, like moveTargets and tutorial below, has no branch in the
			// parser, which reads the children by name.
			if (this.targets != null && this.targets.size() > 0) {
				Element ele3 = document.createElement("targets");
				
				for (TargetDef target : this.targets) {
					Element ele4 = document.createElement("target");
					ele4.setAttribute("x", String.valueOf(target.position.x));
					ele4.setAttribute("y", String.valueOf(target.position.y));
					ele4.setAttribute("z", String.valueOf(target.position.z));
					ele4.setAttribute("radius", String.valueOf(target.radius));
					ele3.appendChild(ele4);
				}
				
				levelElement.appendChild(ele3);
			}
			
			// on_planet and is_gate are always written here, though the parser treats them as
			// optional.
			if (this.moveTargets != null && this.moveTargets.size() > 0) {
				Element ele3 = document.createElement("moveTargets");
				
				for (MoveTargetDef target : this.moveTargets) {
					Element ele4 = document.createElement("moveTarget");
					ele4.setAttribute("x", String.valueOf(target.position.x));
					ele4.setAttribute("y", String.valueOf(target.position.y));
					ele4.setAttribute("z", String.valueOf(target.position.z));
					ele4.setAttribute("width", String.valueOf(target.width));
					ele4.setAttribute("height", String.valueOf(target.height));
					ele4.setAttribute("on_planet", String.valueOf(target.onPlanet));
					ele4.setAttribute("is_gate", String.valueOf(target.isGate));
					ele3.appendChild(ele4);
				}
				
				levelElement.appendChild(ele3);
			}
			
			// The message text becomes the element's text, and when, title and order become
			// attributes, matching what the parser reads.
			if (this.tutorialMessages != null && this.tutorialMessages.size() > 0) {
				Element ele3 = document.createElement("tutorial");
				
				for (TutorialMessage target : this.tutorialMessages) {
					Element ele4 = document.createElement("tutorialMessage");
					ele4.setAttribute("when", target.when);
					ele4.setAttribute("title", target.title);
					ele4.setAttribute("order", String.valueOf(target.order));
					
					// Only IDs above 0 are turned back into names through getResourceEntryName,
					// the reverse of the getIdentifier lookup in the parser.
					if (target.image_resource_id > 0)
						ele4.setAttribute("image", context.getResources().getResourceEntryName(target.image_resource_id));
					
					ele4.appendChild(document.createTextNode(target.message));
					ele3.appendChild(ele4);
				}
				
				levelElement.appendChild(ele3);
			}
			
			// Unlike the other wrappers, requirements has its own branch in the parser and creates
			// the list that the requirement children fill. Only id, count, value, max and type are
			// written; the description is left out because the parser derives it from type and id.
			if (this.requirements != null && this.requirements.size() > 0) {
				Element ele3 = document.createElement("requirements");
				
				for (LevelRequirement requirement : this.requirements) {
					Element ele4 = document.createElement("requirement");
					
					if (requirement.id > 0)
						ele4.setAttribute("id", String.valueOf(requirement.id));
					
					if (requirement.count > 0)
						ele4.setAttribute("count", String.valueOf(requirement.count));
					
					// value is written for any nonzero number, negative ones included.
					if (requirement.value != 0)
						ele4.setAttribute("value", String.valueOf(requirement.value));
					
					// max is written only when true; when it is absent the field keeps the
					// LevelRequirement default on a reparse.
					if (requirement.max)
						ele4.setAttribute("max", String.valueOf(requirement.max));
					
					ele4.setAttribute("type", requirement.type);
					ele3.appendChild(ele4);
				}
				
				levelElement.appendChild(ele3);
			}
            
		} catch (ParserConfigurationException e) {
			// On this failure the document is still null and is returned as such.
			e.printStackTrace();
		}
		
		return document;
	}
	
	
	/**
	 * Serializes the document from toXML through an identity Transformer with indentation turned
	 * on. Returns null if the transformer cannot be created or the transform fails, because both
	 * exceptions are only printed.
	 */
	public String toXMLString(android.content.Context context) {
		Document doc = this.toXML(context);
		String documentString = null;

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		
		try {
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter stringWriter = new StringWriter();
			
			try {
				transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
				documentString = stringWriter.toString();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		
		return documentString;
	}
	
	
    /**
     * Parses a string such as one produced by toXMLString. A fresh XmlPullParser reads from a
     * StringReader over the text, and the constructor does all the work, so each call yields a
     * new, independent Level.
     */
    public static Level fromXML(String xml, android.content.Context context) {
        XmlPullParser parser = null;

        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return new Level(parser, context);
    }
    
    
    /**
     * Stored in _gameMode and written by name in the gameMode element; the parser recognizes
     * carnage and pro and maps every other text to normal.
     */
    public enum GameMode {
    	carnage,
    	normal,
    	pro,
    }
	
}
