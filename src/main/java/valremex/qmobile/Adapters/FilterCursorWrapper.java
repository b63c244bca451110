/*
 * Shows only the wrapped cursor's rows whose text in one column contains the filter, ignoring
 * case. The constructor scans all rows once and stores the matching row numbers in index, so
 * visible position p maps to row index[p]. Each move method goes through moveToPosition, which
 * translates through that table and keeps pos in step.
 */
package valremex.qmobile.Adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Class that work as a cursor for the listVies.
 * It filters the cursor elements
 */
public class FilterCursorWrapper extends CursorWrapper {

    private String filter;
    private int pos = 0;
    private int count = 0;
    private int column;
    private int[] index;

    public FilterCursorWrapper(Cursor cursor, String filter, int column) {
        super(cursor);
        this.filter = filter.toLowerCase();
        this.column = column;

        if (!this.filter.isEmpty()) {

            // Sized for every row, but only the first count entries hold matches; rows "Apple",
            // "Bean", "grape" with filter "ap" give index {0, 2} and count 2.
            index = new int[count = super.getCount()];
            for (int i = 0; i < count; i++) {
                super.moveToPosition(i);
                if (getString(this.column) != null && getString(this.column).toLowerCase().contains(this.filter)) {
                    index[pos++] = i;
                }
            }
            count = pos;
            pos = 0;
            super.moveToFirst();
        } else {
            // An empty filter maps each position to itself.
            index = new int[count = super.getCount()];
            for (int i = 0; i < count; i++) {
                index[i] = i;
            }
        }
    }

    @Override
    public boolean move(int offset) {
        return this.moveToPosition(pos + offset);
    }

    @Override
    public boolean moveToNext() {
        return this.moveToPosition(pos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return this.moveToPosition(pos - 1);
    }

    @Override
    public boolean moveToFirst() {
        return this.moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return this.moveToPosition(count - 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // An out-of-range position fails without changing pos.
        if (position < count && position >= 0 && super.moveToPosition(index[position])) {
            pos = position;
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getPosition() {
        return pos;
    }
}
