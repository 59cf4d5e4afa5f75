/*
 * Checks that ArquivoProvider serves only files inside the cache's compartilhar folder. A file
 * there can be read through a content URI and reports a generic binary type. Missing names, and an
 * encoded attempt to climb to the parent folder, both fail with FileNotFoundException.
 */
package com.miteria.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArquivoProviderTest {

    @Test
    public void entregaSoArquivosDaPastaCompartilhar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pasta = new File(app.getCacheDir(), "compartilhar");
        // The folder is created here because the test starts with an empty cache.
        pasta.mkdirs();
        Files.writeString(new File(pasta, "aula.txt").toPath(), "dentro");
        // This file sits one level above the shared folder, as the target for the traversal check.
        Files.writeString(new File(app.getCacheDir(), "fora.txt").toPath(), "fora");
        ContentResolver resolver = app.getContentResolver();
        // Using the provider's own constant keeps the URI matched to the authority it registers.
        String base = "content://" + ArquivoProvider.AUTORIDADE + "/";

        Uri aula = Uri.parse(base + "aula.txt");
        try (InputStream in = resolver.openInputStream(aula)) {
            assertEquals("dentro", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The .txt extension does not change the type; the provider reports it as octet-stream.
        assertEquals("application/octet-stream", resolver.getType(aula));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + "sumiu.txt")));
        // "../fora.txt" vira só "fora.txt" dentro de compartilhar, onde ele não existe.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + "..%2Ffora.txt")));
    }
}
