/*
 * Downloads a file over HTTP into update.apk at the root of external storage, replacing any
 * earlier file there, and reports progress to a ProgressDialog.
 */
package com.drarozo.app.tools;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

    private static final int MB = 1024 * 1024;

    /**
     * 下载新版本到外部存储，进度以M为单位显示在pd中
     *
     * @return 下载的文件，外部存储不可用时为null
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        // Nothing is fetched when external storage is not mounted; the caller then gets null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        // Max and progress are whole megabytes by integer division: a 12,582,912-byte file gives a
        // maximum of 12, and progress shows 0 until the first full MB has arrived.
        pd.setMax(conn.getContentLength() / MB);
        File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
        try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int len; (len = is.read(buffer)) != -1; ) {
                fos.write(buffer, 0, len);
                total += len;
                pd.setProgress(total / MB);
            }
        }
        return file;
    }
}
