/*
 * Callback contract: a start notice plus String and Boolean result overloads.
 */
package valremex.qmobile.Interfaces;

public interface AsyncResponse {
    public void processFinish(String salida);
    public void processFinish(Boolean salida);
    public void processStart();
}
