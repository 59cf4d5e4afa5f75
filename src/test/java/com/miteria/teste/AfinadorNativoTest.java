/*
 * Runs AfinadorNativo under Robolectric, feeding it synthetic samples through a static
 * ShadowAudioRecord source. The tests read the screen by position with InicioTest's helpers:
 * children 1 to 5 are the note, cents, frequency, status and the start/stop button. The tests
 * check pitch detection on a plucked-string signal, that a fast stop-then-start leaves a single
 * reader thread, and that a denied microphone permission leaves the screen idle.
 */
package com.miteria.teste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AfinadorNativoTest {

    @After
    public void limparFonte() {
        // The source is static. Clearing it keeps one test's fake microphone from feeding the next
        // test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void cordaLaMostraA2EPararLimpa() throws Exception {
        // Permission is granted before setup, so the activity starts recording instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Lá 2 (110 Hz) com dois harmônicos, decaindo como uma corda tocada.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int inicio, int n, boolean bloqueia) {
                for (int i = 0; i < n; i++) {
                    // This is the phase of sample i at 44100 Hz. One cycle of 110 Hz lasts about
                    // 400.9 samples.
                    double fase = 2 * Math.PI * 110 * i / 44100;
                    // The peak is at most 8000 × 1.8 = 14400, which fits in a short. Each read
                    // restarts at i = 0, so every buffer holds the same decaying note, with a
                    // 2048-sample time constant.
                    a[inicio + i] = (short) (8000 * Math.exp(-i / 2048.0)
                            * (Math.sin(fase) + 0.5 * Math.sin(2 * fase) + 0.3 * Math.sin(3 * fase)));
                }
                return n;
            }
        });
        ActivityController<AfinadorNativo> c = Robolectric.buildActivity(AfinadorNativo.class).setup();
        // Polls for up to about 1000 × 10 ms until the note text leaves "—". idle runs the UI
        // updates posted from the reader thread.
        for (int i = 0; i < 1000 && InicioTest.textos(c.get()).get(1).equals("—"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // O atraso inteiro que melhor casa é 402 amostras: 44100/402 = 109,7 Hz, 5 cents abaixo do Lá.
        assertEquals(List.of("A2", "cents: -5", "frequência: 109.7 Hz", "Ouvindo…", "Parar"),
                InicioTest.textos(c.get()).subList(1, 6));

        // Child 5 is the toggle button. Clicking it while listening stops capture, and the pause
        // afterwards must not undo the reset to placeholders.
        InicioTest.raiz(c.get()).getChildAt(5).performClick();
        c.pause();
        assertEquals(List.of("—", "cents: —", "frequência: —", "Parado.", "Começar"),
                InicioTest.textos(c.get()).subList(1, 6));
    }

    @Test
    public void pararEComecarLogoDeixaUmSoLeitor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A concurrent set is used because reads happen on background threads.
        Set<Thread> leitores = ConcurrentHashMap.newKeySet();
        // The first read releases the latch, so the clicks happen only once a reader is blocked
        // inside read.
        CountDownLatch lendo = new CountDownLatch(1);
        // Cada leitura bloqueia 100 ms, como um microfone de verdade.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int inicio, int n, boolean bloqueia) {
                leitores.add(Thread.currentThread());
                lendo.countDown();
                // An interrupted sleep returns 0 samples instead of throwing.
                try { Thread.sleep(100); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        ActivityController<AfinadorNativo> c = Robolectric.buildActivity(AfinadorNativo.class).setup();
        lendo.await();
        InicioTest.raiz(c.get()).getChildAt(5).performClick();
        // Stop and then start again while the first reader is still inside its 100 ms read.
        InicioTest.raiz(c.get()).getChildAt(5).performClick();
        leitores.clear();
        // The earlier threads are cleared first. In the next 500 ms about five reads happen, and
        // exactly one thread may have made them.
        Thread.sleep(500);
        assertEquals(1, leitores.size());
        // Pausing stops the reader so its thread does not outlive the test.
        c.pause();
    }

    @Test
    public void semPermissaoAvisaENaoGrava() {
        // No permission is granted here, so setup itself asks for RECORD_AUDIO.
        AfinadorNativo afinador = Robolectric.buildActivity(AfinadorNativo.class).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(afinador).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, pedido.requestedPermissions[0]);
        // Simulates the user refusing by calling the callback with the same request code.
        afinador.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        List<String> textos = InicioTest.textos(afinador);
        // The note stays "—", index 4 shows the status message, and the button offers to start
        // again.
        assertEquals(List.of("—", "Permissão de microfone negada. Libere nas configurações do app.", "Começar"),
                List.of(textos.get(1), textos.get(4), textos.get(5)));
    }
}
