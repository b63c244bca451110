/*
 * Pairs a date picker and a 24-hour time picker to edit one date-time value as "yyyy-MM-dd
 * HH:mm:ss" text. It is not a View itself, so addView must place both pickers in a layout before
 * they appear. getValue merges the pickers into a Calendar and formats it; setValue parses the
 * text and pushes its parts back into the pickers.
 */
package valremex.qmobile.QTypes;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import valremex.qmobile.Interfaces.QObtenible;

public class QDateTime implements QObtenible {
    Date dateWidget;
    Time timeWidget;
    /**
     * One formatter serves both directions, so getValue and setValue agree on the text layout.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public QDateTime(Context context) {
        dateWidget = new Date(context);
        timeWidget = new Time(context);
    }

    /**
     * Adds the date picker before the time picker, so they show in that order within the layout.
     */
    public void addView(LinearLayout layout) {
        layout.addView(dateWidget);
        layout.addView(timeWidget);
    }

    @Override
    public void setInputType(Integer type) {

    }

    @Override
    public void setHintString(String hint) {

    }

    /**
     * Only year, month, day, hour and minute are set; seconds and the other fields keep what
     * Calendar.getInstance() read from the clock. Any exception is printed and yields null, not an
     * empty string.
     */
    @Override
    public Object getValue() {
        try {
            Calendar fechahora = Calendar.getInstance();
            fechahora.set(Calendar.YEAR, dateWidget.getYear());
            fechahora.set(Calendar.MONTH, dateWidget.getMonth());
            fechahora.set(Calendar.DAY_OF_MONTH, dateWidget.getDayOfMonth());

            // getHour and getMinute exist from Android M on; older releases offer only the
            // getCurrentHour pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fechahora.set(Calendar.HOUR_OF_DAY, timeWidget.getHour());
                fechahora.set(Calendar.MINUTE, timeWidget.getMinute());
            } else {
                fechahora.set(Calendar.HOUR_OF_DAY, timeWidget.getCurrentHour());
                fechahora.set(Calendar.MINUTE, timeWidget.getCurrentMinute());
            }

            return sdf.format(fechahora.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setValue(String param) {
        java.util.Date fecha;

        try {
            // Text not matching the pattern raises ParseException, caught below, and both pickers
            // keep their values.
            fecha = sdf.parse(param);
            Calendar fh = Calendar.getInstance();
            fh.setTime(fecha);

            int year = fh.get(Calendar.YEAR);
            int month = fh.get(Calendar.MONTH);
            int day = fh.get(Calendar.DAY_OF_MONTH);

            int hour = fh.get(Calendar.HOUR_OF_DAY);
            int minutes = fh.get(Calendar.MINUTE);
            int seconds = fh.get(Calendar.SECOND);

            // Calendar and DatePicker both count months from 0, so the month passes through
            // unchanged; a time part of "14:30:00" sets hour 14 and minute 30.
            dateWidget.updateDate(year, month, day);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeWidget.setHour(hour);
                timeWidget.setMinute(minutes);
            } else {
                timeWidget.setCurrentHour(hour);
                timeWidget.setCurrentMinute(minutes);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Insercion de un DatePicker simple para las fechas
     */
    class Date extends DatePicker {
        public Date(Context context) {
            super(context);
            this.setCalendarViewShown(false);
            this.setSpinnersShown(true);

        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {

            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(true);
            }

            return false;
        }
    }

    /**
     * Insercion de un TimePicker simple para las horas
     */
    class Time extends TimePicker {
        public Time(Context context) {
            super(context);
            QDateTime.this.setInputType(InputType.TYPE_CLASS_DATETIME);
            this.setIs24HourView(true);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {

            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                ViewParent p = getParent();
                if (p != null) p.requestDisallowInterceptTouchEvent(true);
            }

            return false;
        }
    }
}
