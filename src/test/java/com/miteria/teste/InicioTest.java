package com.miteria.teste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * O início do app como o Android o faz: a atividade de lançamento do manifesto, aberta e com os
 * textos da tela impressos. É também o comando de início do README.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /** O LinearLayout que a tela passou a setContentView. */
    static ViewGroup raiz(Activity tela) {
        return (ViewGroup) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Textos das views da tela, na ordem em que aparecem. */
    static List<String> textos(Activity tela) {
        ViewGroup raiz = raiz(tela);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < raiz.getChildCount(); i++) {
            textos.add(((TextView) raiz.getChildAt(i)).getText().toString());
        }
        return textos;
    }

    @Test
    public void lancadorAbreTelaInicialQueLevaAoAfinadorEAgendaOLembrete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lancar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity tela = Robolectric.buildActivity(
                Class.forName(lancar.getComponent().getClassName()).asSubclass(Activity.class), lancar)
                .setup().get();
        List<String> textos = textos(tela);
        for (String texto : textos) System.out.println(texto);
        assertEquals(List.of("Aulas Exemplo", "Afinador"), textos);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);

        raiz(tela).getChildAt(1).performClick();
        assertEquals(AfinadorNativo.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Abrir de novo troca o alarme diário em vez de somar outro.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarmes.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarme.getIntervalMs());
        assertEquals(LembreteReceiver.class.getName(),
                shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
    }
}
