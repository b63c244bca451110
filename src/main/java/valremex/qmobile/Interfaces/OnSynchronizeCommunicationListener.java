/*
 * Single no-argument callback, onBulkObjectInsert, for implementers to supply.
 */
package valremex.qmobile.Interfaces;

public interface OnSynchronizeCommunicationListener {
    public void onBulkObjectInsert();
}
