/*
 * Reads and writes configuration text as UTF-8. readFile loads any readable path the caller names,
 * while writeFile, hasFile and getFilePath all work on one fixed file in the app's private files
 * directory. The shared read helper turns a stream into a string, and RequestClient uses it for
 * HTTP response bodies.
 */
package com.qn.device.util;

import android.content.Context;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 配置文件的读写：调用方给出的文件，以及从配置服务器下载后保存在应用目录里的那一份
 */
public class FileStore {

    private static final String TAG = "FileStore";
    private static final String FILE_NAME = "qn_sdk_config_file";

    /**
     * 下载的配置文件保存的路径
     */
    public static String getFilePath(Context context) {
        return new File(context.getFilesDir(), FILE_NAME).getAbsolutePath();
    }

    /**
     * 路径指向一个可读的文件
     */
    public static boolean isValidPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A directory or an unreadable file fails here even when the path exists.
        return file.isFile() && file.canRead();
    }

    /**
     * 文件的全部内容；读不出时为空串（不为 null）
     */
    public static String readFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "读取文件失败:" + e);
            // A missing file or a read error yields an empty string, which the caller cannot tell
            // apart from an empty file.
            return "";
        }
    }

    /**
     * 流的全部内容（UTF-8）
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            content.write(buffer, 0, n);
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters intact even when they
        // straddle a 1024-byte chunk boundary.
        return content.toString("UTF-8");
    }

    /**
     * 把配置服务器下载的内容写到 getFilePath，成功返回 true
     */
    public static boolean writeFile(Context context, String content) {
        // Opening the stream truncates any earlier download, so after a successful write the file
        // holds only the latest content.
        try (OutputStream out = new FileOutputStream(getFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "写文件失败:" + e);
            return false;
        }
    }

    /**
     * 是否已保存过下载的配置文件
     */
    public static boolean hasFile(Context context) {
        return new File(getFilePath(context)).isFile();
    }
}
