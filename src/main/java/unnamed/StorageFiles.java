/*
 * Small device and storage lookups: a path among the external app files, the processor count, and
 * the total memory parsed from the kernel's meminfo.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class StorageFiles {
    /** A file in the app's external files folder, or null when there is no external storage. */
    public static String getFilePath(Context ctx, String fileName) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        // Only the path is built; the file itself is not created.
        return new File(dir, fileName).getAbsolutePath();
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Total RAM in MB, from /proc/meminfo; 0 if it cannot be read. */
    public static int getTotalMemory() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // All non-digits are stripped and the kB value is divided, so 3842048 kB gives
                    // 3752 MB.
                    return (int) (Long.parseLong(line.replaceAll("\\D+", "")) / 1024);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
