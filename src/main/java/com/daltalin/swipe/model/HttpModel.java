/*
 * Extends BaseModel to check for updates. requestUpdate sets requestType and url, then calls
 * getRequest. The override DoThingByStr takes a response string and, for HTTP 200 or 201, parses
 * it as JSON and uses requestType to choose a parser. For type 1, parseUpdate fills the public
 * version field. The static download method is separate: it saves a URL's body to a given folder
 * and file, and reports failure by returning false instead of throwing.
 */
package com.daltalin.swipe.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltalin.swipe.data.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpModel extends BaseModel {

    public Version version;
    Context context;

    public HttpModel(Context context) {
        super();
        // client comes from BaseModel and is created only when still null, so later instances
        // reuse the first one built with 60000.
        if (client == null) {
            client = CustomerHttpClient.getHttpClient(60000);
        }
        this.context = context;
    }

    public void requestUpdate() {
        // requestType chooses the parser in DoThingByStr and must be set before getRequest.
        requestType = 1;
        url = HttpLink.update;
        getRequest();
    }

    @Override public boolean DoThingByStr(String result) {
        super.DoThingByStr(result);
        // An empty body or another status skips parsing and returns true. Non-JSON sets status to
        // 1 and returns false. Valid JSON with an unknown requestType returns true with nothing
        // parsed.
        if (result != null && result.length() > 0 && (Code == 200 || Code == 201)) {
            if (!isJSON(result)) {
                status = 1;
                return false;
            }
            JSONObject json = JSON.parseObject(result);
            switch (requestType) {
                case 1:
                    parseUpdate(json);
                    break;
            }
        }
        return true;
    }

    /**
     * 从服务器下载文件. Returns false when the download failed.
     */
    public static boolean download(String urlPath, String filesDir, String fileName) {
        // Every exception is caught and turned into false. If a failure happens mid-copy, the
        // target file keeps the bytes already written.
        try {
            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            OutputStream outputStream = null;
            try {
                File filePath = new File(filesDir);
                File file = new File(filesDir + "/" + fileName);

                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[3 * 1024];
                int readsize = 0;
                while ((readsize = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, readsize);
                }
            } finally {
                inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void parseUpdate(JSONObject json) {
        version = new Version();
        // fastjson's getString returns null for a missing key, so path or version may be null;
        // each call replaces version with a new object.
        version.setPath(json.getString("path"));
        version.setVersion(json.getString("version"));
    }

}
