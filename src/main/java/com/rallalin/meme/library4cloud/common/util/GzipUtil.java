/*
 * Compresses a byte array in memory with GZIP and returns the compressed bytes.
 */
package com.rallalin.meme.library4cloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream arrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            arrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(arrayOutputStream);
            // A null array throws NullPointerException here when data.length is read.
            gzipOutputStream.write(data, 0, data.length);
            gzipOutputStream.flush();
            // Closing the GZIP stream writes its trailer, so the buffer must be read only after
            // this close; reading it earlier would give incomplete output.
            gzipOutputStream.close();
            return arrayOutputStream.toByteArray();
        } finally {
            // Also runs when write fails, so the streams are closed on that path too.
            if(gzipOutputStream != null )gzipOutputStream.close();
            if(arrayOutputStream != null )arrayOutputStream.close();

        }
    }
}
