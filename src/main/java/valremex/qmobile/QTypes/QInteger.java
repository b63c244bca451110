/*
 * Whole-number input that returns its text as an Integer.
 */
package valremex.qmobile.QTypes;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import valremex.qmobile.Interfaces.QObtenible;

public class QInteger extends EditText implements QObtenible {

    public QInteger(Context context) {
        super(context);
        super.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void setInputType(Integer type) {
        // The number class is always kept, and the given flags are ORed onto it.
        super.setInputType(InputType.TYPE_CLASS_NUMBER | type);
    }

    @Override
    public void setHintString(String hint) {
        setHint(hint);
    }

    @Override
    public Integer getValue() {

        try {
            // "42" gives 42; empty text, decimals like "1.5" or values past the int range throw,
            // and the catch returns 0.
            return Integer.valueOf(this.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void setValue(String text) {
        super.setText(text);
    }
}
