/*
 * Holds display and control settings. Each is loaded from SharedPreferences only when its key
 * exists, so missing keys keep the field defaults, and save writes them back. The detail level
 * also picks the texture detail and scales particle counts.
 */
package fenvetix.postero.provider;

import android.content.SharedPreferences;

public class OptionsDef {

	//detail levels
	public class Detail{
		public static final int ultra = 0;
		public static final int high = 1;
		public static final int medium = 2;
		public static final int low = 3;
	}
	public boolean enableLighting = true;
	public int detail = 0;
	public TextureUtils.TextureDetail textureDetail = TextureUtils.TextureDetail.ultra;
	public boolean flightDampen = true;
    public boolean EnableAtmospheres = true;
    public boolean EnableSound = true;

    //keys for saved settings
    private final String KEY_ENABLE_LIGHTING = "EnableLightingOptions";
	private final String KEY_ENABLE_ATMOSPHERES = "EnableAtmospheresOptions";
	private final String KEY_ENABLE_FLIGHTDAMPEN = "EnableFlightDampen";
	private final String KEY_DETAIL_LEVEL = "DetailLevelOptions";



	public OptionsDef(SharedPreferences mPrefs){
		if(mPrefs.contains(KEY_ENABLE_LIGHTING))
			enableLighting = mPrefs.getBoolean(KEY_ENABLE_LIGHTING, true);
		if(mPrefs.contains(KEY_ENABLE_ATMOSPHERES))
			EnableAtmospheres = mPrefs.getBoolean(KEY_ENABLE_ATMOSPHERES, true);
		if(mPrefs.contains(KEY_ENABLE_FLIGHTDAMPEN))
			flightDampen = mPrefs.getBoolean(KEY_ENABLE_FLIGHTDAMPEN, true);
		if(mPrefs.contains(KEY_DETAIL_LEVEL)){
			// The default of 1 is never used because the key was just checked. A value outside 0
			// to 3 is kept in detail but leaves textureDetail at ultra.
			detail= mPrefs.getInt(KEY_DETAIL_LEVEL, 1);
			switch (detail){
				case Detail.ultra:
					textureDetail = TextureUtils.TextureDetail.ultra;
					break;
				case Detail.high:
					textureDetail = TextureUtils.TextureDetail.high;
					break;
				case Detail.medium:
					textureDetail = TextureUtils.TextureDetail.medium;
					break;
				case Detail.low:
					textureDetail = TextureUtils.TextureDetail.low;
					break;
			}
		}
	}

	/**
	 * Writes into the editor only; the values persist once the editor is applied or committed.
	 */
	public void save(SharedPreferences.Editor editor){
		editor.putBoolean(KEY_ENABLE_LIGHTING, enableLighting);
		editor.putBoolean(KEY_ENABLE_FLIGHTDAMPEN, flightDampen);
		editor.putBoolean(KEY_ENABLE_ATMOSPHERES, EnableAtmospheres);
		editor.putInt(KEY_DETAIL_LEVEL, detail);
	}

	/**
	 * Lower numbers mean more detail: 0 or below gives 6, 1 gives 3, and 2 or above gives 1.
	 */
	public float getParticleSpriteMultiplier(){
		if(detail <= Detail.ultra)
			return 6f;
		else if(detail <= Detail.high)
			return 3f;
		else
			return 1f;
	}

	/**
	 * Uses the same thresholds as the sprite multiplier, returning 2, 1.5, then 1.
	 */
	public float getParticleModelMultiplier(){
		if(detail <= Detail.ultra)
			return 2f;
		else if(detail <= Detail.high)
			return 1.5f;
		else
			return 1f;
	}
}
