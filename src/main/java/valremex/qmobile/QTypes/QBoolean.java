/*
 * Checkbox input whose checked state is read and written through QObtenible.
 */
package valremex.qmobile.QTypes;

import android.content.Context;
import android.widget.CheckBox;

import valremex.qmobile.Interfaces.QObtenible;

public class QBoolean extends CheckBox implements QObtenible {
    public QBoolean(Context context) {
        super(context);
    }

    @Override
    public void setInputType(Integer type) {
    }

    @Override
    public void setHintString(String hint) {
        setHint(hint);
    }

    @Override
    public Boolean getValue() {
        // Boxed from isChecked, so it is never null.
        return isChecked();
    }



    @Override
    public void setValue(String text) {
        // Any text but "0" checks the box: "1" or "true" checks it, "0" clears it, and null text
        // throws NullPointerException.
        super.setChecked(!text.equals("0"));
    }

}
