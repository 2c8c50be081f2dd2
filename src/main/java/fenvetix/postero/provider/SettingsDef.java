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
     * Only the debug player ID is read from prefs; sound is always enabled at start.
     */
    public SettingsDef(SharedPreferences prefs) {
        // the stored server setting is not read; the default server is always used
        serverIP = "game-server.example";
        // These calls discard their results and change nothing.
        prefs.contains(KEY_SERVER_IP);
        if (serverIP != null)
            TextUtils.isEmpty(serverIP);
        // Stays null when the key is absent, and save then writes a null string.
        debugPlayerID = null;
        if (prefs.contains(KEY_DEBUG_PLAYER_ID))
            debugPlayerID = prefs.getString(KEY_DEBUG_PLAYER_ID, null);

        EnableSound = true;
    }

    public void save(SharedPreferences.Editor ed) {
        // Writes the stored server IP even though the constructor does not read it back.
        ed.putString(KEY_SERVER_IP, serverIP);
        ed.putString(KEY_DEBUG_PLAYER_ID, debugPlayerID);
    }
}
