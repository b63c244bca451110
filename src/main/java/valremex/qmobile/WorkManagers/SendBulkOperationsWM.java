/*
 * WorkManager worker that calls SendBulkOperationsLF.Init once, with the application context and
 * its own class name as tag. It reports success whenever Init returns, so a finished run is never
 * retried.
 */
package valremex.qmobile.WorkManagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import valremex.qmobile.LoadFunctions.SendBulkOperationsLF;

/**
 * Sends the queued bulk operations in the background (enqueued by FunctionManager.saveBulk
 * through TelephonyUtils.AddWorker).
 */
public class SendBulkOperationsWM extends Worker {

    private static final String TAG = SendBulkOperationsWM.class.getSimpleName();

    public SendBulkOperationsWM(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SendBulkOperationsLF.Init(getApplicationContext(), TAG);
        return Result.success();
    }
}
