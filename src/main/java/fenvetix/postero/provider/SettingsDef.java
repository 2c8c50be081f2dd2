package fenvetix.postero.provider;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class SettingsDef {
    public String serverIP;
    public String debugPlayerID;
    public boolean EnableSound;

    private final String KEY_SERVER_IP = "ServerIPSetting";
    private final String KEY_DEBUG_PLAYER_ID = "DebugPlayerIDSetting";

    /**
     * The server IP and debug player ID are read from prefs; sound is always enabled at start.
     */
    public SettingsDef(SharedPreferences prefs) {
        // the stored server setting is read; the default server is used when none is stored
        serverIP = prefs.getString(KEY_SERVER_IP, null);
        if (TextUtils.isEmpty(serverIP))
            serverIP = "game-server.example";
        // Stays null when the key is absent, and save then writes a null string.
        debugPlayerID = null;
        if (prefs.contains(KEY_DEBUG_PLAYER_ID))
            debugPlayerID = prefs.getString(KEY_DEBUG_PLAYER_ID, null);

        EnableSound = true;
    }

    public void save(SharedPreferences.Editor ed) {
        ed.putString(KEY_SERVER_IP, serverIP);
        ed.putString(KEY_DEBUG_PLAYER_ID, debugPlayerID);
    }
}
