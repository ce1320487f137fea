/*
 * Registers Android notification channels, five with their own sounds plus a default and a silent
 * one, and maps alert type strings to their IDs. Each channel is built only when no channel with
 * its ID exists, so repeated calls to createNotificationChannels add nothing. Notifications should
 * use an ID from getChannelId only after that setup has run.
 */
package tr.com.jalratro.coinpush.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import tr.com.jalratro.coinpush.R;

public class NotificationHelper {

    /**
     * Android stores channels under these IDs, so renaming one creates a new channel and leaves
     * the old one in system settings.
     */
    public static final String CHANNEL_IMMINENT_ID = "channel_imminent";
    public static final String CHANNEL_BREAKS_UP_ID = "channel_breaks_up";
    public static final String CHANNEL_BREAKS_DOWN_ID = "channel_breaks_down";
    public static final String CHANNEL_GOING_UP_ID = "channel_going_up";
    public static final String CHANNEL_GOING_DOWN_ID = "channel_going_down";
    public static final String CHANNEL_DEFAULT_ID = "channel_default";
    public static final String CHANNEL_SILENT_ID = "channel_silent";

    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One set of audio attributes, marking the sound as a notification sound, is shared by all
        // five custom-sound channels.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        createChannelIfNotExists(notificationManager, CHANNEL_IMMINENT_ID, "Imminent Alerts",
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.clayatom), audioAttributes);
        createChannelIfNotExists(notificationManager, CHANNEL_BREAKS_UP_ID, "Breaks Up Alerts",
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.arrival), audioAttributes);
        createChannelIfNotExists(notificationManager, CHANNEL_BREAKS_DOWN_ID, "Breaks Down Alerts",
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert), audioAttributes);
        createChannelIfNotExists(notificationManager, CHANNEL_GOING_UP_ID, "Going Up Alerts",
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sonar), audioAttributes);
        createChannelIfNotExists(notificationManager, CHANNEL_GOING_DOWN_ID, "Going Down Alerts",
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ping), audioAttributes);

        // Default and silent channels, without custom sounds
        if (notificationManager.getNotificationChannel(CHANNEL_DEFAULT_ID) == null) {
            // There is no setSound call here, so this channel keeps the system default
            // notification sound.
            NotificationChannel defaultChannel = new NotificationChannel(CHANNEL_DEFAULT_ID, "Default Alerts", NotificationManager.IMPORTANCE_HIGH);
            defaultChannel.setDescription("Default notifications");
            // setAllowBubbles exists only from Android 11 (API level R), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                defaultChannel.setAllowBubbles(true);
            }
            notificationManager.createNotificationChannel(defaultChannel);
        }

        if (notificationManager.getNotificationChannel(CHANNEL_SILENT_ID) == null) {
            NotificationChannel silentChannel = new NotificationChannel(CHANNEL_SILENT_ID, "Silent Alerts", NotificationManager.IMPORTANCE_LOW);
            silentChannel.setDescription("Silent notifications");
            silentChannel.setSound(null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                silentChannel.setAllowBubbles(true);
            }
            notificationManager.createNotificationChannel(silentChannel);
        }
    }

    /**
     * Creates a high-importance channel with the given sound unless a channel with this ID exists.
     * An existing channel is left untouched, so a later change to its sound or description here
     * only reaches installs that never had the channel.
     */
    private static void createChannelIfNotExists(NotificationManager manager, String channelId, String channelName, Uri soundUri, AudioAttributes audioAttributes) {
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // Picks the user-visible description by ID. With the five IDs passed from
            // createNotificationChannels the default branch is never reached; if it were, it would
            // fall back to the channel name.
            switch (channelId) {
                case CHANNEL_IMMINENT_ID:
                    channel.setDescription("Notifications for imminent, volume, and squeeze alerts");
                    break;
                case CHANNEL_BREAKS_UP_ID:
                    channel.setDescription("Notifications for price breaks up");
                    break;
                case CHANNEL_BREAKS_DOWN_ID:
                    channel.setDescription("Notifications for price breaks down");
                    break;
                case CHANNEL_GOING_UP_ID:
                    channel.setDescription("Notifications for price going up and extreme up");
                    break;
                case CHANNEL_GOING_DOWN_ID:
                    channel.setDescription("Notifications for price going down and extreme down");
                    break;
                default:
                    channel.setDescription(channelName);
            }
            channel.setSound(soundUri, audioAttributes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                channel.setAllowBubbles(true);
            }
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Maps an alert type string to a channel ID, so "volume" gives CHANNEL_IMMINENT_ID and
     * "going-down" gives CHANNEL_GOING_DOWN_ID.
     */
    public static String getChannelId(String alertType) {
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException. Both null and "none" go to the silent channel.
        if (alertType == null || alertType.equals("none")) return CHANNEL_SILENT_ID;

        switch (alertType) {
            case "imminent":
            case "volume":
            case "squeeze":
                return CHANNEL_IMMINENT_ID;
            case "breaks-up":
                return CHANNEL_BREAKS_UP_ID;
            case "breaks-down":
                return CHANNEL_BREAKS_DOWN_ID;
            case "extreme-up":
            case "going-up":
                return CHANNEL_GOING_UP_ID;
            case "extreme-down":
            case "going-down":
                return CHANNEL_GOING_DOWN_ID;
            // Matching is exact and case-sensitive, so an unknown or differently cased type such
            // as "Breaks-Up" falls back to the default channel.
            default:
                return CHANNEL_DEFAULT_ID;
        }
    }
}
