/*
 * Handles an uncaught exception by combining its stack trace and the device's build details into
 * one text report, passing that report to ErrorActivity, and then ending the process.
 * uncaughtException runs only once an instance has been installed as a thread's uncaught-exception
 * handler.
 */
package valremex.qmobile.Manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import valremex.qmobile.ErrorActivity;

public class UncaughtExceptionManager implements java.lang.Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public UncaughtExceptionManager(Context context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Printing the trace into a StringWriter turns the full stack, including any causes, into
        // a single string.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();

        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;

        int sdkVersion = Build.VERSION.SDK_INT;
        String Release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;
        Intent intent = new Intent(myContext, ErrorActivity.class);

        Bundle bundle = new Bundle();
        // The report is stored under the key "error" in the intent's extras, and the activity is
        // started before the process is killed.
        bundle.putString("error", "************ CAUSE OF ERROR ************" +"\n\n" +
                stacktrace +
                "\n************ DEVICE INFORMATION ***********\nBrand: " +
                brand +
                "\nDevice: " +
                device +
                "\nModel: " +
                model +
                "\nId: " +
                id +
                "\nProduct: " +
                product +
                "\n\n************ FIRMWARE ************" +
                "\nSDK: " +
                sdkVersion +
                "\nRelease: " +
                Release +
                "\nIncremental: " +
                incremental +
                "\n");
        intent.putExtras(bundle);
        myContext.startActivity(intent);
        // Killing the process and then exiting with status 10 ends the crashed app instead of
        // returning control to the failed thread.
        Process.killProcess(Process.myPid());
        System.exit(10);

    }


}
