/*
 * Runs a chromatic tuner screen. onCreate builds the layout in code and starts listening once
 * microphone permission is held, either right away or from the permission callback. iniciar opens
 * an AudioRecord and starts a worker thread that reads 2048-sample blocks and estimates pitch with
 * detectar. Frequencies in range go to publicar, which turns them into a note, octave and cents
 * offset and posts the text to the UI thread. The volatile rodando flag is the only stop signal:
 * parar and onPause clear it, and the worker then stops and releases the recorder itself.
 */
package com.miteria.teste;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Afinador cromático: lê o microfone com AudioRecord e detecta o tom por autocorrelação.
 */
public class AfinadorNativo extends Activity {

    private static final int PEDIDO_MIC = 77;
    /**
     * Sample rate in Hz, used both to open the recorder and to turn a lag in samples into a
     * frequency.
     */
    private static final int TAXA = 44100;
    /**
     * Indexed by semitones above C, so index 9 is A, matching the +9 offset in publicar.
     */
    private static final String[] NOTAS = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Written on the UI thread and polled by the worker loop; volatile makes a stop visible to the
     * worker.
     */
    private volatile boolean rodando;
    private AudioRecord gravador;
    private Thread thread;
    private TextView nota, cents, frequencia, dica;
    private Button botao;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(Color.parseColor("#0b0d10"));
        raiz.setPadding(48, 96, 48, 48);

        TextView titulo = new TextView(this);
        titulo.setText("Afinador");
        titulo.setTextColor(Color.parseColor("#e8e6e3"));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titulo.setGravity(Gravity.CENTER);
        raiz.addView(titulo);

        nota = new TextView(this);
        nota.setText("—");
        nota.setTextColor(Color.parseColor("#e0a84e"));
        nota.setTextSize(TypedValue.COMPLEX_UNIT_SP, 92);
        nota.setGravity(Gravity.CENTER);
        raiz.addView(nota);

        cents = new TextView(this);
        cents.setText("cents: —");
        cents.setTextColor(Color.parseColor("#b9b6b1"));
        cents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cents.setGravity(Gravity.CENTER);
        raiz.addView(cents);

        frequencia = new TextView(this);
        frequencia.setText("frequência: —");
        frequencia.setTextColor(Color.parseColor("#8a8782"));
        frequencia.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        frequencia.setGravity(Gravity.CENTER);
        raiz.addView(frequencia);

        dica = new TextView(this);
        dica.setText("Toque uma corda solta e ajuste até ficar em 0.");
        dica.setTextColor(Color.parseColor("#8a8782"));
        dica.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dica.setGravity(Gravity.CENTER);
        dica.setPadding(0, 32, 0, 32);
        raiz.addView(dica);

