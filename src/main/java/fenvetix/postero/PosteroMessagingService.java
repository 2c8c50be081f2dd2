/*
 * Turns incoming push messages into status-bar notifications and keeps this device's push token on
 * record, both locally and for the signed-in player. onMessageReceived records whether the message
 * is a nudge, then picks one handler by the first key it finds in the payload. Each handler builds
 * an intent for the screen to open, wraps it in a PendingIntent, builds the notification text
 * (prefixed with the nudge string when _isNudge is set) and posts it on the "postero" channel.
 * Every notification except the new-friend one uses NOTIFICATION_ID, so a newer game notification
 * replaces the one already shown. When the token changes, onNewToken saves it with the app's
 * versionCode in the "Startup" preferences, then sends it to the server on a worker thread.
 */
package fenvetix.postero;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class PosteroMessagingService extends FirebaseMessagingService {
    private static String TAG = "Postero";
    /**
     * Posting again with the same id replaces the notification already shown, so turn, invite,
     * start-game, admin and generic notifications replace one another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * A separate id keeps a friend notification from replacing a game notification, and the other
     * way round.
     */
    public static final int NOTIFICATION_ID_FRIEND = 2;
    private NotificationManager mNotificationManager;
    /**
     * Set for each message: whether it carries "ndg", so only that message is worded as a nudge.
     */
    private boolean _isNudge;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * With setVibrate, the first value is the delay before vibrating starts, and the values after
     * it alternate between on and off in milliseconds: 400 on, 100 off, 200 on, 100 off, 100 on,
     * 100 off, 50 on.
     */
    private long[] _vibratePattern = { 0, 400, 100, 200, 100, 100, 100, 50 };
    /**
     * Player-state JSON from Provider; the worker thread adds the new token to it before
     * uploading.
     */
    private JSONObject _updatePlayer;
    private int _playerID;

    /**
     * The token is written to local preferences first, so it is stored even when no player is
     * registered and nothing is sent to the server.
     */
    @Override
    public void onNewToken(String s) {
        storeRegistrationId(getApplicationContext(), s);
        sendRegistrationIdToBackend(s);
        super.onNewToken(s);
    }

    /**
     * commit() writes synchronously, so the token can be read at once under PROPERTY_REG_ID in the
     * "Startup" file, which QuickStartGameActivity does. The versionCode saved with it is the
     * installed build's versionCode.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Opens the file through the service itself rather than through the context passed in.
     * "Startup" is the same file QuickStartGameActivity reads the token from.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("Startup",
                Context.MODE_PRIVATE);
    }

    /**
     * A NameNotFoundException becomes a RuntimeException, which escapes through
     * storeRegistrationId and onNewToken.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Player state and ID are read on the calling thread. The upload happens only when the ID is
     * positive, so a device with no registered player keeps the token only in local preferences.
     */
    private void sendRegistrationIdToBackend(final String regid) {
        _updatePlayer = Provider.getPlayerState(getApplicationContext());
        int playerID = Provider.getPlayerID(getApplicationContext());
        if (playerID > 0) {
            _playerID = playerID;

            // The upload runs on its own thread. A JSONException from adding the token is only
            // printed, and then nothing is sent.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        _updatePlayer.put("registrationID", regid);
                        Provider.updatePlayer(getApplicationContext(), _updatePlayer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Handlers are tried in a fixed order and only the first matching key counts, so a payload
     * with both "ot" and "ng" is treated as a turn. A payload whose only key is "regCheck"
     * produces no notification. Any other unknown payload is shown as raw text through
     * sendNotification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // This must be set before dispatch, because every builder except the admin and friend ones
        // reads it.
        _isNudge = data.containsKey("ndg");
        // Turn, invite and start-game messages are dropped while Provider.gameListVisible is true.
        // Friend, admin and other messages still produce notifications.
        if ((data.containsKey("ot") || data.containsKey("ng") || data.containsKey("startGame"))
                && Provider.gameListVisible) {
            Log.i(TAG, "Dropped while the game list is visible");
        } else if (data.containsKey("ot")) {
            handleOpponentTurn(data);
        } else if (data.containsKey("ng")) {
            handleNewGameInvite(data);
        } else if (data.containsKey("startGame")) {
            handleStartGame(data);
        } else if (data.containsKey("oof")) {
            handleNewFriend(data);
        } else if (data.containsKey("msg")) {
            handleAdminMessage(data);
        } else if (data.containsKey("rejected")) {
            sendNotification(getString(R.string.game_invite_rejected));
        } else if (!data.containsKey("regCheck")) {
            sendNotification("Received: " + data.toString());
        }
        // Every message is logged here, including dropped ones.
        Log.i(TAG, "Received: " + data.toString());

        super.onMessageReceived(remoteMessage);
    }

    /**
     * The admin message ID is stored through Provider whether or not a notification follows.
     * Integer.parseInt throws if "ID" is missing or not a number, and then nothing else happens.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or null
     * "notify" means no notification.
     */
    private void handleAdminMessage(Map<String, String> data) {
        Context context = getApplicationContext();
        Provider.putAdminMessage(context, Integer.parseInt(data.get("ID")));
        if (Boolean.parseBoolean(data.get("notify")))
        {
            Intent intent = new Intent(context, Startup.class);
            mNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for an
            // equal intent before making the new one. FLAG_IMMUTABLE states the mutability that
            // Android 12 and later require.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context).setSmallIcon(R.drawable.status_bar_icon)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    context.getResources(),
                                    R.drawable.ic_postero))
                    .setContentTitle(getString(R.string.message_from_admin))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(data.get("sMsg")))
                    .setContentText(data.get("sMsg"))
                    .setVibrate(_vibratePattern);
            // Notification channels exist only from Android O. Creating a channel whose id already
            // exists is allowed, so calling this for each notification does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel androidChannel = new NotificationChannel("postero",
                        "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(androidChannel);
                builder.setChannelId("postero");
            }
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // The LED blinks in the notification_lights colour, 500 ms on and 250 ms off.
            builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);


            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * "fp" gives the inviter's name and "g" gives the game id; parseInt throws if "g" is missing.
     * The text joins the friend name and the has_invited_you string directly, so any space between
     * them comes from that string resource.
     */
    private void handleNewGameInvite(Map<String, String> data) {
        String friendName = data.get("fp");
        int newGameInviteID = Integer.parseInt(data.get("g"));
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        Intent intent = new Intent(context, HandleGameInviteActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putInt("gameID", newGameInviteID);
        bundle.putBoolean("newGame", true);
        intent.putExtras(bundle);
        // CLEAR_TOP with SINGLE_TOP sends the intent to an instance already on top of the task
        // through onNewIntent, instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_postero))
                .setContentTitle(getString(R.string.game_invite))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText((_isNudge ? getString(R.string.nudge_notification) + " " : "")
                                + friendName + getString(R.string.has_invited_you)))
                .setContentText((_isNudge ? getString(R.string.nudge_notification) + " " : "")
                        + friendName + getString(R.string.has_invited_you))
                .setVibrate(_vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The opened screen gets downloadTurn=true, the game id from "g" and the name of the player
     * who moved from "tp".
     */
    private void handleOpponentTurn(Map<String, String> data) {
        mNotificationManager = (NotificationManager) this
               .getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        Bundle bundle = new Bundle();
        bundle.putBoolean("downloadTurn", true);
        bundle.putInt("gameID", Integer.parseInt(data.get("g")));
        String turnPlayer = data.get("tp");
        bundle.putString("turnPlayer", turnPlayer);

        Intent intent;
        // When "sg" is present the tap opens HandleStartGameActivity with no launch flags.
        // Otherwise it opens HandleTurnActivity and reuses the instance on top.
        if (data.containsKey("sg")) {
            intent = new Intent(context, HandleStartGameActivity.class);
        } else {
            intent = new Intent(context, HandleTurnActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_postero))
                .setContentTitle(getString(R.string.your_turn))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText((_isNudge ? getString(R.string.nudge_notification) + " " : "")
                                + turnPlayer + getString(R.string.has_taken_turn)))
                .setContentText((_isNudge ? getString(R.string.nudge_notification) + " " : "") + turnPlayer + getString(R.string.has_taken_turn))
                .setVibrate(_vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Only the game id goes to HandleStartGameActivity. The title is the same your_turn string as
     * a normal turn, but the body comes from your_turn_start.
     */
    private void handleStartGame(Map<String, String> data) {
        Context context;
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        context = getApplicationContext();
        Intent intent = new Intent(context, HandleStartGameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("gameID", Integer.parseInt(data.get("g")));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_postero))
                .setContentTitle(getString(R.string.your_turn))
                .setStyle(new NotificationCompat.BigTextStyle().bigText((_isNudge ? getString(R.string.nudge_notification) + " " : "")+
                        getString(R.string.your_turn_start)))
                .setContentText((_isNudge ? getString(R.string.nudge_notification) + " " : "") + getString(R.string.your_turn_start))
                .setVibrate(_vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);


        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * "nf" is the friend's name, "af" equal to "1" sets alreadyFriend, and "id" is parsed as the
     * friend's ID. A missing "af" throws NullPointerException at equals, and a missing or
     * non-numeric "id" makes parseInt throw, so in both cases nothing is posted.
     */
    private void handleNewFriend(Map<String, String> data) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        Intent intent = new Intent(context, MultiplayerGamesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("newFriend",  data.get("nf"));
        bundle.putBoolean("alreadyFriend", data.get("af").equals("1"));
        bundle.putInt("newFriendID", Integer.parseInt(data.get("id")));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String friendName;
        try {
            friendName = data.get("nf");
        } catch (Exception e) {
            e.printStackTrace();
            friendName = "A player";
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_postero))
                .setContentTitle(getString(R.string.new_friend))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.friend_add_shorter).replace("[friendName]", friendName)))
                .setContentText(getString(R.string.friend_add_shorter).replace("[friendName]", friendName))
                .setVibrate(_vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);

        mNotificationManager.notify(NOTIFICATION_ID_FRIEND, builder.build());
    }

    /**
     * The fallback notification, with a fixed title and the given text. It opens
     * SelectGameActivity.
     */
    private void sendNotification(String text) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only FLAG_IMMUTABLE is set here, so an existing PendingIntent with request code 0 for an
        // equal intent is reused rather than replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SelectGameActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getApplicationContext()
                                .getResources(), R.drawable.ic_postero))
                .setContentTitle("GCM Notification")
                .setStyle(new NotificationCompat.BigTextStyle().bigText((_isNudge ? getString(R.string.nudge_notification) + " " : "")+text))
                .setContentText((_isNudge ? getString(R.string.nudge_notification) + " " : "")+text)
                .setVibrate(_vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel androidChannel = new NotificationChannel("postero",
                    "Postero alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(androidChannel);
            builder.setChannelId("postero");
        }
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setLights(this.getResources().getColor(R.color.notification_lights),  500, 250);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
