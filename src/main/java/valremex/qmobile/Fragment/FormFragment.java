/*
 * Concrete form screen; all behaviour comes unchanged from FormAbstract.
 */
package valremex.qmobile.Fragment;

import valremex.qmobile.Abstracts.FormAbstract;

public class FormFragment extends FormAbstract {

}
