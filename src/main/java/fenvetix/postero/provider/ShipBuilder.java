/*
 * Turns a ship definition into a lit model. It chooses geometry arrays and texture resource IDs by
 * base type, then loads only the texture layers that the current detail option allows. Loaded
 * texture handles are cached by resource ID, so later builds on the same instance reuse them. Ring
 * models are built the same way, but from fixed ring geometry and textures. Static helpers map
 * numeric IDs to base types and equipment property types and back, give display names, and total
 * the power used and available from JSON ship definitions.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.util.SparseIntArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.objdata.Ship4UVs;
import fenvetix.postero.drawable.objdata.Ship4Verts;
import fenvetix.postero.drawable.objdata.Ship5Normals;
import fenvetix.postero.drawable.objdata.Ship5SmoothedNormals;
import fenvetix.postero.drawable.objdata.Ship5UVs;
import fenvetix.postero.drawable.objdata.Ship5Verts;
import fenvetix.postero.drawable.objdata.Ship6NormalsSmoothed;
import fenvetix.postero.drawable.objdata.Ship6Verts;
import fenvetix.postero.drawable.objdata.Ship6Verts2;
import fenvetix.postero.drawable.objdata.Ship7Verts;
import fenvetix.postero.drawable.objdata.Ship7Verts2;
import fenvetix.postero.drawable.objdata.ShipNormalsTraining;
import fenvetix.postero.drawable.objdata.ShipRingVerts;
import fenvetix.postero.drawable.objdata.ShipThreeMore;
import fenvetix.postero.drawable.objdata.ShipThreeVerts;
import fenvetix.postero.drawable.objdata.ShipTwoSmoothedVerts;
import fenvetix.postero.drawable.objdata.ShipTwoVerts;
import fenvetix.postero.drawable.objdata.ShipUVsGlowTraining;
import fenvetix.postero.drawable.objdata.ShipUVsTraining;
import fenvetix.postero.drawable.objdata.ShipVertsTraining;

/** Helper class to build ship object models based on ship layout properties */
public class ShipBuilder {
    /**
     * Numeric IDs are mapped by getBaseType, not by declaration order; for example, cube is ID 9
     * and entrepreneur is ID 10, although they are declared in the reverse order.
     */
    public enum ShipBaseType {
        crown,
        carver,
        raptor,
        electron,
        dragonfly,
        abdiel,
        training,
        covertops,
        entrepreneur,
        cube,
    }

    /**
     * IDs 1 to 5 follow this declaration order in both getEquipPropType and getEquipPropId.
     */
    public enum EquipPropType {
        fuel,
        sensor,
        firepower,
        hull,
        shields,
    }

    /**
     * Supplies detail, where a lower value means more texture layers, plus textureDetail for
     * loading and enableLighting for the model.
     */
    private OptionsDef _options;
    private Context _context;
    /**
     * Maps a drawable resource ID to the texture handle that TextureUtils.loadTexture returned for
     * it. Entries are only ever added.
     */
    private SparseIntArray _textures;

    /**
     * Create object to build ship models
     * @param context Context object
     * @param options Current game options
     */
    public ShipBuilder(Context context, OptionsDef options) {
        _context = context;
        _options = options;
        _textures = new SparseIntArray();
    }

