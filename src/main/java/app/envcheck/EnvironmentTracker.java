/*
 * Gathers app and device environment data into the FP and SP objects through probe methods that
 * each call setters on one of them. runFirstTrack covers the app's signature, one APK entry, build
 * properties, the ADB setting, root and emulator results. runSecondTrack scans a key store and the
 * installed packages, then checks whether a matched package has a running process.
 * collectJarEntries and collectTrackFile add hash rows to lists that reportJarEntries and
 * reportTrackFiles hand to the fingerprint, so collection must come before reporting. Most probes
 * record failure as a value (an exception message, -1 or an empty string) instead of throwing.
 */
package app.envcheck;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TimingLogger;

import com.google.android.ftgt.model.FP;
import com.google.android.ftgt.model.Property;
import com.google.android.ftgt.model.SP;

import app.crypto.CryptoHelper;
import app.root.RootDetector;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class EnvironmentTracker {

    /**
     * Log tag shared by the constructor, both run methods and their TimingLogger benchmarks; it is
     * public and not final, so any code can reassign it.
     */
    public static String TAG = "DYNAMICX";

    public FP fingerprint; // fingerprint
    public SP securityProps; // security profile
    public Context context; // context
    /**
     * Supplies isEmulator, detectedCount and detectedNames, read only in runFirstTrack.
     */
    public DetectionResult probe; // detection result
    /**
     * Grows with every collectJarEntries call and nothing here clears it, so repeated calls append
     * further rows.
     */
    public List<Property> jarEntries; // jarEntries
    /**
     * Grows with every collectTrackFile call and nothing here clears it.
     */
    public List<Property> trackFiles; // trackFiles
    /**
     * Provides decoding of the embedded names plus the hashing and hex helpers used across the
     * probes.
     */
    public CryptoHelper encoder; // encode helper

    /**
     * Only creates the FP, SP, helper and detection objects and the empty lists; no probe runs
     * until a run or collect method is called.
     */
    public EnvironmentTracker(Context context) {
        this.context = context;
        this.fingerprint = new FP();
        this.securityProps = new SP();
        this.encoder = new CryptoHelper();
        this.probe = new DetectionResult(context);
        this.jarEntries = new ArrayList<>();
        this.trackFiles = new ArrayList<>();
        Log.d(TAG, "---- Load Track object success");
    }

    /*
     * =================== First Track ===================
     **/
    private void loadSignature(String packageName) {
        // get apkSign
        try {
            // GET_SIGNATURES fills pi.signatures; only the first signer is used, as hex characters
            // from toChars, and an unknown package throws NameNotFoundException into the catch.
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String sig = new String(pi.signatures[0].toChars());

            // Hash signature and set fingerprint
            this.fingerprint.setAgEtrp(this.encoder.blake2TextHex(sig));
        } catch (Exception e) {
            // The failure goes into the same field as text beginning "exception:", so the field
            // holds the reason instead of a hash.
            this.fingerprint.setAgEtrp("exception:"+e.getMessage());
        }
    }

    private void collectApkMeta() {
        // get apkMeta
        String path = this.context.getApplicationInfo().publicSourceDir;
        // Stays empty when readEntryBytes yields null, so the field then holds an empty string
        // rather than an error text.
        String meta = "";
        try {
            JarFile mApkJarFile = new JarFile(path);
            ZipEntry ze = mApkJarFile.getEntry(this.encoder.base64Decode(""));
            byte[] file = this.encoder.readEntryBytes(mApkJarFile, ze);
            mApkJarFile.close();
            if (file != null) {
                // NO_WRAP keeps the whole entry as one line of Base64 text.
                meta = Base64.encodeToString(file, Base64.NO_WRAP);
            }

            // Set fingerprint
            this.fingerprint.setXSXrzM(meta);
        } catch (Exception e) {
            this.fingerprint.setXSXrzM("exception:" + e.getMessage());
        }
    }

    /**
     * Joins seven build properties with '|' in a fixed order, SDK level first; e.g. SDK 34 with
     * device d, model m, product p, hardware h, manufacturer f and brand b yields 34|d|m|p|h|f|b.
     * Locale.US keeps the number in ASCII digits whatever the device locale.
     */
    private void collectDeviceInfo() {
        // Get device info
        int build_version_sdk = Build.VERSION.SDK_INT;
        String build_device = Build.DEVICE;
        String build_model = Build.MODEL;
        String build_product = Build.PRODUCT;
        String build_hardware = Build.HARDWARE;
        String build_manufacturer = Build.MANUFACTURER;
        String build_brand = Build.BRAND;

        // Set fingerprint
        this.fingerprint.setzEdmjI(String.format(Locale.US, "%d|%s|%s|%s|%s|%s|%s", build_version_sdk, build_device, build_model, build_product, build_hardware, build_manufacturer, build_brand));
    }

    /**
     * Stores the ADB_ENABLED value as an int, using 0 when the setting is absent.
     */
    private void checkAdbEnabled() {
        // check adb status
        int adb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            adb = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        } else {
            adb = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        }

        // Set fingerprint
        this.fingerprint.setNcl36L(adb);
    }

    /**
     * Loads a key store whose type name comes from base64Decode; load(null, null) initializes a
     * store that needs no stream or password. VTO0lu becomes 1 at the first certificate whose
     * issuer name contains either decoded substring, 0 when none does, and -1 on any exception,
     * including a certificate that fails the X509 cast.
     */
    private void checkBurpCert() {
        try {
            KeyStore mKeyStore = KeyStore.getInstance(this.encoder.base64Decode(""));
            if (mKeyStore != null) {
                mKeyStore.load(null, null);
                Enumeration<String> aliases = mKeyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) mKeyStore.getCertificate(alias);
                    if (cert.getIssuerDN().getName().contains(this.encoder.base64Decode("")) ||
                            cert.getIssuerDN().getName().contains(this.encoder.base64Decode(""))) {
                        this.securityProps.setVTO0lu(1);
                        return;
                    }
                }
            }
            this.securityProps.setVTO0lu(0);
        } catch (Exception e) {
            this.securityProps.setVTO0lu(-1);
        }
    }

    /**
     * String.matches must match the whole package name, not a part of it; SR7r27 gets the first
     * installed package that matches, or an empty string when none does.
     */
    private void checkLuckyPatcher() {
        PackageManager mPackageManager = this.context.getPackageManager();
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.matches("(ru).([a-zA-Z0-9]+).([a-zA-Z0-9]+)")) {
                this.securityProps.setSR7r27(packageInfo.packageName);
                return;
            }
        }
        this.securityProps.setSR7r27("");
    }

    /**
     * Renders each installed app's icon and stores in S3zb7N the first package whose icon passes
     * matchesIconPattern, or an empty string. A failure for one package, such as an icon with no
     * intrinsic size making createBitmap throw or a pixel read out of bounds, is swallowed and the
     * loop moves on.
     */
    private void checkGameGuardian() {
        PackageManager mPackageManager = this.context.getPackageManager();
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            try {
                // Get Icon Bitmap
                Drawable icon = this.context.getPackageManager().getApplicationIcon(packageInfo.packageName);
                Bitmap bitmap;
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    // adaptive or vector icons: draw them into a bitmap
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    // Bounds must be set before draw; a drawable's default bounds are empty, so it
                    // would paint nothing.
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                }
                if (!this.matchesIconPattern(bitmap)) {
                    continue;
                }
                this.securityProps.setS3zb7N(packageInfo.packageName);
                return;
            } catch (Exception ignored) {

            }
        }
        this.securityProps.setS3zb7N("");
    }

    /**
     * Samples six pixels and returns true only if all four color tests pass. For a 192×192 image:
     * center (96,96), top (96,48), bottom (96,144), bottom left (48,144), top left (48,48), top
     * right (144,48). Math.round over integer division adds no rounding, so odd sizes round down:
     * width 101 gives center_x 50.
     */
    private boolean matchesIconPattern(Bitmap image) {
        // Image properties
        int width = image.getWidth();
        int height = image.getHeight();
        int center_x = Math.round(width/2);
        int center_y = Math.round(height/2);

        // center pixel, top center pixel, bottom center pixel
        int center = image.getPixel(center_x, center_y);
        // A quarter of the height; the bottom sample lands at center_top_y + center_y, three
        // quarters down, so top and bottom are symmetric about the center.
        int center_top_y = Math.round(center_y/2);
        int center_top = image.getPixel(center_x, center_top_y);
        int center_bot_y = center_top_y + center_y;
        int center_bot = image.getPixel(center_x, center_bot_y);

        // checking center pixel rgb as circle center pixel
        if ((Color.red(center_top) != Color.red(center_bot)) ||
                (Color.green(center_top) != Color.green(center_bot)) ||
                (Color.blue(center_top) != Color.blue(center_bot))) {
            // Top and bottom samples must match exactly in red, green and blue; alpha is never
            // compared.
            return false;
        }
        // Each center channel may differ from the top sample by at most 31, e.g. top red 200
        // allows center red 169 to 231.
        if (Math.abs(Color.red(center_top)-Color.red(center)) > 31||
                Math.abs(Color.green(center_top)-Color.green(center)) > 31||
                Math.abs(Color.blue(center_top)-Color.blue(center)) > 31) {
            return false;
        }

        // bottom left pixel, top left pixel
        int bot_left_x = Math.round(center_x/2);
        int bot_left_y = center_top_y + center_y;
        int bot_left = image.getPixel(bot_left_x, bot_left_y);
        // Equals bot_left_x when center_x is even and is one more when it is odd, e.g. width 103
        // gives center_x 51, bot_left_x 25, top_left_x 26.
        int top_left_x = center_x - bot_left_x;
        int top_left = image.getPixel(top_left_x, center_top_y);

        // check top left pixel and bottom left pixel color
        if (Math.abs(Color.red(bot_left)-Color.red(top_left)) > 31||
                Math.abs(Color.green(bot_left)-Color.green(top_left)) > 31||
                Math.abs(Color.blue(bot_left)-Color.blue(top_left)) > 31) {
            // The two left samples must agree within 31 per channel.
            return false;
        }

        // top right pixel
        int top_right_x = center_x+bot_left_x;
        // Right sample at center_x plus a quarter width, on the upper row.
        int top_right = image.getPixel(top_right_x, center_top_y);

        // Get hexcolor
        String top_right_color = this.encoder.rgbToHex(Color.red(top_right), Color.green(top_right), Color.blue(top_right));
        // Passes if rgbToHex gives exactly cccccc, or if every channel lies in 173 to 235
        // inclusive, e.g. (180, 200, 235) passes and (172, 200, 200) fails.
        return top_right_color.equals("cccccc") || (
                        (Color.red(top_right) <= 235 && Color.green(top_right) <= 235 && Color.blue(top_right) <= 235) && // cap top_right <= 235
                                (Color.red(top_right) >= 173 && Color.green(top_right) >= 173 && Color.blue(top_right) >= 173)); // cap top_right >= 173
    }

    /**
     * Stores the first installed package whose name contains the decoded substring, or an empty
     * string; runSecondTrack then checks that package for a running process.
     */
    private void checkGameKiller() {
        PackageManager mPackageManager = this.context.getPackageManager();
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.contains(this.encoder.base64Decode(""))) {
                this.securityProps.setVxeAVo(packageInfo.packageName);
                return;
            }
        }
        this.securityProps.setVxeAVo("");
    }

    /**
     * Same scheme as checkGameKiller with a different decoded substring, storing into Aao2bC.
     */
    private void checkCheatEngine() {
        PackageManager mPackageManager = this.context.getPackageManager();
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.contains(this.encoder.base64Decode(""))) {
                this.securityProps.setAao2bC(packageInfo.packageName);
                return;
            }
        }
        this.securityProps.setAao2bC("");
    }

    /**
     * Substring test on each running process name, so a name like pkg:service also counts; false
     * when no process name contains pkg.
     */
    private boolean isProcessRunning(String pkg) {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (int i=0; i<processes.size(); i++)
            if (processes.get(i).processName.contains(pkg)) return true;
        return false;
    }

    /*
     * =================== Run Track ===================
     **/
    public void runFirstTrack() {
        try {
            // Each addSplit records the time since the previous split and dumpToLog prints them
            // together; TimingLogger prints only when verbose logging is enabled for TAG.
            TimingLogger timings = new TimingLogger(TAG, "FirstTrack Bench");

            // -- get sign, meta, device info
            this.loadSignature(this.context.getPackageName());
            timings.addSplit("getSign");
            this.collectApkMeta();
            timings.addSplit("getMeta");
            this.collectDeviceInfo();
            timings.addSplit("getDevice");

            // -- check adb
            this.checkAdbEnabled();
            timings.addSplit("checkADB");

            // -- check rooted
            RootDetector mRootDetector = new RootDetector(this.context);
            // Stored as 1 when rooted, 0 otherwise.
            this.fingerprint.setoPgYn2(mRootDetector.isRooted() ? 1 : 0);
            timings.addSplit("checkRoot");

            // -- check emulator
            if (this.probe.isEmulator()) {
                // With a positive count the count is appended, e.g. names printing as [a] with
                // count 1 give [a]-(1); otherwise only the names' string form is stored, and a
                // device not flagged gets an empty string.
                if (this.probe.detectedCount > 0) {
                    this.fingerprint.setP6sPbF(String.format(Locale.US, "%s-(%d)", this.probe.detectedNames.toString(), this.probe.detectedCount));
                } else {
                    this.fingerprint.setP6sPbF(this.probe.detectedNames.toString());
                }
            } else {
                this.fingerprint.setP6sPbF("");
            }
            timings.addSplit("checkEmulator");

            timings.dumpToLog();
        } catch (Exception e) {
            Log.d(TAG, "firstTrack | " + e.getMessage());
        }
    }

    public void runSecondTrack() {
        try {
            // Each package probe is followed by a process check that reads the value the probe
            // just stored, so every probe must run before its read.
            TimingLogger timings = new TimingLogger(TAG, "SecondTrack Bench");

            // -- check burp cert
            this.checkBurpCert();
            timings.addSplit("checkBurpCert");

            // -- check lucky patcher
            this.checkLuckyPatcher();
            timings.addSplit("checkLP");

            // -- check game guardian
            this.checkGameGuardian();
            timings.addSplit("checkGG");
            String gg_package = this.securityProps.getS3zb7N();
            // Three states: 1 when a process name contains the stored package, 0 when none does,
            // -1 when no package was found; JxbkNg and J1XdSr follow the same scheme below.
            if (!gg_package.isEmpty()) {
                if (this.isProcessRunning(gg_package)) {
                    this.securityProps.setPwvSjT(1);
                } else {
                    this.securityProps.setPwvSjT(0);
                }
            } else {
                this.securityProps.setPwvSjT(-1);
            }
            timings.addSplit("checkRunGG");

            // -- check game killer
            this.checkGameKiller();
            timings.addSplit("checkGameKiller");
            String gk_package = this.securityProps.getVxeAVo();
            if (!gk_package.isEmpty()) {
                if (this.isProcessRunning(gk_package)) {
                    this.securityProps.setJxbkNg(1);
                } else {
                    this.securityProps.setJxbkNg(0);
                }
            } else {
                this.securityProps.setJxbkNg(-1);
            }
            timings.addSplit("checkRunGameKiller");

            // -- check cheat engine
            this.checkCheatEngine();
            timings.addSplit("checkCheatEngine");
            String ce_package = this.securityProps.getAao2bC();
            if (!ce_package.isEmpty()) {
                if (this.isProcessRunning(ce_package)) {
                    this.securityProps.setJ1XdSr(1);
                } else {
                    this.securityProps.setJ1XdSr(0);
                }
            } else {
                this.securityProps.setJ1XdSr(-1);
            }
            timings.addSplit("checkRunCheatEngine");

            timings.dumpToLog();
        } catch (Exception e) {
            Log.d(TAG, "secondTrack | " + e.getMessage());
        }
    }

    /*
     * =================== JarEntry Tracker ===================
     **/
    public void collectJarEntries(List<String> files) {
        // get JarFile
        String path = this.context.getApplicationInfo().publicSourceDir;
        // Scans the installed APK, skipping META-INF/ and res/ entries; for each entry it adds a
        // row of full entry name and SHA-1 Base64 for every requested name that is a suffix of it,
        // so classes.dex also satisfies a request for es.dex and one entry can add several rows.
        try {
            JarFile jarFile = new JarFile(path);
            Enumeration<JarEntry> e = jarFile.entries();
            List<String> toRemove = new ArrayList<>();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.getName().startsWith("META-INF/")) continue;
                if (je.getName().startsWith("res/")) continue;
                for (String fileName : files) {
                    if (je.getName().endsWith(fileName)) {
                        toRemove.add(fileName);
                        this.jarEntries.add(new Property(je.getName(), this.encoder.sha1EntryBase64(jarFile, je)));
                    }
                }
            }

            // remove meet find files
            jarFile.close();
            // Removes every occurrence of each matched name from the caller's list, leaving only
            // unmatched names; e.g. requests [a.dex, b.so] with only a.dex present leave [b.so]. A
            // list that cannot be modified throws here into the catch.
            files.removeAll(toRemove);

            // files still in the list were not found
            if (!files.isEmpty()) {
                for (String fileName : files) {
                    // Unmatched names get a row with an empty hash, so each requested name appears
                    // in the result.
                    this.jarEntries.add(new Property(fileName, ""));
                }
            }
        } catch (Exception e) {
            // On failure a row with an empty name holds the exception text and message; rows added
            // before the failure stay in the list.
            this.jarEntries.add(new Property("", e.toString() +"|"+e.getMessage()));
        }
    }

    public void reportJarEntries() {
        // Call after collectJarEntries; hands the accumulated list to the fingerprint.
        this.fingerprint.setNuZbEa(this.jarEntries);
    }

    /*
     * =================== TrackFile Tracker ===================
     **/
    public void collectTrackFile(String filePath) {
        // Check
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
        // filePath is appended to the external storage root with no separator added, so it must
        // start with one, e.g. /dir/f.txt.
        File trackFile = new File(absolutePath);
        // A missing file still adds a row, with an empty hash, so each call adds exactly one row.
        if (trackFile.exists()) {
            // Set fingerprint
            this.trackFiles.add(new Property(filePath, this.encoder.sha1FileBase64(trackFile)));
        } else {
            // Set fingerprint
            this.trackFiles.add(new Property(filePath, ""));
        }
    }

    public void reportTrackFiles() {
        // Call after the collectTrackFile calls; hands the accumulated list to the fingerprint.
        this.fingerprint.setzEZqOp(this.trackFiles);
    }
}
