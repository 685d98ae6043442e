package app.root;

public class RootLists {
	// Apps that grant or manage root
	public static final String[] MANAGEMENT_PACKAGES = {
		"com.noshufou.android.su",
		"com.noshufou.android.su.elite",
		"eu.chainfire.supersu",
		"com.koushikdutta.superuser",
		"com.thirdparty.superuser",
		"com.yellowes.su",
		"com.topjohnwu.magisk",
		"com.kingroot.kinguser",
		"com.kingo.root",
		"com.smedialink.oneclickroot",
		"com.zhiqupk.root.global",
		"com.alephzain.framaroot"
	};

	// Apps that hide root from other apps
	public static final String[] CLOAKING_PACKAGES = {
		"com.devadvance.rootcloak",
		"com.devadvance.rootcloakplus",
		"de.robv.android.xposed.installer",
		"com.saurik.substrate",
		"com.zachspong.temprootremovejb",
		"com.amphoras.hidemyroot",
		"com.amphoras.hidemyrootadfree",
		"com.formyhm.hiderootPremium",
		"com.formyhm.hideroot"
	};

	// Android directories where su or magisk binaries are found on rooted devices
	public static String[] getSystemPaths() {
		return new String[] {
			"/data/local/",
			"/data/local/bin/",
			"/data/local/xbin/",
			"/sbin/",
			"/su/bin/",
			"/system/bin/",
			"/system/bin/.ext/",
			"/system/bin/failsafe/",
			"/system/sd/xbin/",
			"/system/usr/we-need-root/",
			"/system/xbin/",
			"/cache/",
			"/data/",
			"/dev/"
		};
	}
}