    /**
     * Build a ship object model using specified properties
     * @param shipDef Ship def to construct
     * @param mainTextureID Texture 2d ID to use for diffuse map
     * @param scale Scaling factor
     * @return New ship model
     */
    public ModelLit4 buildShipModel(ShipDef shipDef, int mainTextureID, float scale) {
        float[] mainVerts = null;
        float[] normalVerts = null;
        float[] smoothedVerts = null;
        float[] texCoordsVerts = null;
        float[] glowCoordsVerts = null;
        // These defaults apply to any base type whose case does not replace them; abdiel, for
        // instance, keeps the default specular map.
        int bgTextureID = R.drawable.metal_panels;
        int bgSpecularID = R.drawable.metal_sheet_specular_map;
        int bgNormalID = R.drawable.metal2_normal;
        int glowTextureID = R.drawable.ship_two_glow_map;
        Integer baseTex = null;
        Integer glowTex = null;
        Integer mainTex = null;
        Integer specularTex = null;
        Integer normalTex = null;
        // getBaseType maps any unknown ID to crown, so an unrecognised definition still gets crown
        // geometry.
        switch(getBaseType(shipDef.baseID)) {
            case raptor:
                mainVerts = ShipTwoVerts.ship_twoVerts;
                normalVerts = ShipTwoVerts.ship_twoNormals;
                smoothedVerts = ShipTwoSmoothedVerts.ship_two_smoothedNormals;
                texCoordsVerts = ShipTwoVerts.ship_twoTexCoords;
                glowCoordsVerts = ShipTwoVerts.ship_twoGlowTexCoords;
                bgSpecularID = R.drawable.metal_panels_specular_map;
                bgNormalID = R.drawable.metal_panels_normal;
                break;
            case crown:
                mainVerts = Ship5Verts.ship_fiveVerts;
                normalVerts = Ship5Normals.ship_fiveNormals;
                smoothedVerts = Ship5SmoothedNormals.ship5_smoothedNormals;
                texCoordsVerts = Ship5UVs.ship_fiveTexCoords;
                glowCoordsVerts = Ship5UVs.ship_five_glowTexCoords;
                glowTextureID = R.drawable.ship_five_glow_map;
                bgTextureID = R.drawable.metal_panels;
                bgSpecularID = R.drawable.metal_panels_specular_map;
                bgNormalID = R.drawable.metal_panels_normal;
                break;
            case carver:
                mainVerts = ShipThreeVerts.ship_threeVerts;
                normalVerts = ShipThreeVerts.ship_threeNormals;
                smoothedVerts = ShipThreeMore.ship_three_smoothedNormals;
                texCoordsVerts = ShipThreeMore.ship_threeTexCoords;
                glowCoordsVerts = ShipThreeMore.ship_three_GLOWTexCoords;
                glowTextureID = R.drawable.ship_three_glow_map;
                bgSpecularID = R.drawable.metal_panels_specular_map;
                bgNormalID = R.drawable.metal_panels_normal;
                break;
            case dragonfly:
                mainVerts = Ship4Verts.ship_fourVerts;
                normalVerts = Ship4Verts.ship_fourNormals;
                smoothedVerts = Ship4UVs.ship_four_smoothedNormals;
                texCoordsVerts = Ship4Verts.ship_fourTexCoords;
                glowCoordsVerts = Ship4UVs.ship_four_glowTexCoords;
                glowTextureID = R.drawable.ship_four_glow_map2;
                bgTextureID = R.drawable.metal_panel_two;
                bgSpecularID = R.drawable.metal_panel_two_specular_map;
                bgNormalID = R.drawable.metal_panel_normal_two;
                break;
            case electron:
                mainVerts = Ship6Verts.ship_sixVerts;
                normalVerts = Ship6Verts.ship_sixNormals;
                smoothedVerts = Ship6NormalsSmoothed.ship_six_smoothedNormals;
                texCoordsVerts = Ship6Verts2.ship_sixTexCoords;
                glowCoordsVerts = Ship6Verts2.ship_six_lightmapTexCoords;
                glowTextureID = R.drawable.ship_six_glowmap;
                bgTextureID = R.drawable.metal;
                bgSpecularID = R.drawable.metal_specular_map;
                bgNormalID = R.drawable.metal_panel_normal_two;
                break;
            case abdiel:
                mainVerts = Ship7Verts.ship_seven_texVerts;
                normalVerts = Ship7Verts.ship_seven_texNormals;
                texCoordsVerts = Ship7Verts.ship_seven_texTexCoords;
                glowCoordsVerts = Ship7Verts2.ship_sevenGlowTexCoords;
                bgTextureID = R.drawable.metal_sheet;
                glowTextureID = R.drawable.ship_seven_lightmap;
                bgNormalID = R.drawable.metal_sheet_normal;
                break;
            case training:
                mainVerts = ShipVertsTraining.training_vesselVerts;
                normalVerts = ShipNormalsTraining.training_vesselNormals;
                texCoordsVerts = ShipUVsTraining.training_vesselTexCoords;
                glowCoordsVerts = ShipUVsGlowTraining.training_vessel_glowTexCoords;
                bgTextureID = R.drawable.metal2;
                bgSpecularID = R.drawable.metal2_specular_map;
                break;
            case covertops:
                // This base type reads its geometry from raw model resources on each build; the
                // second loader supplies only the glow UVs.
                ModelLoader loader = new ModelLoader(_context, R.raw.ship8);
                ModelLoader loader2 = new ModelLoader(_context, R.raw.ship8_glow);
                mainVerts = loader.getVerts();
                normalVerts = loader.getNormals();
                texCoordsVerts = loader.getUVs();
                glowCoordsVerts = loader2.getUVs();
                glowTextureID = R.drawable.ship_8_glowmap;
                bgTextureID = R.drawable.metal2;
                bgSpecularID = R.drawable.metal2_specular_map;
                break;
            case entrepreneur:
                // The loader variables declared in the covertops case are reused here, because all
                // cases of the switch share one scope.
                loader = new ModelLoader(_context, R.raw.enterprise);
                loader2 = new ModelLoader(_context, R.raw.enterprise_glow);
                mainVerts = loader.getVerts();
                normalVerts = loader.getNormals();
                texCoordsVerts = loader.getUVs();
                glowCoordsVerts = loader2.getUVs();
                glowTextureID = R.drawable.ship_10_glow_map;
                bgTextureID = R.drawable.metal_sheet;
                bgNormalID = R.drawable.metal_sheet_normal;
                break;
            case cube:
                // The same UV set serves both the base and the glow layers, since only one model
                // resource is loaded.
                loader = new ModelLoader(_context, R.raw.ship9);
                mainVerts = loader.getVerts();
                normalVerts = loader.getNormals();
                texCoordsVerts = loader.getUVs();
                glowCoordsVerts = loader.getUVs();
                glowTextureID = R.drawable.ship_9_glowmap;
                bgTextureID = R.drawable.ship_9_texture;
                bgSpecularID = R.drawable.metal2_specular_map;
                bgNormalID = R.drawable.ship_9_normalmap;
                break;
            default:
                mainVerts = Ship5Verts.ship_fiveVerts;
                normalVerts = Ship5Normals.ship_fiveNormals;
                smoothedVerts = Ship5SmoothedNormals.ship5_smoothedNormals;
                texCoordsVerts = Ship5UVs.ship_fiveTexCoords;
                glowCoordsVerts = Ship5UVs.ship_five_glowTexCoords;
                glowTextureID = R.drawable.ship_five_glow_map;
                bgSpecularID = R.drawable.metal_panels_specular_map;
                bgNormalID = R.drawable.metal_panels_normal;
                break;
        }
        // Detail thresholds decide the layers. At 0 all five load: base, glow, diffuse, specular
        // and normal. At 1 the normal map is dropped. At 2 only base and glow remain. At 3 or
        // above no texture is loaded.
        if (_options.detail < 3) {
            // SparseIntArray.get returns 0 for a missing key, so presence is tested with
            // indexOfKey before trusting the cached value.
            if (_textures.indexOfKey(bgTextureID) >= 0)
                baseTex = _textures.get(bgTextureID);
            else {
                // load base texture if not already loaded
                baseTex = TextureUtils.loadTexture(_context, bgTextureID, _options.textureDetail);
                _textures.put(bgTextureID, baseTex);
            }
        } else
            // remove texcoords for layer when no texture is loaded
            texCoordsVerts = null;
        if (_options.detail < 3) {
            if (_textures.indexOfKey(glowTextureID) >= 0)
                glowTex = _textures.get(glowTextureID);
            else {
                glowTex = TextureUtils.loadTexture(_context, glowTextureID, _options.textureDetail);
                _textures.put(glowTextureID, glowTex);
            }
        } else {
            glowTex = null;
            // Glow coordinates are cleared together with the glow texture.
            glowCoordsVerts = null;
        }
        // The diffuse map comes from the caller rather than from the base type, but it is cached
        // in the same map as the other layers.
        if (_options.detail <= 1) {
            if (_textures.indexOfKey(mainTextureID) >= 0)
                mainTex = _textures.get(mainTextureID);
            else {
                // load diffuse map texture if not already loaded
                mainTex = TextureUtils.loadTexture(_context, mainTextureID, _options.textureDetail);
                _textures.put(mainTextureID, mainTex);
            }
            if (_textures.indexOfKey(bgSpecularID) >= 0)
                specularTex = _textures.get(bgSpecularID);
            else {
                // load specular map texture if not already loaded
                specularTex = TextureUtils.loadTexture(_context, bgSpecularID, _options.textureDetail);
                _textures.put(bgSpecularID, specularTex);
            }
        }
        // The normal map is loaded only at the highest detail level, 0.
        if (_options.detail == 0) {
            if (_textures.indexOfKey(bgNormalID) >= 0)
                normalTex = _textures.get(bgNormalID);
            else {
                // load normal map texture if not already loaded
                normalTex = TextureUtils.loadTexture(_context, bgNormalID, _options.textureDetail);
                _textures.put(bgNormalID, normalTex);
            }
        }
        // create model with collected parameters
        ModelLit4 shipModel = new ModelLit4(mainVerts, normalVerts, null, texCoordsVerts,
                glowCoordsVerts, baseTex, glowTex, mainTex, normalTex, specularTex,
                shipDef.glowColour, 2f * scale * shipDef.hitRadius, _options.enableLighting);
        // The size given to the model above is 2 × scale × hitRadius; for example, hitRadius 0.5
        // and scale 3 give 3. Colour is then set from the four mainColour entries in RGBA order.
        shipModel.setColor(shipDef.mainColour[0], shipDef.mainColour[1],
                shipDef.mainColour[2], shipDef.mainColour[3]);
        // Shininess comes straight from the definition.
        shipModel.setShininess(shipDef.shininess);
        return shipModel;
    }

