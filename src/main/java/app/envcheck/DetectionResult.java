/*
 * Decides whether the app runs on an emulator by matching Build values against known emulator
 * markers and probing for emulator-only files. Both findings stay in public fields after each
 * check.
 */
package app.envcheck;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetectionResult {

    // Files that only emulators (QEMU, Genymotion, Nox, BlueStacks) have
    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/system/bin/nox-prop",
            "/system/bin/bstfolder"
    };

    public Context context; // context
    public List<String> detectedNames = new ArrayList<>(); // emulator signs found in Build values
    public int detectedCount; // emulator files found on the device

    public DetectionResult(Context context) {
        this.context = context;
    }

    /**
     * Clears both findings first, so a repeated call on the same object reports only the current
     * check. Returns true when any Build marker matched or any listed file exists. For example,
     * with hardware "ranchu" and no files, detectedNames becomes ["hardware:ranchu"],
     * detectedCount stays 0 and the result is true.
     */
    public boolean isEmulator() {
        this.detectedNames.clear();
        this.detectedCount = 0;

        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) this.detectedNames.add("fingerprint:" + Build.FINGERPRINT);
        if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("vbox86")) this.detectedNames.add("hardware:" + Build.HARDWARE);
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")) this.detectedNames.add("model:" + Build.MODEL);
        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("vbox86p")) this.detectedNames.add("product:" + Build.PRODUCT);
        if (Build.MANUFACTURER.contains("Genymotion")) this.detectedNames.add("manufacturer:" + Build.MANUFACTURER);
        // Brand and device must both start with "generic", though only the brand is recorded.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) this.detectedNames.add("brand:" + Build.BRAND);

        // Only the number of existing paths is kept, not which ones exist.
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) this.detectedCount++;
        }
        return !this.detectedNames.isEmpty() || this.detectedCount > 0;
    }
}
