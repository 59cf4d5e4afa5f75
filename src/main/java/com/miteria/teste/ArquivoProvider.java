package com.miteria.teste;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider sem tabela nem banco: só entrega, para leitura, arquivos da pasta
 * "compartilhar" do cache do app.
 */
public class ArquivoProvider extends ContentProvider {

    public static final String AUTORIDADE = "com.miteria.teste.arquivos";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Files are served only from cacheDir/compartilhar.
        File base = new File(getContext().getCacheDir(), "compartilhar");
        // só o nome do arquivo, para não sair da pasta base
        File arquivo = new File(base, new File(uri.getLastPathSegment()).getName());
        // Always opened read-only, whatever mode is asked. A missing file surfaces as
        // FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every file reports the generic binary type.
     */
    @Override
    public String getType(Uri uri) { return "application/octet-stream"; }

    /**
     * query, insert, delete and update do nothing and return null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String ord) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues v) { return null; }

    @Override
    public int delete(Uri uri, String w, String[] a) { return 0; }

    @Override
    public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
}
