/*
 * Copies one stream into another with InputStream.transferTo, and the try-with-resources on the
 * parameter closes the output even when the copy throws.
 */
package cn.obritor.common.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
    /**
     * Copies every byte, then closes the output stream. The input stays open: its caller owns it.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        try (os) {
            is.transferTo(os);
        }
    }
}
