/*
 * Decimal number input that returns its text as a Float.
 */
package valremex.qmobile.QTypes;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import valremex.qmobile.Interfaces.QObtenible;

public class QFloat extends EditText implements QObtenible {
    public QFloat(Context context) {
        super(context);
        super.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public void setInputType(Integer type) {
        // The number class is always ORed in, but passing 0 drops the decimal flag the constructor
        // set.
        super.setInputType(InputType.TYPE_CLASS_NUMBER | type);
    }

    @Override
    public void setHintString(String hint) {
        setHint(hint);
    }

    @Override
    public Float getValue() {

        try {
            // Empty or non-numeric text such as "" or "abc" throws, and the catch returns 0f;
            // "2.5" gives 2.5.
            return Float.valueOf(this.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0f;
        }
    }

    @Override
    public void setValue(String text) {
        super.setText(text);
    }

}
