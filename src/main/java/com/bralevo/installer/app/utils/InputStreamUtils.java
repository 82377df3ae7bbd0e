/*
 * Drains a stream through a 1 KB buffer and decodes UTF-8 only after all bytes are collected, so a
 * multi-byte character split across two reads stays intact.
 */
package com.bralevo.installer.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // try-with-resources closes the caller's stream even when a read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Each pass copies only the count read returned; -1 marks the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
