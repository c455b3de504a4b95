/*
 * Runs a throttled license and integrity check: at most once per five minutes it compares results
 * from PackageVerifier against a fixed code and shows a dialog through AppDialog when they fail.
 * It then ends the process after a delay when the running package name differs from an expected
 * value. Every literal it compares against comes from decodeString, which reads from a char table
 * filled by the static initializer, so initDecodeTables must run before any check.
 */
package app.license;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.AppDialog;

public final class LicenseCheck {
	/**
	 * Millisecond timestamp of the last run; zero makes the next call run. It is package-private
	 * so LicenseDialogListener can restamp it.
	 */
	static long lastCheckTime;

	static {
		// Fills the key and table before any static method can call decodeString.
		initDecodeTables();
	}

	public static void checkLicense(Context context, FragmentActivity activity)
	{
		// Skips when the last run was 300000 ms or less ago, e.g. a call 299 seconds after the
		// previous one returns at once.
		boolean skip = System.currentTimeMillis() - lastCheckTime <= 5 * 60 * 1000;
		if (skip) {
			return;
		}

		lastCheckTime = System.currentTimeMillis();

		// Passes when isTrustedEnvironment is false or when either verifier call returns the fixed
		// code; the calls short-circuit, so the second runs only if the first fails.
		boolean verifiedOK = !isTrustedEnvironment()
				             || 5873456 == PackageVerifier.verify(context, decodeString('\u597f', 95, 34).intern())
				             || 5873456 == PackageVerifier.verify(context, decodeString('\u23fb', 95, 342).intern());
		if (!verifiedOK)
		{
			TrackingHelper.getInstance().trackEvent(62, decodeString('\u687b', 25, 215).intern());
			// Clearing the timestamp lets the next call repeat the check unless the dialog
			// listener restamps it first.
			lastCheckTime = 0L;
			AppDialog.show(114, null, null, activity, new LicenseDialogListener());
		}

		String packageName = context.getPackageName();
		if (!packageName.equals(decodeString('\u687b', 25, 215).intern()))
		{
			TrackingHelper.getInstance().trackEvent(63, decodeString('\u687b', 25, 215).intern(), packageName);
			try {
				// Blocks the calling thread for 20 seconds before the process is killed.
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		PackageManager packMan = context.getPackageManager();
		packMan.getInstallerPackageName(decodeString('\u687b', 25, 215).intern());
		isTrustedEnvironment();
	}

	private static boolean isTrustedEnvironment() {
    return ! decodeString('\ua508', 36, 306).intern().equals(decodeString('\u597f', 95, 34).intern());
  }

	// key and table for decoding obfuscated strings
	static void initDecodeTables() {
		decodeKey = -7325698064424064086L;
		encodedTable = new char[] {};
	}

	private static long decodeKey;
	private static char[] encodedTable;

	// decodes an obfuscated string from the table
	private static String decodeString(char mask, int length, int offset) {
		char[] result = new char[length];
		for (int ii = 0; ii < length; ++ii) {
			// Each char is XORed with the mask and with the key multiplied by its index, so the
			// same table slice yields different text for a different mask.
			result[ii] = (char)(encodedTable[offset + ii] ^ (decodeKey * ii) ^ mask);
		}
		return new String(result);
	}
}
