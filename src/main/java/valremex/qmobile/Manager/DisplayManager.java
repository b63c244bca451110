/*
 * Looks up screen-flow data in the local SQLite database. Given a process, action and state, it
 * finds the next or previous display id. For the next display it also reads the display row,
 * creates the named Fragment class by reflection and wraps it in a Display with its id, type and
 * name. Each instance method builds a new DatabaseFactory from the weakly held Context, runs a
 * QueryUtils query through DatabaseUtils, copies the values out and closes the cursor. A caught
 * SQLiteException is printed and becomes an empty string, an empty map or null, so callers must
 * check for those.
 */
package valremex.qmobile.Manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Util.DatabaseUtils;
import valremex.qmobile.Util.QueryUtils;

public class DisplayManager {

    /**
     * Held weakly so this manager does not keep the Context alive; get() may return null once the
     * Context is collected, and that value goes straight into each new DatabaseFactory.
     */
    private final WeakReference<Context> contextWeakReference;
    private String previousDisplay;


    public DisplayManager(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }


    /**
     * Reads column 0 of the first row as an integer and returns it as decimal text, so a row
     * holding 12 gives "12". Returns an empty string when the cursor is null or the query throws
     * SQLiteException.
     */
    public String getNextDisplayFlowId(String processId, String accionId, String estadoId) {
        String displayId = "";
        DatabaseFactory databaseFactory = new DatabaseFactory(contextWeakReference.get());

        try {

            //DEVUELVE EL ID DEL FLOWDISPLAY
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getNextDisplayFlowIdQuery(), new String[]{processId, accionId, estadoId}, false, null);
            if (c != null) {
                c.moveToFirst();
                displayId = String.valueOf(c.getInt(0));
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();

        }
        return displayId;
    }

    /**
     * Resolves the next Display in two queries: the first gives the display id, and the second
     * gives that display's class name, type, object type id and name. Returns null when no id is
     * found, when the class name or object type id is empty, or when one of the caught SQLite or
     * reflection exceptions occurs.
     */
    public Display getNextDisplay(String processId, String accionId, String estadoId) {
        DatabaseFactory databaseFactory = new DatabaseFactory(contextWeakReference.get());
        Display nextDisplay = null;

        try {
            String displayId = null;
            String objectTypeId = "";
            String fragmentDisplayClassName = "";
            Cursor displayIdCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getnextDisplayQuery(), new String[]{processId, accionId, estadoId}, false, null);
            if (displayIdCursor != null) {
                displayId = String.valueOf(displayIdCursor.getInt(0));
                displayIdCursor.close();
            }

            // displayId stays null only when the first cursor is null, which ends the lookup
            // before the second query runs.
            if (displayId == null)
                return null;

            String displayName = "";
            String displayType = "";
            Cursor displayCursor = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getDisplayQuery(), new String[]{displayId}, false, null);
            if (displayCursor != null) {
                displayCursor.moveToFirst();
                fragmentDisplayClassName = displayCursor.getString(0);
                displayType = displayCursor.getString(1);
                // String.valueOf turns a null column value into the text "null", so the emptiness
                // check below does not catch it for this field.
                objectTypeId = String.valueOf(displayCursor.getString(2));
                displayName = displayCursor.getString(3);
                displayCursor.close();
            }


            // Both values stay empty when the display cursor is null. The class name is needed to
            // build the fragment, and the object type id is passed to it.
            if (objectTypeId.isEmpty() || fragmentDisplayClassName.isEmpty())
                return null;

            // Creates the fragment through its public no-argument constructor from the fully
            // qualified class name stored in the display row.
            Fragment fragment = (Fragment) Class.forName(fragmentDisplayClassName).newInstance();
            // The fragment must already hold an arguments Bundle when it is created, because these
            // three values are written into that existing Bundle.
            fragment.getArguments().putString("objectTypeId", objectTypeId);
            fragment.getArguments().putString("processId", processId);
            fragment.getArguments().putString("displayId", displayId);