    /**
     * Build a ship ring object model using specified properties
     * @param shipDef Ship def to construct
     * @param mainTextureID Texture 2d ID to use for diffuse map
     * @param scale Scaling factor
     * @return New ship model
     */
    public ModelLit4 buildShipRingModel(ShipDef shipDef, int mainTextureID, float scale) {
        // The ring always uses these fixed base and glow textures, whatever the base type.
        Integer mainTexID = R.drawable.metal_panel;
        Integer glowTexID = R.drawable.ship_ring_glowmap;
        float[] glowTexCoords = ShipRingVerts.ship_ring_glow_lowTexCoords;

        Integer baseTex = null, glowTex = null, tex3 = null;
        if (_options.detail < 3 && mainTexID != null) {
            if (_textures.indexOfKey(mainTexID) >= 0)
                baseTex = _textures.get(mainTexID);
            else {
                baseTex = TextureUtils.loadTexture(_context, mainTexID, _options.textureDetail);
                _textures.put(mainTexID, baseTex);
            }
        }
        if (_options.detail < 3 && glowTexID != null) {
            if (_textures.indexOfKey(glowTexID) >= 0)
                glowTex = _textures.get(glowTexID);
            else {
                glowTex = TextureUtils.loadTexture(_context, glowTexID, _options.textureDetail);
                _textures.put(glowTexID, glowTex);
            }
        }
        // Unlike buildShipModel, the caller's texture ID is passed to the model as it stands,
        // without being loaded or cached here.
        if (_options.detail <= 1) {
            tex3 = mainTextureID;
        }
        // create model with collected parameters
        ModelLit4 shipModel;
        // Below detail 3 the ring gets texture coordinates, base and glow textures, and the
        // definition's glow colour. At 3 or above it gets geometry only, plus any tex3 value.
        if (_options.detail < 3) {
            shipModel = new ModelLit4(
                    ShipRingVerts.ship_ring_lowVerts,
                    ShipRingVerts.ship_ring_lowNormals, null, ShipRingVerts.ship_ring_lowTexCoords,
                    glowTexCoords, baseTex, glowTex, tex3, null, null,
                    null, 2f * scale * shipDef.hitRadius, _options.enableLighting);
            shipModel.setGlowColor(shipDef.glowColour);
        }
        else
            shipModel = new ModelLit4(
                    ShipRingVerts.ship_ring_lowVerts,
                    ShipRingVerts.ship_ring_lowNormals, null, null, null,
                    null, null, tex3, null, null,
                    null, 2f * scale * shipDef.hitRadius, _options.enableLighting);
        // Colour and shininess are applied the same way as for the main ship model.
        shipModel.setColor(shipDef.mainColour[0], shipDef.mainColour[1], shipDef.mainColour[2], shipDef.mainColour[3]);
        shipModel.setShininess(shipDef.shininess);
        return shipModel;
    }

