/*
 * Manages one folder on external storage. download streams a URL's body into swipe.zip there, list
 * creates the folder if needed and maps the names of matching zip files, delFile deletes its
 * direct children, and isFile checks that a file exists and is larger than 1000 bytes. The folder
 * path is computed once, when the class loads.
 */
package com.daltalin.swipe.model;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

    /**
     * Evaluated once at class initialisation, so the path stays fixed for the life of the process.
     */
    private static String filesDir =

    Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.daltalin.swipe/DFU";

    /**
     * 从服务器下载文件到DFU文件夹下的swipe.zip
     */
    public static void download(String urlPath) throws Exception {
        URL url = new URL(urlPath);
        // The connection and input stream are opened before the try, so a failure to connect
        // throws before any file is created or opened.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        InputStream inputStream = urlConnection.getInputStream();
        OutputStream outputStream = null;
        try {
            File downLoadFile = getFile();
            // FileOutputStream truncates swipe.zip, so each download replaces the previous
            // contents.
            outputStream = new FileOutputStream(downLoadFile);
            byte[] buffer = new byte[3 * 1024];
            int readsize = 0;
            // read returns -1 at the end of the stream, which ends the copy; each pass moves at
            // most 3 KB.
            while ((readsize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readsize);
            }
        } finally {
            inputStream.close();
            if (outputStream != null)
                outputStream.close();
        }
    }

    /**
     * 删除DFU文件夹下的所有文件
     */
    public static void delFile() {
        File f = new File(filesDir);
        if (f.exists()) {
            File file[] = f.listFiles();
            for (int i = 0; i < file.length; i++) {
                // Only direct children are removed, and the boolean from delete is ignored, so a
                // non-empty subfolder stays in place.
                file[i].delete();
            }
        }
    }

    /**
     * 获取DFU文件夹下的所有.zip文件
     */
    public static Map list() {
        File f = new File(filesDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        File file[] = f.listFiles();
        Log.d("Files", "Size: " + file.length);
        Map map = new HashMap<String, String>();
        for (int i = 0; i < file.length; i++) {

            // matches() must fit the whole name: one or more non-space characters, any single
            // character, then "zip". So swipe.zip matches, but "my file.zip" does not.
            String regex = "\\S+.zip";
            Log.e("name", file[i].getName());
            if (file[i].getName().matches(regex)) {
                map.put(file[i].getName(), file[i].getName());
            }
        }
        return map;
    }

    public static boolean isFile(String filePath) {
        File file = new File(filePath);
        // The file must be larger than 1000 bytes; a file of exactly 1000 bytes returns false.
        return file.exists() && file.length() > 1000;
    }

    public static File getFile() throws Exception {
        File path = new File(filesDir);
        // Always the same path; the folder and an empty file are created only if missing.
        File file = new File(filesDir + "/swipe.zip");
        if (!path.exists()) {
            path.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
