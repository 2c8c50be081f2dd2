package fenvetix.postero.provider;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/*
 * A Class used to allow sounds to be played from
 * the outside world
 */
public class SoundProvider 
{
    /**
     * Plays short game sounds through a SoundPool, keyed by caller-chosen sound ids.
     */
    private SoundPool c_SoundPool;
    private AudioManager c_AudioManager;
    private OptionsDef c_settings;

    //The Maximum number of sounds which can be played at the same time
    private final int MaxChannels = 4;

    /**
     * Maps caller sound ids to the sample ids returned by SoundPool.load.
     */
    private java.util.HashMap c_SoundPoolMap;
    private Context c_actContext;

    //Constructor to setup the internals
    public SoundProvider(Context ActContext, OptionsDef Settings)
    {
        c_actContext = ActContext;
        SoundPool.Builder sb = new SoundPool.Builder();
        sb.setMaxStreams(MaxChannels);
        AudioAttributes.Builder ab = new AudioAttributes.Builder();
        ab.setUsage(AudioAttributes.USAGE_GAME);
        AudioAttributes aa = ab.build();
        sb.setAudioAttributes(aa);
        c_SoundPool = sb.build();
        c_SoundPoolMap = new HashMap();
        c_AudioManager = (AudioManager) c_actContext.getSystemService(Context.AUDIO_SERVICE);
        c_settings = Settings;
    }

    //Change the sound settings
    public void setSettings(OptionsDef Settings) {
		this.c_settings = Settings;
	}
    
    //Clear out the sounds which are loaded in memory
    public void dispose() {
        // After dispose every other method throws NullPointerException, since the pool and map are
        // nulled.
        c_SoundPool.release();
        c_SoundPool = null;
        c_SoundPoolMap.clear();
        c_SoundPoolMap = null;
        c_AudioManager.unloadSoundEffects();
    }

    //play a sound
    public void playSound(int SoundID) {
        // Nothing is played while sound is turned off in the settings.
        if (c_settings.EnableSound)
        {
            if (c_SoundPoolMap.containsKey(SoundID))
            {
                // Volume follows the music stream level as a fraction from 0 to 1, for example 6
                // of 15 gives 0.4.
                float volume = (float)c_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)c_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                c_SoundPool.play((int)c_SoundPoolMap.get(SoundID), volume, volume, 1, 0, 1.0f);
            } else {
                Log.w("SoundProvider", "Sound not loaded: " + SoundID);
            }
        }
    }
    
    //play a Looped Sound
    public int playLoopedSound(int SoundID)
    {
    	if (c_settings.EnableSound) {
            if (c_SoundPoolMap.containsKey(SoundID)) {
                float volume = (float)c_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)c_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Priority 2 and loop -1 repeat until stopped; the returned stream id is what
                // stopSound needs, and 0 means nothing played.
                return c_SoundPool.play((int)c_SoundPoolMap.get(SoundID), volume, volume, 2, -1, 1.0f);
            } else {
            	Log.w("SoundProvider", "Sound not loaded: " + SoundID);
            	return 0;
            }
    	}
    	
    	return 0;
    }
    
    //play a sound at a Random Pitch
    public float playSoundAtRandomPitch(int SoundID, float minPitch, float maxPitch)
    {
        if (c_settings.EnableSound)
        {
            if (c_SoundPoolMap.containsKey(SoundID))
            {
                //MinPitch cannot be less than 0.5f
                if (minPitch < 0.5f) minPitch = 0.5f;

                //maxpitch cannot be > 2.0f
                if (maxPitch > 2.0f) maxPitch = 2.0f;

                // Only the lower bound is raised and only the upper bound is lowered, so a min
                // above max gives a pitch below min.
                float pitch = (float)((Math.random() * (maxPitch - minPitch)) + minPitch);

                //play
                float volume = (float)c_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)c_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                c_SoundPool.play((int)c_SoundPoolMap.get(SoundID), volume, volume, 1, 0, pitch);

                return pitch;
            } else {
            	Log.w("SoundProvider", "Sound not loaded: " + SoundID);
            	return 0.0f;
            }
        }

        return 0f;
    }

    //stop a playing sound
    public void stopSound(int SoundID) {
        // Takes the stream id returned by play, not the id given to addSound.
        c_SoundPool.stop(SoundID);
    }

    //add a sound to the list which can be played
    public void addSound(int SoundID, int resourceID) {
        // Loading is asynchronous, so a sound played right after adding may not sound yet.
        c_SoundPoolMap.put(SoundID, c_SoundPool.load(c_actContext, resourceID, 1));
    }
}
