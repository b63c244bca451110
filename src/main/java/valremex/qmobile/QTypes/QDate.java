package valremex.qmobile.QTypes;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import valremex.qmobile.Interfaces.QObtenible;

public class QDate extends DatePicker implements QObtenible {
    /**
     * Values are exchanged as year-month-day strings with a four-digit year and zero-padded month
     * and day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public QDate(Context context) {
        super(context);
        this.setCalendarViewShown(false);
        this.setSpinnersShown(true);

    }

    /**
     * Necesito sobreescribir este metodo del padre, para que el parent (ScrollView)
     * NO capture los eventos de this elemento.
     * De otro modo no es posible el scrolling encima de este componente
     * <p>
     * Ademas seria redundante agregar un ScrollView por el propio DatePicker,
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
            // Calendar.set keeps the current time of day, but only the date reaches the output.
            // getMonth is zero-based, the same as Calendar.MONTH.
            Calendar c = Calendar.getInstance();
            c.set(this.getYear(), this.getMonth(), this.getDayOfMonth());

            return sdf.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void setValue(String text) {
        // Text that does not parse is logged and the picker keeps its date. Null text throws
        // NullPointerException, which is not caught here.
        java.util.Date date = null;
        try {
            date = sdf.parse(text);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            this.updateDate(year, month, day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
