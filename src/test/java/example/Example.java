/*
 * Runs the whole library once on a Robolectric device built from a real APK given on the command
 * line, and prints what it finds. It installs the APK's signer as the app's signature, runs both
 * tracks, then collects and reports the chosen entries and files. It prints each model through its
 * getters, then shows root status and the AES, BLAKE2b and SHA-1 results for one text.
 */
package example;

import android.app.Application;
import android.content.pm.Signature;

import com.google.android.ftgt.model.FP;
import com.google.android.ftgt.model.Property;
import com.google.android.ftgt.model.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.crypto.CryptoHelper;
import app.envcheck.EnvironmentTracker;
import app.root.RootDetector;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library as an app would, with Robolectric as the device:
 * mvn -B -q test -Dtest=Example -Dapk=PATH -Dentries=a,b -Dfiles=/x,/y -Dtext=TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The apk property is required; without it the File constructor gets null and throws.
        File apk = new File(System.getProperty("apk"));
        app.getApplicationInfo().publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(signerOf(apk))};

        EnvironmentTracker tracker = new EnvironmentTracker(app);
        tracker.runFirstTrack();
        tracker.runSecondTrack();
        // split can return a fixed-size Arrays.asList view, so the tracker gets a resizable copy.
        tracker.collectJarEntries(new ArrayList<>(split(System.getProperty("entries"))));
        for (String path : split(System.getProperty("files"))) tracker.collectTrackFile(path);
        // Reports come after all collecting, so they include every entry and file gathered above.
        tracker.reportJarEntries();
        tracker.reportTrackFiles();

        print(FP.class, tracker.fingerprint);
        print(SP.class, tracker.securityProps);
        System.out.println("isRooted: " + new RootDetector(app).isRooted());

        CryptoHelper crypto = new CryptoHelper();
        // Falls back to "hello" when no text is given.
        String text = System.getProperty("text", "hello");
        String secret = crypto.aesEncrypt(text);
        System.out.println("aesEncrypt: " + secret);
        System.out.println("aesDecrypt: " + crypto.aesDecrypt(secret));
        System.out.println("blake2TextHex: " + crypto.blake2TextHex(text));
        System.out.println("sha1TextHex: " + crypto.sha1TextHex(text));
    }

    // The APK's signing certificate, as Android hands it to an installed app; the APK's bytes when it is not signed
    private static byte[] signerOf(File apk) throws Exception {
        // Opening with verification on and reading each entry to its end lets getCertificates
        // return the entry's signers; before that read it returns null.
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                Certificate[] certs = entry.getCertificates();
                // The first signed entry decides, and its first certificate is taken.
                if (certs != null) return certs[0].getEncoded();
            }
        }
        return Files.readAllBytes(apk.toPath());
    }

    private static List<String> split(String list) {
        // A null or empty property gives an empty list, and "a,b" gives [a, b].
        return list == null || list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(","));
    }

    private static void print(Class<?> model, Object value) throws Exception {
        for (Method getter : model.getMethods()) {
            // Only getters declared by the model itself are printed, which drops getClass. The
            // order follows getMethods and is not fixed.
            if (!getter.getName().startsWith("get") || getter.getDeclaringClass() != model) continue;
            Object field = getter.invoke(value);
            if (field instanceof List) {
                // Each Property of a list prints on its own line, as in "NuZbEa: name = value".
                for (Object p : (List<?>) field) System.out.println(getter.getName().substring(3) + ": " + ((Property) p).getName() + " = " + ((Property) p).getValue());
            } else {
                System.out.println(getter.getName().substring(3) + ": " + field);
            }
        }
    }
}
