package app.license;

import android.os.IInterface;
import android.os.RemoteException;

/** Hears of scan jobs, possibly from another process (kept in a RemoteCallbackList). */
public interface RemoteScanListener extends IInterface {
    /** event: a ScanReporter.Event ordinal; result: the job's result code so far. */
    void onStatus(int event, long jobId, int result, String file, int value) throws RemoteException;

    /** result: the file's App.ScanResult label. */
    void onResult(long jobId, String file, String result) throws RemoteException;

    void onInfection(long jobId, String file, String type) throws RemoteException;

    /** code: the job's result code (see Job). */
    void onError(long jobId, int code) throws RemoteException;
}