    /**
     * Get base type for numeric ID
     * @param id Numeric ID of base type
     * @return ShipBaseType object representing specified ID
     */
    public static ShipBaseType getBaseType(int id) {
        // IDs 1 to 10 map to base types, and any other value, including 0 or a negative, falls
        // back to crown.
        switch(id) {
            case 1: return ShipBaseType.crown;
            case 2: return ShipBaseType.carver;
            case 3: return ShipBaseType.raptor;
            case 4: return ShipBaseType.electron;
            case 5: return ShipBaseType.dragonfly;
            case 6: return ShipBaseType.abdiel;
            case 7: return ShipBaseType.training;
            case 8: return ShipBaseType.covertops;
            case 9: return ShipBaseType.cube;
            case 10: return ShipBaseType.entrepreneur;
            default: return ShipBaseType.crown;
        }
    }

    /**
     * Get user-friendly name for ship base type
     * @param type Base type
     * @return Name
     */
    public static String getName(ShipBaseType type) {
        // Display names can differ from the constant names; covertops, for example, shows as
        // "Ajax".
        switch (type) {
            case crown: return "Crown";
            case dragonfly: return "Dragonfly";
            case carver: return "Carver";
            case raptor: return "Raptor";
            case electron: return "Electron";
            case abdiel: return "Abdiel";
            case training: return "Training Vessel";
            case covertops: return "Ajax";
            case entrepreneur: return "Entrepreneur";
            case cube: return "Hive Cube";
            default: return "Unknown";
        }
    }