            nextDisplay = new Display();
            nextDisplay.setFragmentDisplay(fragment);
            nextDisplay.setDisplayId(displayId);
            nextDisplay.setDisplayType(displayType);
            nextDisplay.setDisplayName(displayName);

        } catch (InstantiationException | SQLiteException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return nextDisplay;
    }

    /**
     * Copies each column of the previous-display row into a map keyed by column name, with values
     * read through DatabaseUtils.getValueFromCursor. The map is empty when the cursor is null or
     * the query throws.
     */
    @SuppressLint("Range")
    public HashMap<String, String> getPreviousDisplay(String processId, String accionId, String estadoId) {
        HashMap<String, String> previousDisplay = new HashMap<>();
        DatabaseFactory databaseFactory = new DatabaseFactory(contextWeakReference.get());

        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getPreviousDisplayQuery(), new String[]{processId, accionId, estadoId}, false, null);
            if (c != null) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    previousDisplay.put(c.getColumnName(i), DatabaseUtils.getValueFromCursor(c, c.getColumnName(i)));
                }
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return previousDisplay;
    }

    /**
     * Runs the same query as getPreviousDisplay but keeps only column 0 of the first row, as
     * decimal text. The loop reads that same column each time, so the result does not depend on
     * how many columns there are. Returns an empty string on a null cursor or an exception.
     */
    @SuppressLint("Range")
    public String getPreviousDisplayId(String processId, String accionId, String estadoId) {
        String displayId = "";
        DatabaseFactory databaseFactory = new DatabaseFactory(contextWeakReference.get());

        try {
            //DEVUELVE EL ID DEL FLOWDISPLAY
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getPreviousDisplayQuery(), new String[]{processId, accionId, estadoId}, false, null);
            if (c != null) {
                c.moveToFirst();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    displayId = String.valueOf(c.getInt(0));
                }
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return displayId;
    }

    /**
     * Returns the display name for an id using this manager's Context, or an empty string when the
     * cursor is null or the query throws.
     */
    public String getDisplayName(String displayId) {
        String displayName = "";
        DatabaseFactory databaseFactory = new DatabaseFactory(contextWeakReference.get());

        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getDisplayNameQuery(), new String[]{displayId}, false, null);
            if (c != null) {
                displayName = c.getString(0);
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * Static form of the same name lookup, for callers without a DisplayManager, using the given
     * Context directly.
     */
    public static String getDisplayName(String displayId, Context context) {
        String displayName = "";
        DatabaseFactory databaseFactory = new DatabaseFactory(context);

        try {
            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getDisplayNameQuery(), new String[]{displayId}, false, null);
            if (c != null) {
                displayName = c.getString(0);
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return displayName;
    }


    /**
     * Joins column 0 of each row for the process into a quoted, comma-separated list; rows A and B
     * give 'A','B'. The isLast check keeps a comma off the end. The caller supplies the factory.
     * Returns an empty string when the cursor is null or the query throws.
     */
    public static String getEstadoEtapaFilterByProcess(String processId, DatabaseFactory databaseFactory) {
        String estado = "";

        try {

            Cursor c = DatabaseUtils.getCursorFromQuery(false, databaseFactory, QueryUtils.getFiltroINOUT(), new String[]{processId}, false, null);
            if (c != null) {
                do {
                    estado += "'" + c.getString(0) + "'";
                    if (!c.isLast()) {
                        estado += ",";
                    }
                } while (c.moveToNext());
                c.close();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return estado;
    }

    /**
     * Holds one resolved screen: the Fragment to show plus the display id, name and type read from
     * the database.
     */
    public static class Display {

        private String displayId;
        private String displayName;
        private String displayType;
        private Fragment fragmentDisplay;

        public Fragment getFragmentDisplay() {
            return fragmentDisplay;
        }

        public void setFragmentDisplay(Fragment fragmentDisplay) {
            this.fragmentDisplay = fragmentDisplay;
        }

        public String getDisplayId() {
            return displayId;
        }

        public void setDisplayId(String displayId) {
            this.displayId = displayId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayType() {
            return displayType;
        }

        public void setDisplayType(String displayType) {
            this.displayType = displayType;
        }

        /**
         * Exposes the fragment's arguments, including the objectTypeId, processId and displayId
         * that getNextDisplay adds; fragmentDisplay must be set before this is called.
         */
        public Bundle getArgs() {
            return fragmentDisplay.getArguments();
        }
    }
}
