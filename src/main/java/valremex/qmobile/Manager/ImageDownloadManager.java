package valremex.qmobile.Manager;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.StringUtils;
import valremex.qmobile.Util.TelephonyUtils;

/**
 * Downloads into the image directory every image file that the synchronizer lists for the
 * project (menu images, image buttons, icons and the app icon).
 */
public class ImageDownloadManager {

    private final WeakReference<Context> contextWeakReference;

    public ImageDownloadManager(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    public boolean downloadImages() {
        HttpConnectionManager httpConnectionManager = new HttpConnectionManager(contextWeakReference.get());
        String reply = httpConnectionManager.getExecQueryHttpResult("execQuery", "Imei", "System.String",
                TelephonyUtils.getIDDevice(contextWeakReference.get()), "QMobile_S3Qry_Get_Images", "StoreProcedure");
        if (reply.isEmpty() || reply.contains("Error"))
            return false;
        File directory = new File(TelephonyUtils.getImageDirectory(contextWeakReference.get()));
        directory.mkdirs();
        String[] rows = StringUtils.getRows(reply);
        for (int i = 2; i < rows.length; i++) {
            String fileName = StringUtils.getValues(rows[i]).get(0);
            if (!httpConnectionManager.downloadImageFile("image", fileName, new File(directory, fileName))) {
                LogUtils.Log(contextWeakReference.get(), new Exception("No se pudo descargar " + fileName), "ImageDownload", LogUtils.Level.ERROR, true, true);
                return false;
            }
        }
        return true;
    }
}
