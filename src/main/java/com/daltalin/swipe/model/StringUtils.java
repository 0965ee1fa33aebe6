/*
 * Small text and asset helpers: turning bytes into trimmed text, and reading or copying assets
 * through one private copy loop. The asset methods catch IOException and return null or false
 * instead of throwing.
 */
package com.daltalin.swipe.model;

import android.content.Context;

import com.daltalin.swipe.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringUtils {

    /**
     * length bytes from offset as text, e.g. the Firmware Revision characteristic's value.
     */
    public static String toString(byte[] data, int offset, int length) {
        // Decoded with the platform's default charset, which is UTF-8 on Android. trim drops
        // spaces and control characters at both ends, so bytes "1.0" followed by two 0x00 give
        // "1.0".
        return new String(data, offset, length).trim();
    }

    /**
     * The text of an asset, or null when it can't be read.
     */
    public static String getJsonFromAssets(String fileName) {
        try {
            InputStream in = BaseApplication.getSelf().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The asset's bytes are collected in full first, then decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the asset assetName to the file path, making its folders; false when it fails.
     */
    public static boolean copyBigDataToSD(Context context, String assetName, String path) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            InputStream in = context.getAssets().open(assetName);
            // An existing file at path is overwritten.
            OutputStream out = new FileOutputStream(file);
            copy(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream; the loop also stops on 0.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        // copy closes only the input; each caller handles the output, and copyBigDataToSD closes
        // its file stream itself.
        in.close();
    }
}
