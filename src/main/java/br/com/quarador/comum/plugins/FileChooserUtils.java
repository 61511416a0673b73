package br.com.quarador.comum.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class FileChooserUtils {

    /**
     * An intent that lets the user pick any openable file.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A file: Uri gives its path; a content: Uri gives the file path its content resolver holds.
     * Returns null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] colunas = { MediaStore.MediaColumns.DATA };
            Cursor cursor = context.getContentResolver().query(uri, colunas, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Guessed from the file's extension; null when the extension is unknown.
     */
    public static String guessMimeType(Uri uri) {
        String extensao = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensao.toLowerCase());
    }
}
