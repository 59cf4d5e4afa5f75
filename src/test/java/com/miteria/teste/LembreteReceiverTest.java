/*
 * Follows the reminder from end to end. Opening MainActivity schedules the alarm, and the test
 * fires it by hand. LembreteReceiver then posts a notification on its channel with the app title
 * and launcher icon. Sending that notification's content intent reopens the home screen.
 */
package com.miteria.teste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LembreteReceiverTest {

    @Test
    public void alarmeDiarioPostaLembreteQueReabreATelaInicial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        // fireAlarm sends the alarm's broadcast PendingIntent. idle lets the main looper deliver
        // it to LembreteReceiver before the notification is read.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver posts under notification id 1.
        Notification aviso = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(LembreteReceiver.CANAL, aviso.getChannelId());
        assertEquals("Aulas Exemplo", aviso.extras.getString(Notification.EXTRA_TITLE));
        // The icon is compared by resource name because generated resource ids can change between
        // builds.
        assertEquals("com.miteria.teste:mipmap/ic_launcher",
                app.getResources().getResourceName(aviso.getSmallIcon().getResId()));
        // Sending the PendingIntent is what a tap would do. The next activity started must be
        // MainActivity.
        aviso.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
