/*
 * WorkManager worker that calls UploadFileOperationsLF.Init once, with the application context and
 * its own class name as tag. It reports success whenever Init returns, so WorkManager never
 * retries a finished run.
 */
package valremex.qmobile.WorkManagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import valremex.qmobile.LoadFunctions.UploadFileOperationsLF;

/**
 * Uploads the pending evidence files in the background (enqueued by
 * FunctionManager.saveUploadFileAction through TelephonyUtils.AddWorker).
 */
public class UploadFileOperationsWM extends Worker {

    private static final String TAG = UploadFileOperationsWM.class.getSimpleName();

    public UploadFileOperationsWM(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        UploadFileOperationsLF.Init(getApplicationContext(), TAG);
        return Result.success();
    }
}
