/*
 * Checks that RootDetector reports root when a root manager or cloaking package from RootLists is
 * installed, or when the build tags are test-keys.
 */
package app.root;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void rootManagerMakesDeviceRooted() {
		// A fresh Robolectric device has none of these signs, so only the install flips the
		// result.
		assertFalse(new RootDetector(app).isRooted());
		install("eu.chainfire.supersu");
		assertTrue(new RootDetector(app).isRooted());
	}

	@Test
	public void cloakingAppMakesDeviceRooted() {
		install("com.devadvance.rootcloak");
		assertTrue(new RootDetector(app).isRooted());
	}

	@Test
	public void testKeysMakeDeviceRooted() {
		// Release keys alone leave the result false, so the tags are what make the later call
		// true.
		ShadowBuild.setTags("release-keys");
		assertFalse(new RootDetector(app).isRooted());
		ShadowBuild.setTags("test-keys");
		assertTrue(new RootDetector(app).isRooted());
	}
}
