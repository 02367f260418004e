/*
 * Posts and removes two ongoing notifications: one for the running server, showing its http
 * address and opening ConfigureActivity, and one for the player, opening MainActivity. Each has a
 * fixed ID, so reposting replaces the notification instead of adding another. The server
 * notification is reposted only when host:port changes, which addressHash tracks. Both show
 * methods are synchronized on this object.
 */
package net.brinovan.stacks.core.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.brinovan.stacks.core.ServiceStateNotifier;
import net.brinovan.stacks.core.android.ConfigureActivity;
import net.brinovan.stacks.core.android.MainActivity;
import net.brinovan.stacks.core.android.R;
import net.brinovan.stacks.core.shared.dto.Peer;

public class AndroidServiceStateNotifier implements ServiceStateNotifier {

    /**
     * Posting again with the same ID replaces the earlier notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 0;
    private static final int PLAYER_NOTIFICATION_ID = 1;

    private Context context;
    private NotificationManager notificationMan;
    /**
     * It starts empty, and "host:port" always contains ':', so the first call always posts.
     */
    private String addressHash = "";

    public AndroidServiceStateNotifier(Context context) {
        this.context = context;
        this.notificationMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public synchronized void showServiceRunningNotification(Peer me) {
        final String addressHash = me.host + ":" + me.port;

        if (!this.addressHash.equals(addressHash)) {
            this.addressHash = addressHash;

            final Intent resultIntent = new Intent(context, ConfigureActivity.class);
            // CLEAR_TOP brings back an existing activity instance and clears the activities above
            // it.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap uses the new one.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // An ongoing notification cannot be swiped away by the user.
            final Notification.Builder bill = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Display Stacks Server")
                    .setContentText("http://" + addressHash)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);

            notificationMan.notify(SERVICE_NOTIFICATION_ID, bill.getNotification());
        }
    }

    public synchronized void showPlayerNotification(boolean on) {
        // true posts or refreshes the player notification, and false cancels it.
        if (on) {

            final Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            final Notification.Builder bill = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Display Stacks Player")
                    .setContentText("Click to resume playback.")
                    .setOngoing(true)
                    .setContentIntent(contentIntent);

            notificationMan.notify(PLAYER_NOTIFICATION_ID, bill.getNotification());
        } else {
            notificationMan.cancel(PLAYER_NOTIFICATION_ID);
        }
    }

    @Override
    public void removeAll() {
        // addressHash is not reset, so a later call with the same address does not post the server
        // notification again.
        notificationMan.cancel(PLAYER_NOTIFICATION_ID);
        notificationMan.cancel(SERVICE_NOTIFICATION_ID);
    }

}
