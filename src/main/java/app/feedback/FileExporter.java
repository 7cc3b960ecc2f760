/*
 * Writes a string to a file in an export folder on external storage, creating the folder if
 * needed, and shows a long toast on failure. Writing first checks that storage is mounted, and
 * sanitizeFileName reduces text to filename-safe characters.
 */
package app.feedback;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

public class FileExporter {

    private static final Pattern allowedPattern = Pattern.compile("[a-zA-Z0-9!_.-]");

    public static File writeFile(Activity a, String fileName, String value) {
        // Returns null without writing; the check has already shown its own toast.
        if (!isExternalStorageReady(a)) {
            return null;
        }
        try {
            // Create and write file.
            File sdFolder = new File(Environment.getExternalStorageDirectory(), a.getString(ResourceIds.export_folder));
            if (!sdFolder.exists()) {
                sdFolder.mkdirs();
            }
            File file = new File(sdFolder, fileName);
            FileWriter writer = new FileWriter(file);
            try {
                writer.append(value);
                writer.flush();
            } finally {
                writer.close();
            }
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            Toasts.showLongToastById(a, ResourceIds.writing_file_failed);
            return null;
        }
    }

    public static boolean isExternalStorageReady(Activity a) {
        // Make sure we can write in external storage.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toasts.showLongToastById(a, ResourceIds.cant_write_to_sd);
            return false;
        }
        return true;
    }

    /**
     * Keeps letters, digits and ! _ . -, turns each space into an underscore and drops everything
     * else, so "my file?.txt" becomes "my_file.txt".
     */
    public static String sanitizeFileName(String str) {
        StringBuilder sanitizedBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (allowedPattern.matcher("" + str.charAt(i)).find()) {
                sanitizedBuilder.append(str.charAt(i));
            } else if (str.charAt(i) == ' ') {
                sanitizedBuilder.append('_');
            }
        }
        return sanitizedBuilder.toString();
    }
}
