/*
 * Decides whether the device looks rooted by combining several independent probes: an su lookup
 * through a child process, installed package names from RootLists, files named su or magisk under
 * RootLists' system paths, and the test-keys build tag. The Context passed in supplies the
 * PackageManager used by the package probes, and isRooted reports true as soon as any probe does.
 */
package app.root;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RootDetector {
	public Context context;
	
	public RootDetector(Context mContext) { context = mContext; }

	private boolean hasTestKeys() {
		String buildTags = Build.TAGS;
		return (buildTags != null && buildTags.contains("test-keys"));
	}

	private boolean checkRootManagement() {
		return checkRootManagementPackages(null);
	}

	private boolean checkRootManagementPackages(String[] additionalRootManagementApps) {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
		// would throw; a null or empty extra array leaves only the base list.
		ArrayList<String> rootApps = new ArrayList<String>(Arrays.asList(RootLists.MANAGEMENT_PACKAGES));
		if (null != additionalRootManagementApps && 0 < additionalRootManagementApps.length) {
			rootApps.addAll(Arrays.asList(additionalRootManagementApps));
		}
		return hasInstalledPackage(rootApps);
	}

	private boolean checkRootCloaking() {
		return checkRootCloakingPackages(null);
	}

	private boolean checkRootCloakingPackages(final String[] additionalRootCloakingPackages) {
		ArrayList<String> rootCloakingApps = new ArrayList<>(Arrays.asList(RootLists.CLOAKING_PACKAGES));
		if (null != additionalRootCloakingPackages && 0 < additionalRootCloakingPackages.length) {
			rootCloakingApps.addAll(Arrays.asList(additionalRootCloakingPackages));
		}
		return hasInstalledPackage(rootCloakingApps);
	}

	private boolean hasMagiskFile() {
		return hasFileInSystemPaths("magisk");
	}
	
	/**
	 * True if fileName exists under any of the paths; every path is checked, with no early exit.
	 */
	private boolean hasFileInSystemPaths(String fileName) {
		boolean found = false;
		String[] systemPaths = RootLists.getSystemPaths();
		for(String systemPath : systemPaths) {
			File filePath = new File(systemPath, fileName);
			if(filePath.exists()) found = true;
		}
		return found;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a name that is not installed, so any name
	 * that returns normally counts as found.
	 */
	private boolean hasInstalledPackage(List<String> list) {
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		for(String str : list) {
			try {
				pm.getPackageInfo(str, 0);
				found = true;
			} catch(PackageManager.NameNotFoundException ignored) { }
		}
		return found;
	}
	
	// Runs "which su"; any output means an su binary is on the PATH
	private boolean hasSuBinary() {
		// A failure to start the process is swallowed and reports false, and the process is
		// destroyed in every case.
		boolean maybeSuBinary = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{"which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if(in.readLine() != null) maybeSuBinary = true;
		} catch(Throwable e) { } finally { if(process != null) process.destroy(); }
		return maybeSuBinary;
	}
	
	public boolean isRooted() {
		// The || operator short-circuits left to right, so later probes run only while earlier
		// ones return false, and the process-spawning su check always runs first.
		return hasSuBinary() || checkRootManagement() || hasFileInSystemPaths("su") || hasTestKeys() || hasMagiskFile() || checkRootCloaking();
	}
}
