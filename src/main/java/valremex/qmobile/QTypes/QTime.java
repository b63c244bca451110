package valremex.qmobile.QTypes;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import valremex.qmobile.Interfaces.QObtenible;

public class QTime extends TimePicker implements QObtenible {

    /**
     * Values use HH:mm:ss. The 24-hour view keeps hours in 0-23 to match HH.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public QTime(Context context) {
        super(context);
        this.setInputType(InputType.TYPE_CLASS_DATETIME);
        this.setIs24HourView(true);
    }

    /**
     * Necesito sobreescribir este metodo del padre, para que el parent (ScrollView)
     * NO capture los eventos de this elemento.
     * De otro modo no es posible el scrolling encima de este componente
     * <p>
     * Ademas seria redundante agregar un ScrollView por el propio TimePicker,
     * pues el mismo ya implementa una especie de ScrollView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent p = getParent();
            if (p != null) p.requestDisallowInterceptTouchEvent(true);
        }

        // Returning false means this view never takes events away from its children.
        return false;
    }

    @Override
    public void setInputType(Integer type) {

    }

    @Override
    public void setHintString(String hint) {

    }

    @Override
    public String getValue() {
        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, this.getCurrentHour());
            c.set(Calendar.MINUTE, this.getCurrentMinute());
            c.set(Calendar.SECOND, 0);

            return sdf.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void setValue(String text) {
        java.util.Date date = null;
        try {
            date = sdf.parse(text);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minutos = c.get(Calendar.MINUTE);
            int segundos = c.get(Calendar.SECOND);
            // setHour and setMinute exist only from API 23 (M). Older versions use the deprecated
            // setters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.setHour(hora);
                this.setMinute(minutos);
            } else {
                this.setCurrentHour(hora);
                this.setCurrentMinute(minutos);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
