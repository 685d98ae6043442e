/*
 * Runs EnvironmentTracker on a Robolectric device and checks the values it writes into the
 * fingerprint and securityProps models. Each test sets up the APK, installed packages, icons,
 * running processes, Build values and settings it needs. Each test builds a new tracker, except
 * one that reruns the second track on the same tracker to show that later runs overwrite earlier
 * results.
 */
package app.envcheck;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.ftgt.model.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.crypto.CryptoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTrackerTest {

    // SHA-1 of "abc" in Base64
    private static final String SHA1_ABC = "qZk+NkcGgWq6PiVxeFDCbJzQ2J0=";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every entry holds "abc", so any entry found hashes to SHA1_ABC. Pointing publicSourceDir
        // at this file makes it the APK the tracker reads.
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"classes.dex", "res/raw/a.txt", "META-INF/a.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("abc".getBytes());
                zip.closeEntry();
            }
        }
        app.getApplicationInfo().publicSourceDir = apk.getPath();
    }

    /**
     * Registers a package and gives it an 8 by 8 icon of a single color. The cheat-tool tests give
     * different packages different colors.
     */
    private void install(String packageName, int iconColor) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(iconColor);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
    }

    /**
     * Replaces the whole list of running processes, so only the names given here count as running.
     */
    private void running(String... processNames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : processNames) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = name;
            processes.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void firstTrackFillsFingerprint() {
        // The signature's hex string is what gets hashed into getAgEtrp, as the first assertion
        // shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102abcd")};
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ShadowBuild.setHardware("ranchu");

        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.runFirstTrack();

        assertEquals(new CryptoHelper().blake2TextHex("0102abcd"), tracker.fingerprint.getAgEtrp());
        assertEquals("", tracker.fingerprint.getXSXrzM());
        // The device string is seven values joined by "|", starting with "35", with the hardware
        // set above in fifth place.
        assertEquals(String.join("|", "35", Build.DEVICE, Build.MODEL, Build.PRODUCT, "ranchu", Build.MANUFACTURER, Build.BRAND), tracker.fingerprint.getzEdmjI());
        assertEquals(1, tracker.fingerprint.getNcl36L());
        assertEquals(0, tracker.fingerprint.getoPgYn2());
        // This is the emulator finding list in its List.toString form, where only the hardware
        // marker matches.
        assertEquals("[hardware:ranchu]", tracker.fingerprint.getP6sPbF());
    }

    @Test
    public void firstTrackOnRootedDeviceWithoutEmulatorSignsOrSignature() {
        install("com.topjohnwu.magisk", Color.BLACK);

        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.runFirstTrack();

        // With no signature set, the signature hash becomes an "exception:" string. The Magisk
        // package sets getoPgYn2 to 1, while getNcl36L stays 0 and getP6sPbF is empty.
        assertTrue(tracker.fingerprint.getAgEtrp().startsWith("exception:"));
        assertEquals(0, tracker.fingerprint.getNcl36L());
        assertEquals(1, tracker.fingerprint.getoPgYn2());
        assertEquals("", tracker.fingerprint.getP6sPbF());
    }

    @Test
    public void secondTrackFindsCheatToolsAndWhetherTheyRun() {
        install("ru.lucky.patcher", Color.BLACK);
        install("com.cheat.guardian", Color.rgb(200, 200, 200));
        running("com.cheat.guardian");

        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.runSecondTrack();

        // Here getVTO0lu is -1, getSR7r27 and getS3zb7N name the two installed tool packages, and
        // getPwvSjT is 1 because the second of them is running.
        assertEquals(-1, tracker.securityProps.getVTO0lu());
        assertEquals("ru.lucky.patcher", tracker.securityProps.getSR7r27());
        assertEquals("com.cheat.guardian", tracker.securityProps.getS3zb7N());
        assertEquals(1, tracker.securityProps.getPwvSjT());
        String gameKiller = tracker.securityProps.getVxeAVo();
        // The test does not fix the package in getVxeAVo, only requires it to be installed.
        // getJxbkNg must be 1 exactly when that package is the running one, and getJ1XdSr must
        // equal getJxbkNg.
        assertTrue(app.getPackageManager().getInstalledApplications(0).stream().anyMatch(a -> a.packageName.equals(gameKiller)));
        assertEquals(gameKiller.equals("com.cheat.guardian") ? 1 : 0, tracker.securityProps.getJxbkNg());
        assertEquals(gameKiller, tracker.securityProps.getAao2bC());
        assertEquals(tracker.securityProps.getJxbkNg(), tracker.securityProps.getJ1XdSr());
    }

    @Test
    public void secondTrackTellsNotFoundFromNotRunning() {
        install("com.plain.app", Color.BLACK);
        running("com.plain.app");
        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.runSecondTrack();
        // With no matching package, both names are empty and getPwvSjT is -1.
        assertEquals("", tracker.securityProps.getSR7r27());
        assertEquals("", tracker.securityProps.getS3zb7N());
        assertEquals(-1, tracker.securityProps.getPwvSjT());

        install("com.cheat.guardian", Color.rgb(200, 200, 200));
        // Once the tool is installed but not running, the rerun reports it with getPwvSjT 0. So -1
        // means not found and 0 means found but not running.
        tracker.runSecondTrack();
        assertEquals("com.cheat.guardian", tracker.securityProps.getS3zb7N());
        assertEquals(0, tracker.securityProps.getPwvSjT());
    }

    @Test
    public void jarEntriesAreHashedOrEmptyWhenNotFound() {
        EnvironmentTracker tracker = new EnvironmentTracker(app);
        // "raw/a.txt" is not the stored path "res/raw/a.txt", so it gets an empty value like the
        // absent "lib/none.so". Results keep the requested order.
        tracker.collectJarEntries(new ArrayList<>(Arrays.asList("classes.dex", "raw/a.txt", "lib/none.so")));
        // reportJarEntries puts the collected list into getNuZbEa.
        tracker.reportJarEntries();

        List<Property> entries = tracker.fingerprint.getNuZbEa();
        assertEquals(3, entries.size());
        assertEquals("classes.dex", entries.get(0).getName());
        assertEquals(SHA1_ABC, entries.get(0).getValue());
        assertEquals("", entries.get(1).getValue());
        assertEquals("lib/none.so", entries.get(2).getName());
        assertEquals("", entries.get(2).getValue());
    }

    @Test
    public void jarEntriesOfMissingApkReportTheError() {
        app.getApplicationInfo().publicSourceDir = "/no/such.apk";
        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.collectJarEntries(new ArrayList<>(Arrays.asList("classes.dex")));
        // An unreadable APK gives one entry with an empty name, and its value is the error
        // message, which names the path.
        assertEquals(1, tracker.jarEntries.size());
        assertEquals("", tracker.jarEntries.get(0).getName());
        assertTrue(tracker.jarEntries.get(0).getValue().contains("such.apk"));
    }

    @Test
    public void trackFilesAreHashedOrEmptyWhenMissing() throws Exception {
        // Tracked paths are resolved under the external storage directory, so "/track/a.txt" reads
        // this file.
        File file = new File(Environment.getExternalStorageDirectory(), "track/a.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "abc".getBytes());

        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.collectTrackFile("/track/a.txt");
        tracker.collectTrackFile("/track/none.txt");
        // Missing files keep their name with an empty value, in the order they were collected.
        tracker.reportTrackFiles();

        List<Property> files = tracker.fingerprint.getzEZqOp();
        assertEquals("/track/a.txt", files.get(0).getName());
        assertEquals(SHA1_ABC, files.get(0).getValue());
        assertEquals("/track/none.txt", files.get(1).getName());
        assertEquals("", files.get(1).getValue());
    }
}
