/*
 * Three callbacks: a form name with a value and field name, a form name with an action id, and a
 * message string.
 */
package valremex.qmobile.Interfaces;

public interface OnFragmentInteractionListener {
    public void onFragmentInteractionListener(String pDynamicFormName, String pValue, String pFieldName);
    public void onProcessMenuListSelected(String formName, String actionId);
    public void onSynchronizationMessage(String msg);
}
