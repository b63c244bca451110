package valremex.qmobile.Manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import valremex.qmobile.Objects.FilterObject;
import valremex.qmobile.Objects.QObject;
import valremex.qmobile.Util.Constant;
import valremex.qmobile.Util.LogUtils;

/**
 * Objects and filters shared by the displays of a flow, kept by name. Every change is written to
 * Constant.MEMORY_OBJECTS_FILE in getFilesDir() (Java serialization of both maps), so the
 * objects survive the process being killed, e.g. while the camera is open.
 */
public class MemoryObjectsManager {

    private static final String TAG = MemoryObjectsManager.class.getSimpleName();

    /**
     * Insertion-ordered: a put always moves its key to the end, so the last entry is the most
     * recently stored object (getLastObject).
     */
    public static Map<String, QObject> memoryObjects = new LinkedHashMap<>();
    public static Map<String, FilterObject> filterObjects = new LinkedHashMap<>();

    /**
     * Application context kept from getMemoryObjectsFromFile or deleteMemoryObjectsFile
     * (LoginActivity and every display call one of them before any object is stored). Until then
     * changes stay in memory only.
     */
    private static Context appContext;

    //region Objects

    public static void putObject(String key, QObject object) {
        memoryObjects.remove(key);
        memoryObjects.put(key, object);
        saveMemoryObjects();
    }

    public static QObject getObject(String key) {
        return memoryObjects.get(key);
    }

    public static void deleteObject(String key) {
        memoryObjects.remove(key);
        saveMemoryObjects();
    }

    /**
     * @return the most recently stored object, or null when there is none.
     */
    public static Map.Entry<String, QObject> getLastObject() {
        Map.Entry<String, QObject> last = null;
        for (Map.Entry<String, QObject> entry : memoryObjects.entrySet()) {
            last = entry;
        }
        return last;
    }

    public static void cleanObjects() {
        memoryObjects.clear();
        saveMemoryObjects();
    }

    //endregion

    //region Filters

    public static void putFilter(String key, FilterObject filter) {
        filterObjects.remove(key);
        filterObjects.put(key, filter);
        saveMemoryObjects();
    }

    public static void deleteFilter(String key) {
        filterObjects.remove(key);
        saveMemoryObjects();
    }

    public static void cleanFilters() {
        filterObjects.clear();
        saveMemoryObjects();
    }

    /**
     * @param objectType the object type name (the table name the list queries read).
     * @return the first filter stored for that type, or null.
     */
    public static FilterObject findFilterByObjectType(String objectType) {
        for (FilterObject filter : filterObjects.values()) {
            if (filter.getObjectType() != null && filter.getObjectType().equals(objectType)) {
                return filter;
            }
        }
        return null;
    }

    //endregion

    //region File

    /**
     * Removes the saved copy of the variables (the memory file). The maps themselves are cleared
     * by cleanObjects and cleanFilters.
     */
    public static void cleanVariables() {
        if (appContext != null) {
            deleteMemoryObjectsFile(appContext);
        }
    }

    /**
     * Loads the objects and filters saved in the memory file.
     *
     * @param overwrite true reads the file even when objects or filters are already in memory;
     *                  false reads it only when both maps are empty (the process was restarted),
     *                  since otherwise memory and file already agree.
     */
    @SuppressWarnings("unchecked")
    public static void getMemoryObjectsFromFile(Context context, boolean overwrite) {
        appContext = context.getApplicationContext();
        File memoryFile = getMemoryFile(appContext);

        if (!overwrite && (memoryObjects.size() > 0 || filterObjects.size() > 0)) {
            return;
        }
        if (!memoryFile.exists()) {
            return;
        }

        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(memoryFile))) {
            Map<String, QObject> objects = (Map<String, QObject>) input.readObject();
            Map<String, FilterObject> filters = (Map<String, FilterObject>) input.readObject();
            memoryObjects.clear();
            memoryObjects.putAll(objects);
            filterObjects.clear();
            filterObjects.putAll(filters);
        } catch (Exception e) {
            LogUtils.Log(context, new Exception("No se pudieron leer los objetos en memoria: " + e.getMessage()), TAG, LogUtils.Level.ERROR, true, true);
        }
    }

    public static void deleteMemoryObjectsFile(Context context) {
        appContext = context.getApplicationContext();
        File memoryFile = getMemoryFile(appContext);
        if (memoryFile.exists() && !memoryFile.delete()) {
            LogUtils.Log(context, new Exception("No se pudo borrar el archivo de objetos en memoria"), TAG, LogUtils.Level.WARN, true, true);
        }
    }

    private static File getMemoryFile(Context context) {
        return new File(context.getFilesDir(), Constant.MEMORY_OBJECTS_FILE);
    }

    private static void saveMemoryObjects() {
        if (appContext == null) {
            return;
        }
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(getMemoryFile(appContext)))) {
            output.writeObject(new LinkedHashMap<>(memoryObjects));
            output.writeObject(new LinkedHashMap<>(filterObjects));
        } catch (Exception e) {
            LogUtils.Log(appContext, new Exception("No se pudieron guardar los objetos en memoria: " + e.getMessage()), TAG, LogUtils.Level.ERROR, true, true);
        }
    }

    //endregion
}
