/*
 * Deletes old images from a ".temp" folder under the app's external pictures directory, one
 * bounded batch per call. Init takes the process-wide EJECUTANDO flag. It lists files whose names
 * start with the object type id looked up for "S3TblObj_OrdenCompra" plus an underscore. It then
 * compares each file's last-modified time with a cutoff twelve hours back. An old file is deleted
 * only when esArchivoPendientePorSubir reports that it is no longer waiting for upload. Every step
 * is logged through LogUtils, and every exit path clears the flag.
 */
package valremex.qmobile.LoadFunctions;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Manager.ColumnManager;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.LogUtils;
import valremex.qmobile.Util.QueryUtils;

/**
 * Libera espacio en la carpeta de las imágenes de las evidencias que ya se
 * subieron exitosamente al servidor.
 */
public class DepuracionEvidenciasLF {

    private static final String TAG = DepuracionEvidenciasLF.class.getSimpleName();

    /**
     * pGUID only tags log lines. BORRAR_UNICAS caps how many old files are evaluated, not how many
     * are deleted: an old file kept because it is still pending also counts. With 15 old files of
     * which 3 are pending among the first 10, the run evaluates 10, deletes 7 and leaves the other
     * 5 for a later call.
     */
    public static void Init(final Context context, final String pGUID) {
        final int BORRAR_UNICAS = 10;
        int borrados = 0;
        int evaluados = 0;

        try {
            LogUtils.Log(context, new Exception("Inicio"), TAG + " " + pGUID, LogUtils.Level.INFO, true, true);

            // A call made while another run has the flag set returns here. Each return below and
            // the outer catch clear the flag, because a flag left set would make every later call
            // stop at this point.
            if (EJECUTANDO) {
                LogUtils.Log(context, new Exception("Fin"), TAG + " " + pGUID + " MUTEX", LogUtils.Level.INFO, true, true);
                return;
            } else {
                EJECUTANDO = true;
            }

            // If getExternalFilesDir returns null because external storage is unavailable, the
            // resulting exception reaches the outer catch, which logs it and clears the flag.
            String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/.temp/";
            File _fileImageFolder = new File(path);

            // listFiles returns null when the path is missing or is not a directory. Both that
            // case and an empty folder end the run early, and the log message tells the two apart.
            if (_fileImageFolder.listFiles() == null || _fileImageFolder.listFiles().length == 0) {
                LogUtils.Log(context, new Exception("Fin " + _fileImageFolder.getAbsolutePath() + " " + ((_fileImageFolder.listFiles() == null) ? " no existe la ruta" : "no tiene archivos")), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
                EJECUTANDO = false;

                return;
            }

            LogUtils.Log(context, new Exception("Ruta de imágenes: " + _fileImageFolder.getAbsolutePath() + " Total de archivos: " + ((_fileImageFolder.listFiles() == null) ? "0" : _fileImageFolder.listFiles().length)), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);

            // The id read from the database becomes the filename prefix that selects which files
            // may be removed.
            final String objectTypeIdOrdenCompra = ColumnManager.getObjectTypeId(new DatabaseFactory(context), "S3TblObj_OrdenCompra");

            //Se limpia el listado dejando únicamente las fotos de OC
            File[] archivos = _fileImageFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The underscore keeps prefixes exact: with id "12", "12_a.jpg" is kept but
                    // "123_a.jpg" is not.
                    return name.startsWith(objectTypeIdOrdenCompra+"_");
                }
            });

