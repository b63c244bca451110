/*
 * Text helpers for synchronizer replies and app strings. The split methods break a reply into
 * tables, rows and values. replaceObjectString resolves #placeholders# against a given object, the
 * memory objects and the shared preferences, and the last helpers strip accents and hash text with
 * SHA-1. Every method is static, and no state is kept beyond the compiled placeholder pattern.
 */
package valremex.qmobile.Util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valremex.qmobile.Manager.MemoryObjectsManager;
import valremex.qmobile.Objects.QObject;

/**
 * Splits the synchronizer's text replies and fills the #placeholders# of the app's strings.
 * A reply holds tables separated by ";", rows separated by "~" and values separated by "|";
 * row 0 holds the column names, row 1 their types and rows 2.. the data.
 */
public class StringUtils {

    /**
     * Captures the text between two # signs: at least one character and no # inside. So "##" is
     * left as it is, and "#a#b#" matches only "#a#" and leaves "b#" untouched.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("#([^#]+)#");

    public static String[] getTables(String reply) {
        // The -1 limit keeps trailing empty strings, so "a;b;" gives three tables rather than two.
        // The same limit in getRows and getColumns keeps a row's column count fixed when its last
        // values are empty.
        return reply.split(";", -1);
    }

    public static String[] getRows(String table) {
        return table.split("~", -1);
    }

    public static String[] getColumns(String row) {
        return row.split("\\|", -1);
    }

    public static ArrayList<String> getValues(String row) {
        return new ArrayList<>(Arrays.asList(getColumns(row)));
    }

    /**
     * Replaces "#Field#" with the field of the given object and "#Key.Field#" with the field of
     * the memory object stored under Key; otherwise with the shared preference of that name (the
     * last location, e.g. "#LATITUD#"). Unknown placeholders become "".
     */
    public static String replaceObjectString(Context context, String text, QObject object) {
        if (text == null)
            return "";
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = null;
            int dot = name.indexOf('.');
            // dot > 0 means a name that starts with "." is looked up on the given object rather
            // than as a memory key. For "Order.Total" the memory key is Order and the field is
            // Total.
            if (dot > 0) {
                QObject memoryObject = MemoryObjectsManager.getObject(name.substring(0, dot));
                if (memoryObject != null)
                    value = memoryObject.getField(name.substring(dot + 1));
            } else if (object != null) {
                value = object.getField(name);
            }
            // This is also reached when the object or the memory key yields nothing, so a field
            // name falls back to a preference of the same name; with a null context such a
            // placeholder becomes "".
            if (value == null && context != null)
                value = context.getSharedPreferences(Constant.SHARED_FILE, Context.MODE_PRIVATE).getString(name, null);
            // quoteReplacement stops a $ or \ inside a value from being read as a group reference
            // by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static String replaceBulkString(Context context, String text, QObject object) {
        return replaceObjectString(context, text, object);
    }

    public static String replaceValidationString(String query) {
        return replaceObjectString(null, query, null);
    }

    /**
     * Drops accents and every character that is not a letter, digit, "_", "-", "." or "/".
     */
    public static String GetStringWhithoutSpecialCharacters(String text) {
        if (text == null)
            return "";
        // NFD splits "é" into "e" plus a combining mark, which \p{M} removes; the second pass then
        // drops spaces and punctuation, so "Café Niño!" becomes "CafeNino".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replaceAll("[^A-Za-z0-9_./-]", "");
    }

    public static String encryptSHA1String(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder builder = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a result is always 40 characters. A
            // null text throws NullPointerException, which the catch below does not handle.
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8)))
                builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Passwords travel to the authentication service as their SHA-1, the form the server keeps.
     */
    public static String Encrypt(String text) {
        return encryptSHA1String(text);
    }
}
