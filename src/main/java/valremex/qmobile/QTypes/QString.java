package valremex.qmobile.QTypes;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import valremex.qmobile.Interfaces.QObtenible;

public class QString extends EditText implements QObtenible {

    public QString(Context context) {
        super(context);
        // An int argument picks TextView.setInputType(int), not the Integer override below; the
        // result is the text class alone either way.
        this.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void setInputType(Integer type){
        // Flags are added to the text class, so callers pass only variations and flags.
        super.setInputType(InputType.TYPE_CLASS_TEXT | type);
    }
    @Override
    public void setHintString(String hint){
        setHint(hint);
    }

    @Override
    public Object getValue(){
        return this.getText().toString();
    }
    @Override
    public void setValue(String text){
        super.setText(text);
    }
}
