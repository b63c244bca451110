package valremex.qmobile.Factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import valremex.qmobile.R;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.TelephonyUtils;

/**
 * Loads the app's bitmaps: the cached toolbar icon, drawables, and image files decoded at a
 * sampled size.
 */
public class ImageFactory {

    /**
     * Toolbar icon cached by DesingUtils.setToolbar. SynchronizeStructureTask sets it back to null
     * so the next toolbar reads the AppIcon setting again.
     */
    private static Bitmap appIcon;

    public static Bitmap getAppIcon() {
        return appIcon;
    }

    public static void setAppIcon(Bitmap bitmap) {
        appIcon = bitmap;
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Decodes the file at path with the largest power-of-two inSampleSize that keeps the image at
     * least reqWidth x reqHeight. Returns null when the file can't be decoded. The context is only
     * used for logging and may be null.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight, Context context) {
        try {
            // A missing file is answered here: decodeFile already gives null for it on a device,
            // and Robolectric's legacy graphics would return a placeholder bitmap instead.
            if (path == null || !new File(path).isFile()) {
                LogUtils.Log(context, new Exception("No existe la imagen: " + path), "ImageFactory", LogUtils.Level.WARN, true, true);
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                LogUtils.Log(context, new Exception("No se pudo leer la imagen: " + path), "ImageFactory", LogUtils.Level.WARN, true, true);
                return null;
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LogUtils.Log(context, new Exception("Memoria insuficiente para la imagen: " + path), "ImageFactory", LogUtils.Level.ERROR, true, true);
            return null;
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Front image of the login screen: the AppIcon file of the image directory (the setting
     * DesingUtils.setToolbar uses), or R.drawable.qmobile when it is not set or can't be decoded.
     */
    public static Bitmap getAppImage(Context context) {
        Bitmap image = null;
        String appImagePath = TelephonyUtils.getAppConfigValue(context, new DatabaseFactory(context), "AppIcon");

        if (!appImagePath.isEmpty()) {
            int size = (int) (150 * getDensity(context));
            image = decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(context) + appImagePath, size, size, context);
        }

        if (image == null) {
            image = decodeResource(context.getResources(), R.drawable.qmobile);
        }
        return image;
    }
}
