/*
 * Reads and writes text and byte files for the app. Text goes through readFile and writeToFile,
 * and both return early when DeviceUtils.isExternalStorageMounted() is false. writeFile,
 * writeBytes, exists and readBytes all build the path from the context's files directory, "/" and
 * the directory, and the last three add "/" and the filename, so a file written by writeBytes is
 * found by exists and readBytes with the same arguments. Failures are logged or printed and turned
 * into null, empty or no-op results rather than thrown.
 */
package com.milefen.gaming.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private static Logger logger = new Logger(FileUtils.class.getSimpleName());

    public static String readFile(Context context, String filePath) {
        // A null context throws IllegalAccessError from checkContext before any other check is
        // made.
        CommonUtils.checkContext(context);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Both early exits return null, while a missing file further on returns an empty string,
        // so a caller can tell the two cases apart.
        if (!DeviceUtils.isExternalStorageMounted()) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(new File(filePath)));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The separator goes before every line except the first, so a trailing newline is
                // dropped: "a\nb\n" reads back as "a\nb".
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
        } catch (FileNotFoundException e) {
            // a missing file yields empty content
        } catch (IOException e) {
            // On other read errors the lines read so far are still returned.
            logger.printStackTrace(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.printStackTrace(e);
                }
            }
        }

        return stringBuilder.toString();
    }

    public static void writeFile(Context context, String directory, String filename, String content) {
        // The guards of writeToFile apply, and only one directory level under the files directory
        // is created.
        writeToFile(context.getFilesDir() + "/" + directory, filename, content);
    }

    public static void writeBytes(Context context, String directory, String filename, byte[] bytes) {
        try {
            directory = context.getFilesDir() + "/" + directory;

            File dir = new File(directory);

            boolean success = true;
            if (!dir.exists()) {
                // mkdir creates only the last path element, so a nested directory whose parent is
                // absent leaves success false and nothing is written.
                success = dir.mkdir();
            }

            if (success) {
                File imageFile = new File(directory, filename);
                // Any existing file is removed and recreated, so the new bytes fully replace the
                // old content.
                if (imageFile.exists()) {
                    imageFile.delete();
                }

                imageFile.createNewFile();

                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    fos.write(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On any failure the target file is marked for deletion when the VM exits.
            File imageFile = new File(directory, filename);
            imageFile.deleteOnExit();
        }
    }

    /**
     * 存储文本
     */
    public static void writeToFile(String path, String filename, String content) {
        if (!DeviceUtils.isExternalStorageMounted()) {
            return;
        }
        // Only null content is rejected; an empty string still creates the file or truncates it to
        // zero length.
        if (content == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        File dir = new File(path);

        boolean success = false;
        try {
            if (dir.exists() || dir.mkdir()) {
                success = true;
            }
        } catch (Exception e) {
            logger.printStackTrace(e);
        }

        if (!success) {
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(dir, filename);
            logger.infoLog("writeToFile " + file.getAbsolutePath());
            // Passing false opens the file for overwrite, so earlier content is replaced rather
            // than appended to.
            bufferedWriter = new BufferedWriter(new FileWriter(file, false));
            bufferedWriter.write(content);
        } catch (IOException e) {
            logger.printStackTrace(e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    logger.printStackTrace(e);
                }
            }
        }
    }

    public static boolean exists(Context context, String directory, String filename) {
        String file = context.getFilesDir() + "/" + directory + "/" + filename;

        return new File(file).exists();
    }

    public static byte[] readBytes(Context context, String directory, String filename) {
        try {
            String file = context.getFilesDir() + "/" + directory + "/" + filename;

            File imageFile = new File(file);
            if (imageFile.exists()) {
                try (FileInputStream fis = new FileInputStream(imageFile)) {
                    // Reads in 1024-byte chunks until read returns -1. An empty file yields a
                    // zero-length array, while a missing file or any error yields null.
                    byte[] buf = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    byte[] result = baos.toByteArray();
                    baos.close();
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }
}
