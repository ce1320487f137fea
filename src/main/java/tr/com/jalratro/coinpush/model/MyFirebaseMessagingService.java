/*
 * Receives Firebase Cloud Messaging messages and turns each notification payload into a local
 * notification. onCreate registers the notification channels first, because on Android 8 and later
 * a notification posted to a channel that does not exist is not shown. onMessageReceived reads the
 * title, body and sound. showNotification picks the channel from the sound and posts the
 * notification unless the permission is missing.
 */
package tr.com.jalratro.coinpush.model;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.helper.NotificationHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.createNotificationChannels(this);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A missing notification block or an empty title becomes an empty string, whereas sound
        // stays null when there is no notification block.
        String title = remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getTitle())
                ? remoteMessage.getNotification().getTitle()
                : "";

        String body = remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getBody())
                ? remoteMessage.getNotification().getBody()
                : "";

        String sound = remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getSound()
                : null;

        Log.d("NOTIF", "Sound2: " + sound);
        showNotification(title, body, sound); // Bildirimi göster
    }

    private void showNotification(String title, String body, String sound) {
        String channelID = NotificationHelper.getChannelId(sound); // Sese göre kanalı al


        // Bildirim oluştur
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelID)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.apicon_lts_black_round);

        // From Android 13 (API 33), posting needs the POST_NOTIFICATIONS runtime permission.
        // Without it, the message is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Bildirim izni yok
                return;
            }
        }
        // The id is the current time in milliseconds truncated to int, so messages that arrive in
        // different milliseconds get separate notifications instead of replacing one another.
        NotificationManagerCompat.from(this).notify((int) System.currentTimeMillis(), notificationBuilder.build()); // Bildirimi göster

    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
