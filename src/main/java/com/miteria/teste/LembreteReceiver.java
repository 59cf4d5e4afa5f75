/*
 * Posts the practice reminder whenever a broadcast arrives: it makes sure the notification channel
 * exists on Android 8 and later, wraps an intent for MainActivity in a PendingIntent and shows a
 * self-cancelling notification that opens it.
 */
package com.miteria.teste;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Mostra a notificação de lembrete de prática; ao tocar, abre a MainActivity.
 */
public class LembreteReceiver extends BroadcastReceiver {

    public static final String CANAL = "pratica";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Canal só existe no Android 8+.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel canal = new NotificationChannel(CANAL, "Lembrete de prática",
                    NotificationManager.IMPORTANCE_DEFAULT);
            canal.setDescription("Aviso diário para estudar guitarra");
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every broadcast keeps a single channel.
            nm.createNotificationChannel(canal);
        }

        Intent abrir = new Intent(ctx, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP reuses an
        // existing MainActivity and closes activities above it.
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE só existe a partir da API 23.
        int flag = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent aoTocar = PendingIntent.getActivity(ctx, 0, abrir, flag);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CANAL)
                : new Notification.Builder(ctx);
        b.setContentTitle("Aulas Exemplo")
         .setContentText("Hora de praticar guitarra 🎸")
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(aoTocar)
         .setAutoCancel(true);

        // The fixed id 1 makes each reminder replace the previous one instead of stacking.
        nm.notify(1, b.build());
    }
}