            LogUtils.Log(context, new Exception("Núm. posibles archivos a depurar: " + ((archivos != null) ? archivos.length : "0")), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            // Calendar.add with HOUR shifts by twelve hours across day boundaries, so at 03:00 the
            // cutoff is 15:00 of the previous day.
            cal.add(Calendar.HOUR, -12); //Se toma el tiempo actual y se le resta, esta es la cota máxima a la que pueden ocurrir los archivos

            // Formatting and parsing again drops the milliseconds. A cutoff of 08:00:00.750
            // becomes 08:00:00.
            Date fechaCota = sdf.parse(sdf.format(cal.getTime()));

            // The filtered listing can still be null if the folder disappears after the earlier
            // check.
            if(archivos == null) { //No hay archivos en el folder
                LogUtils.Log(context, new Exception("Fin No hay archivos por borrar"), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
                EJECUTANDO = false;

                return;
            }

            for (File file : archivos) {

                // The cap is checked before each file, so the loop stops as soon as ten files have
                // been evaluated.
                if(evaluados >= BORRAR_UNICAS) break;

                try {
                    long fecha = file.lastModified();
                    Date fechaHora = new Date(fecha);
                    LogUtils.Log(context, new Exception(evaluados + " de " + BORRAR_UNICAS + " Archivo por depurar: " + file.getName() + " fechaHora archivo: " + fechaHora.toString()), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);

                    // Only files modified strictly before the cutoff count toward the cap. Newer
                    // files are logged and skipped without using up a slot.
                    if(fechaHora.before(fechaCota)) {
                        // The pending check runs after the counter is incremented, so a kept file
                        // still uses one of the ten slots.
                        evaluados++;

                        //Antes de borrar se valida que el archivo no esté pendiente por subir
                        if(esArchivoPendientePorSubir(context, pGUID, file.getAbsolutePath())) {
                            LogUtils.Log(context, new Exception("El archivo aún no se sube al server, por lo que no se depurará: " + file.getName()), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
                            continue;
                        }

                        // borrados counts each delete call made here; the boolean that delete
                        // returns is not read.
                        file.delete();

                        borrados++;

                        LogUtils.Log(context, new Exception("Imagen borrada: " + file.getName()), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
                    } else {
                        LogUtils.Log(context, new Exception("El archivo no es suficientemente antigua para depurar: " + file.getName() + " fechaHora archivo: " + fechaHora.toString() + " fechaCota: " + fechaCota.toString()), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
                    }
                } catch (Exception e) {
                    // A failure on one file is logged and the loop moves on to the next file, so
                    // one bad file does not end the batch.
                    LogUtils.Log(context, e, TAG + pGUID, LogUtils.Level.ERROR, true, true);
                    continue;
                }
            }

            LogUtils.Log(context, new Exception("Ruta de imágenes: " + _fileImageFolder.getAbsolutePath() + " Total imágenes borradas: " + borrados), TAG + " " + pGUID, LogUtils.Level.DEBUG, true, true);
            LogUtils.Log(context, new Exception("Fin"), TAG + " " + pGUID, LogUtils.Level.INFO, true, true);

            EJECUTANDO = false;

        }catch (Exception e){
            // Any failure outside the per-file loop still clears the flag, so the next call can
            // run.
            LogUtils.Log(context, e, TAG + pGUID, LogUtils.Level.ERROR, true, true);
            EJECUTANDO = false;
        }
    }

    //Valida si el archivo todavía está pendiente por subir
    private static boolean esArchivoPendientePorSubir(Context context, String pGUID, String filePath) {
        DatabaseFactory _databaseFactory = new DatabaseFactory(context);
        boolean resultado = false;

        try {
            // The absolute path is bound as the only query parameter. Any non-null cursor counts
            // as "pending", and the file is then kept.
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, _databaseFactory, QueryUtils.ArchivoPendientePorSubirQuery(), new String[]{filePath}, true, context);

            if (cursor != null) {
                resultado = true;
                cursor.close();

                LogUtils.Log(context, new Exception("Archivo SÍ está pendiente por subir: " + filePath), TAG + pGUID, LogUtils.Level.DEBUG, true, true);
            } else {
                LogUtils.Log(context, new Exception("Archivo NO está pendiente por subir: " + filePath), TAG + pGUID, LogUtils.Level.DEBUG, true, true);
            }

        }catch (Exception e){
            LogUtils.Log(context, new Exception("No fue posible hacer la búsqueda del archivo en la BD: " + filePath + " " + e.getMessage()), TAG + pGUID, LogUtils.Level.ERROR, true, true);
            //Sin la búsqueda no se sabe si está pendiente, por lo que no se depura
            resultado = true;
        }

        return resultado;
    }

    //Valida si el archivo contiene nombre válido de QMobile
    private static boolean buscaNombreArchivoValido(Context context, String pGUID, String fileName, String pObjectTypeId) {
        DatabaseFactory _databaseFactory = new DatabaseFactory(context);
        boolean resultado = false;

        try {
            Cursor cursor = DatabaseUtils.getCursorFromQuery(false, _databaseFactory, QueryUtils.getCodeOrdenCompra(), null, true, context);

            if (cursor != null) {
                do {
                    String code = cursor.getString(0);

                    if(fileName.startsWith(pObjectTypeId+"_"+code)) {
                        resultado = true;
                        LogUtils.Log(context, new Exception("Archivo tiene un nombre válido de QMobile: " + fileName), TAG + pGUID, LogUtils.Level.DEBUG, true, true);
                        break;
                    }
                } while (cursor.moveToNext());

                cursor.close();
            }

        }catch (Exception e){
            LogUtils.Log(context, new Exception("No fue posible validar el nombre del archivo en la BD: " + fileName + " " + e.getMessage()), TAG + pGUID, LogUtils.Level.ERROR, true, true);
        }

        return resultado;
    }

    /**
     * Process-wide run flag shared by every Init call. It is set at the start of a run and cleared
     * on each exit.
     */
    public static boolean EJECUTANDO = false;
}