        botao = new Button(this);
        botao.setText("Começar");
        botao.setOnClickListener(v -> { if (rodando) parar(); else iniciar(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 24;
        raiz.addView(botao, lp);

        Button voltar = new Button(this);
        voltar.setText("Voltar ao app");
        voltar.setOnClickListener(v -> finish());
        raiz.addView(voltar);

        setContentView(raiz);

        // Before API 23 the permission is granted at install, so listening starts right away.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PEDIDO_MIC);
        } else {
            iniciar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permissoes, int[] resultados) {
        // Only one permission is requested, so only the first result is checked.
        if (codigo == PEDIDO_MIC && resultados.length > 0
                && resultados[0] == PackageManager.PERMISSION_GRANTED) {
            iniciar();
        } else if (codigo == PEDIDO_MIC) {
            dica.setText("Permissão de microfone negada. Libere nas configurações do app.");
        }
    }

    private void iniciar() {
        if (rodando) return;
        // The previous worker ends within one read after parar. Waiting for it keeps it from
        // reading, releasing and nulling the recorder opened below.
        if (thread != null) try { thread.join(); } catch (InterruptedException ignored) {}
        // Size is in bytes and never below 8192, which is twice one 2048-sample read of 16-bit
        // audio.
        int tamBuf = Math.max(AudioRecord.getMinBufferSize(TAXA,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
        try {
            gravador = new AudioRecord(MediaRecorder.AudioSource.MIC, TAXA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tamBuf);
        } catch (Exception e) {
            dica.setText("Não consegui abrir o microfone: " + e.getMessage());
            return;
        }
        // A constructor that returns without throwing can still leave the recorder uninitialized,
        // so the state is checked before use.
        if (gravador.getState() != AudioRecord.STATE_INITIALIZED) {
            dica.setText("Microfone indisponível (outro app pode estar usando).");
            gravador.release();
            gravador = null;
            return;
        }
        rodando = true;
        botao.setText("Parar");
        dica.setText("Ouvindo…");

        final short[] amostras = new short[2048];
        thread = new Thread(() -> {
            gravador.startRecording();
            while (rodando) {
                int lidos = gravador.read(amostras, 0, amostras.length);
                // Zero or negative counts, including error codes, are skipped and the loop reads
                // again while rodando holds.
                if (lidos <= 0) continue;
                double freq = detectar(amostras, lidos);
                // detectar returns 0 for silence or weak correlation; the upper bound only drops
                // lag 36 at 1225 Hz, since lag 37 already gives about 1191.9 Hz.
                if (freq > 40 && freq < 1200) publicar(freq);
            }
            try { gravador.stop(); } catch (Exception ignored) {}
            gravador.release();
            gravador = null;
        });
        thread.start();
    }

    private void parar() {
        // Clearing the flag is all it takes to stop the worker; the labels reset below stay blank
        // because the UI runnable in publicar checks the flag first.
        rodando = false;
        botao.setText("Começar");
        dica.setText("Parado.");
        nota.setText("—");
        cents.setText("cents: —");
        frequencia.setText("frequência: —");
    }

    private void publicar(final double freq) {
        // Example: 82.4 Hz gives log2(82.4/440) ≈ -2.417, times 12 rounds to -29, so midi is -20;
        // ((-20 % 12) + 12) % 12 = 4 picks E, and floor(-20/12) + 4 = 2 gives E2.
        final int semitonios = (int) Math.round(Math.log(freq / 440.0) / Math.log(2) * 12);
        final int midi = semitonios + 9;     // semitons a partir de C4 (A4 = 440 Hz)
        final int idx = ((midi % 12) + 12) % 12;
        final int oitava = (int) Math.floor(midi / 12.0) + 4;
        // Exact frequency of the nearest note, so desvio is the offset from it in cents, within
        // about ±50 because of the rounding above.
        final double esperada = 440.0 * Math.pow(2, semitonios / 12.0);
        final int desvio = (int) Math.round(Math.log(freq / esperada) / Math.log(2) * 1200);

        runOnUiThread(() -> {
            if (!rodando) return;
            nota.setText(NOTAS[idx] + oitava);
            cents.setText("cents: " + (desvio > 0 ? "+" : "") + desvio);
            frequencia.setText(String.format(Locale.US, "frequência: %.1f Hz", freq));
            // verde perto do alvo, dourado longe
            if (Math.abs(desvio) <= 4) nota.setTextColor(Color.parseColor("#7dc98a"));
            else nota.setTextColor(Color.parseColor("#e0a84e"));
        });
    }

    /**
     * Autocorrelação simples: acha o atraso (período) que melhor "casa" o sinal com
     * ele mesmo.
     */
    private double detectar(short[] a, int n) {
        // Root mean square amplitude on the 16-bit scale; blocks under 90 are treated as no
        // signal.
        double rms = 0;
        for (int i = 0; i < n; i++) rms += a[i] * (double) a[i];
        rms = Math.sqrt(rms / n);
        if (rms < 90) return 0;   // silêncio/ruído baixo demais, nem tenta

        int melhorAtraso = 0;
        double melhor = 0;
        final int minAtraso = 36;          // ~1225 Hz máximo
        final int maxAtraso = 980;         // ~45 Hz mínimo
        // Example: a 110 Hz tone repeats every 44100/110 ≈ 400.9 samples, so lag 401 scores
        // highest and the result is 44100/401 ≈ 110.0 Hz. With 2048 samples n/2 is 1024, so
        // maxAtraso is the bound that applies.
        for (int atraso = minAtraso; atraso < maxAtraso && atraso < n / 2; atraso++) {
            double soma = 0, norma = 0;
            for (int i = 0; i < n - atraso; i++) {
                soma += a[i] * (double) a[i + atraso];
                norma += a[i] * (double) a[i];
            }
            if (norma == 0) continue;
            // Dividing by the energy of the overlapping first part puts a clean repetition close
            // to 1 whatever the loudness.
            double corr = soma / norma;
            // Strictly greater keeps the shortest lag among equal scores.
            if (corr > melhor) { melhor = corr; melhorAtraso = atraso; }
        }
        if (melhorAtraso == 0 || melhor < 0.5) return 0;   // não achou ressonância clara
        return (double) TAXA / melhorAtraso;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rodando) parar();   // não deixa gravando atrás da tela
    }
}
