/*
 * Prepares image files for upload and loads files into memory. compressFile reads SizeImage,
 * CompressionRate and FileUploadBuilder from the app configuration. It then either rescales the
 * image and writes it as a JPEG beside the original, or packs the file into a single-entry zip
 * beside it. Each step is logged under the EnvioEvidencia tag, and any failure yields null.
 * getArrayBytesFromFile refuses files over MAX_FILE_SIZE and otherwise returns the whole file as
 * one byte array.
 */
package valremex.qmobile.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.HttpConnectionManager;

/**
 * Provides utility methods to compress and convert images into byte arrays
 */

public class ImageUtils {

    /**
     * Compared with File.length() in bytes, so the limit is 30,000,000 bytes.
     */
    private static final long MAX_FILE_SIZE = 30*1000*1000;  //30 MB
    /**
     * Chunk size for reading the source file while it is zipped.
     */
    private static final int BUFFER = 2048;

    public static File compressFile(File inputFile, Context context, DatabaseFactory databaseFactory) {
        try {
            if (inputFile != null && inputFile.exists()) {
                File outputFile;
                Bitmap bMap;
                String sizeImageConfig = TelephonyUtils.getAppConfigValue(context, databaseFactory, "SizeImage");
                // LogUtils takes an Exception as the message carrier, so these debug lines are
                // built as Exception objects without being thrown.
                LogUtils.Log(context, new Exception("Size Image: " + inputFile.length()), "EnvioEvidencia",
                        LogUtils.Level.DEBUG, true, true);
                String compressionRate = TelephonyUtils.getAppConfigValue(context, databaseFactory, "CompressionRate");
                LogUtils.Log(context, new Exception("Compression Rate: " + compressionRate), "EnvioEvidencia",
                        LogUtils.Level.DEBUG, true, true);
                String operacion = null;
                String fileUploadBuilder = TelephonyUtils.getAppConfigValue(context, databaseFactory, "FileUploadBuilder");
                // A FileUploadBuilder value containing UPLOAD_EVIDENCE selects the zip branch, and
                // any other non-empty value selects the image branch. When the value is empty,
                // operacion stays null and the switch on it throws NullPointerException. The outer
                // catch logs that before null is returned.
                if (fileUploadBuilder != null && !fileUploadBuilder.isEmpty()) {
                    operacion = fileUploadBuilder.contains("UPLOAD_EVIDENCE")
                            ? "SubirEvidencia" : "SubirImagen";
                }
                LogUtils.Log(context, new Exception("Operacion: " + operacion), "EnvioEvidencia",
                        LogUtils.Level.DEBUG, true, true);
                switch (operacion) {
                    case "SubirImagen":
                        if (sizeImageConfig != null && !sizeImageConfig.isEmpty()) {
                            LogUtils.Log(context, new Exception("Size Image config: " + sizeImageConfig), "EnvioEvidencia",
                                    LogUtils.Level.DEBUG, true, true);
                            // SizeImage holds "width|height", for example "800|600" gives 800 by
                            // 600. The bitmap is scaled to exactly that size, so the aspect ratio
                            // is not kept. A value without the pipe throws, and the outer catch
                            // handles it.
                            String[] dimensions = sizeImageConfig.split("\\|");
                            int width = Integer.valueOf(dimensions[0]);
                            int height = Integer.valueOf(dimensions[1]);
                            bMap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
                            bMap = Bitmap.createScaledBitmap(bMap, width, height, true);
                            LogUtils.Log(context, new Exception("bMap: " + ((bMap != null) ? "Bitmap escalado" : "no existe bitmap")), "EnvioEvidencia",
                                    LogUtils.Level.DEBUG, true, true);
                        } else {
                            bMap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
                            LogUtils.Log(context, new Exception("bMap: " + ((bMap != null) ? "Bitmap decodificado" : "no existe bitmap")), "EnvioEvidencia",
                                    LogUtils.Level.DEBUG, true, true);
                        }
                        // The output sits next to the input with ".jpg" appended, for example
                        // photo.png becomes photo.png.jpg. The input file is left in place.
                        outputFile = new File(inputFile.getAbsolutePath() + ".jpg");
                        LogUtils.Log(context, new Exception("OutputFile: "+outputFile), "EnvioEvidencia",
                                LogUtils.Level.DEBUG, true, true);
                        FileOutputStream fOut = new FileOutputStream(outputFile);
                        if (outputFile.getName().endsWith(".jpg")||outputFile.getName().endsWith(".jpeg")||
                                outputFile.getName().endsWith(".JPG")||outputFile.getName().endsWith(".JPEG")) {
                            // CompressionRate is passed as the JPEG quality from 0 to 100, so "80"
                            // keeps more detail than "30". A non-integer value throws
                            // NumberFormatException, which the outer catch logs.
                            bMap.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(compressionRate), fOut);
                            LogUtils.Log(context, new Exception("bMap: " + ((bMap != null) ? "Bitmap comprimido jpeg" : "no existe bitmap")), "EnvioEvidencia",
                                    LogUtils.Level.DEBUG, true, true);
                        } else {
                            bMap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
                            LogUtils.Log(context, new Exception("bMap: " + ((bMap != null) ? "Bitmap comprimido png" : "no existe bitmap")), "EnvioEvidencia",
                                    LogUtils.Level.DEBUG, true, true);
                        }
                        fOut.flush();
                        fOut.close();
                        LogUtils.Log(context, new Exception("Regresando: " + outputFile.getAbsolutePath() + " outputfileSize: " + (outputFile.exists() ? outputFile.length() : "0")), "EnvioEvidencia",
                                LogUtils.Level.INFO, true, true);
                        return outputFile;
                    case "SubirEvidencia":
                        // The archive is the input path plus ".zip" and holds one entry named
                        // after the text following the last "/". For example, /x/evid.jpg becomes
                        // entry evid.jpg inside /x/evid.jpg.zip.
                        outputFile = new File(inputFile.getPath() + ".zip");
                        LogUtils.Log(context, new Exception("CompressedFile: " + outputFile.getAbsolutePath()), "EnvioEvidencia",
                                LogUtils.Level.DEBUG, true, true);
                        BufferedInputStream origin;
                        FileOutputStream dest = new FileOutputStream(outputFile);
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                                dest));
                        // DEFLATED with BEST_COMPRESSION trades speed for the smallest archive.
                        out.setMethod(ZipOutputStream.DEFLATED);
                        out.setLevel(Deflater.BEST_COMPRESSION);
                        byte data[] = new byte[BUFFER];
                        FileInputStream fi = new FileInputStream(inputFile.getPath());
                        origin = new BufferedInputStream(fi, BUFFER);

                        ZipEntry entry = new ZipEntry(inputFile.getPath().substring(
                                inputFile.getPath().lastIndexOf("/") + 1));
                        out.putNextEntry(entry);
                        int count;

                        // Copies in BUFFER-sized chunks until read returns -1, so the source
                        // streams through without being held whole in memory.
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }

                        origin.close();

                        // Closing the zip stream finishes the entry, writes the archive's central
                        // directory and closes the underlying file stream.
                        out.close();
                        LogUtils.Log(context, new Exception("Regresando: " + outputFile.getAbsolutePath() + " outputfileSize: " + (outputFile.exists() ? outputFile.length() : "0")), "EnvioEvidencia",
                                LogUtils.Level.INFO, true, true);

                        return outputFile;
                    default:
                        LogUtils.Log(context, new Exception("operacion default"), "EnvioEvidencia",
                                LogUtils.Level.DEBUG, true, true);
                        return null;
                }
            }
        } catch (Exception e) {
            LogUtils.Log(context, e, "EnvioEvidencia", LogUtils.Level.ERROR, true, true);
        }
        LogUtils.Log(context,new Exception("Regresando archivo comprimido nulo"), "EnvioEvidencia",
                LogUtils.Level.DEBUG, true, true);

        return null;
    }

    /**
     * Reads an image and returns its byte array. If the image is larger than the MAX_FILE_SIZE, a FileTooBigException is
     * thrown and the image is not read.
     */
    public static byte[] getArrayBytesFromFile(File file) throws IOException, HttpConnectionManager.FileTooBigException {
        // When converting a File to a byte array, check if the file size is larger than the Maximum File Size Allowed.
        if (file.length() > MAX_FILE_SIZE) {
            // The size check comes before allocation, which also keeps the later cast of the
            // length to int within range.
            throw new HttpConnectionManager.FileTooBigException("File provided" + file.getAbsolutePath()+" is too big to send, Maximum File Size Allowed: "+MAX_FILE_SIZE+".");
        }

        byte[] bytes = new byte[(int) file.length()];
        InputStream is = null;

        try {
            is = new FileInputStream(file);
            // Read byte array in one shot. Not very memory efficient.
            int bytesRead = is.read(bytes);
            // A zero-length file yields an empty array, since reading into an empty buffer returns
            // 0 rather than -1.
            if (bytesRead == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            // Close the input stream and return bytes
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
