/*
 * One no-argument callback, initializeView, that implementers provide.
 */
package valremex.qmobile.Interfaces;

public interface QPermissionReceiver {
    public void initializeView();
}
