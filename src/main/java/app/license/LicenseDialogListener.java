/*
 * Receives results from the license dialog; a result for dialog id 2 restamps
 * LicenseCheck.lastCheckTime, postponing the next check five minutes.
 */
package app.license;

import com.fsecure.ms.ui.AppDialog;

final class LicenseDialogListener implements AppDialog.IDialogListener {

	@Override
	public final void onDialogResult(int argDialogId, String link)
	{
		if (argDialogId == 2)
		{
			LicenseCheck.lastCheckTime = System.currentTimeMillis();
		}
	}
	@Override
	public final void onDialogEvent(int argDialogId, String link)
	{
	}
}