    /**
     * Get equip prop type object from numeric ID
     * @param id Numeric ID of equip prop type
     * @return EquipPropType object representing specified ID
     */
    public static EquipPropType getEquipPropType(int id) {
        // Any ID outside 1 to 5 falls back to fuel.
        switch(id) {
            case 1: return EquipPropType.fuel;
            case 2: return EquipPropType.sensor;
            case 3: return EquipPropType.firepower;
            case 4: return EquipPropType.hull;
            case 5: return EquipPropType.shields;
            default: return EquipPropType.fuel;
        }
    }

    /**
     * Get numeric ID of equip prop type
     * @param type Equip prop type
     * @return Numeric ID
     */
    public static int getEquipPropId(EquipPropType type) {
        // This is the inverse of getEquipPropType, so a round trip returns the same constant.
        switch(type) {
            case fuel: return 1;
            case sensor: return 2;
            case firepower: return 3;
            case hull: return 4;
            case shields: return 5;
            default: return 1;
        }
    }

    /**
     * Get name of equipProp base type
     * @param type Equip prop type
     * @param c Context for resources
     * @return Name of equip prop
     */
    public static String getEquipPropName(EquipPropType type, Context c) {
        // Names come from localized string resources on the given context.
        switch(type) {
            case fuel: return c.getString(R.string.prop_fuel);
            case sensor: return c.getString(R.string.prop_sensor);
            case firepower: return c.getString(R.string.prop_firepower);
            case hull: return c.getString(R.string.prop_hull);
            case shields: return c.getString(R.string.prop_shields);
            default: return "";
        }
    }

    /**
     * Get ship equip power value from definition
     * @param values Definition field values
     * @return Sum of equip power values
     */
    public static int getPower(JSONObject values) {
        // Adds every equipProps entry's Value, then Power × NumEquips for each enabled weapon that
        // has NumEquips. For example, values 2 and 3 plus one enabled weapon with Power 4 and
        // NumEquips 2 give 5 + 8 = 13. A missing equipProps, Value or Enabled field throws, which
        // stops the summing.
        int total = 0;
        try {
            JSONArray equipProps = values.getJSONArray("equipProps");
            for (int i = 0; i < equipProps.length(); i++)
                total += equipProps.getJSONObject(i).getInt("Value");
            if (values.has("weapons")) {
                JSONArray weapons = values.getJSONArray("weapons");
                for (int j = 0; j < weapons.length(); j++) {
                    JSONObject weapon = weapons.getJSONObject(j);
                    if (weapon.getBoolean("Enabled") && weapon.has("NumEquips"))
                        total += weapon.getInt("Power") * weapon.getInt("NumEquips");
                }
            }
        } catch (JSONException e) {
            // The exception is printed, and the total reached so far is returned.
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Get max power value from ship definition
     * @param shipDef Ship def to query
     * @return Ship max available power
     */
    public static int getMaxPower(JSONObject shipDef) {
        // Starts from MaxEquipCredit, or 0 if absent, and adds OnboardPower × NumEquips for each
        // enabled weapon, treating missing fields as 0. For example, credit 20 plus one weapon
        // with 5 × 2 gives 30.
        int total = 0;
        try {
            total = shipDef.optInt("MaxEquipCredit");
            if (shipDef.has("weapons")) {
                JSONArray weapons = shipDef.getJSONArray("weapons");
                for (int i = 0; i < weapons.length(); i++) {
                    JSONObject weapon = weapons.getJSONObject(i);
                    if (weapon.getBoolean("Enabled"))
                        total += weapon.optInt("OnboardPower", 0) * weapon.optInt("NumEquips", 0);
                }
            }
        } catch (JSONException e) {
            // A weapon missing Enabled throws here, and the total accumulated up to that point is
            // returned.
            e.printStackTrace();
        }
        return total;
    }
}
