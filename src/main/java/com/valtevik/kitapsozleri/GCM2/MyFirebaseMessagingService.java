/*
 * Turns each incoming push that has a notification payload into a system notification under the
 * tag "KITAPP". The data key "type" chooses the notification id: 102 for "message", 101 for
 * "follow" and 0 for anything else. Any notification already shown with that tag and id is
 * cancelled first, so each type keeps a single visible entry.
 */
package com.valtevik.kitapsozleri.GCM2;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtevik.kitapsozleri.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A push with only a data payload has no title or body to show, and changes nothing.
        if (remoteMessage.getNotification() == null)
            return;

        // This is null when the data payload has no "type" key, and each check below guards
        // against that.
        String type = remoteMessage.getData().get("type");

        // A value of 0 stays the id for types other than "message" and "follow".
        int messageID = 0;
        int followID = 0;
        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (type != null && type.equals("message")) {

            messageID = 102;
            notificationManager.cancel("KITAPP", messageID);

        }

        // The superclass handler runs before the notification is built, and the title and body are
        // still read afterwards.
        super.onMessageReceived(remoteMessage);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title and body are read from the notification payload checked above.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setSound(sound);

        if (type != null && type.equals("message")) {

            messageID = 102;
            notificationManager.cancel("KITAPP", messageID);

        }

        // For example, with type "follow" followID becomes 101 while messageID stays 0, so the
        // notification is posted as 101. With "message" it is posted as 102.
        if (type != null && type.equals("follow")){


            followID = 101;
            notificationManager.cancel("KITAPP", followID);

        }

        // Follow notifications replace the previous follow notification
        int notificationID = followID != 0 ? followID : messageID;

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same tag and id replaces the earlier notification of that type in
        // place.
        mNotificationManager.notify("KITAPP", notificationID, mBuilder.build());
    }

}
