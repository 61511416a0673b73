package br.com.quarador.comum.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class FileUtilities {

    protected static final String TAG = FileUtilities.class.getSimpleName();

    /**
     * Closes the stream or reader; null and a failing close are ignored.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "safeClose: can't close!");
            }
        }
    }
}
