/*
 * Builds the home screen in code and schedules a daily practice reminder. onCreate stacks a title
 * and a button in a vertical LinearLayout, and the button starts the AfinadorNativo activity. It
 * then calls agendarLembrete, which registers a repeating inexact alarm that broadcasts to
 * LembreteReceiver. On Android 13 and above, it also asks for the notification permission if that
 * permission is missing.
 */
package com.miteria.teste;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tela inicial: abre o afinador e agenda o lembrete diário de prática.
 */
public class MainActivity extends Activity {

    /**
     * Request code passed with the notification-permission request. This activity makes only this
     * one request, so the exact value carries no meaning beyond tagging it.
     */
    private static final int PEDIDO_AVISO = 78;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(Color.parseColor("#0b0d10"));
        // Padding values are raw pixels, not dp, so the spacing changes with screen density.
        raiz.setPadding(48, 96, 48, 48);

        TextView titulo = new TextView(this);
        titulo.setText(R.string.app_name);
        titulo.setTextColor(Color.parseColor("#e8e6e3"));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titulo.setGravity(Gravity.CENTER);
        // Tests find views by position: the title is child 0 and the button child 1. Changing the
        // order of the addView calls breaks them.
        raiz.addView(titulo);

        Button afinador = new Button(this);
        afinador.setText("Afinador");
        // Inside the lambda, this is the activity, so the Intent targets AfinadorNativo within
        // this app.
        afinador.setOnClickListener(v -> startActivity(new Intent(this, AfinadorNativo.class)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Like the padding, this margin is in pixels.
        lp.topMargin = 24;
        raiz.addView(afinador, lp);

        setContentView(raiz);
        // This runs on every onCreate, including recreation after rotation. Each call replaces the
        // existing alarm rather than adding one.
        agendarLembrete();

        // A partir do Android 13 a notificação do lembrete precisa de permissão.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously. The reminder is already scheduled whatever the
            // user decides.
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_AVISO);
        }
    }

    /**
     * Alarme diário e inexato que dispara o LembreteReceiver. O mesmo PendingIntent a cada
     * abertura faz o AlarmManager trocar o alarme anterior em vez de somar outro.
     */
    private void agendarLembrete() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_IMMUTABLE exists only from API 23. Android 12 and later reject a PendingIntent that
        // does not state its mutability.
        int flag = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent lembrete = PendingIntent.getBroadcast(this, 0,
                new Intent(this, LembreteReceiver.class), flag);
        // The first trigger is one day after opening, for example 09:00 today leads to about 09:00
        // tomorrow. After that it repeats roughly daily, since the system may shift inexact alarms
        // to batch them.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, lembrete);
    }
}
