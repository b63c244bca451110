/*
 * Holds the metadata and display settings of one table column: database and Q types, index and
 * parent flags, format, color, size, gravity, style, visibility, sort order, icon flag, header,
 * filter condition and a value. Identity is the column name alone, because equals and hashCode
 * look at nothing else, so a set or map keyed by Column keeps one entry per name whatever the
 * other settings are.
 */
package valremex.qmobile.Objects;

public class Column {
    private String columnName;
    private String columnDBType;
    private String columnQType;
    /**
     * These Boolean flags and columnShow are boxed and stay null until set, so unboxing one before
     * its setter has run throws NullPointerException.
     */
    private Boolean isIndex;
    private String formatControl;
    private String objectType;
    private Boolean isParent;
    private String objectTypeParentId;
    private String columnColor;

    private String columnFilterCondition;
    public Column() {
    }

    public Column(String columnName) {
        this.columnName = columnName;
    }

    public String getFormatControl() {
        return formatControl;
    }

    public void setFormatControl(String formatControl) {
        this.formatControl = formatControl;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnDBType() {
        return columnDBType;
    }

    public void setColumnDBType(String columnDBType) {
        this.columnDBType = columnDBType;
    }

    public Boolean getIsIndex() {
        return isIndex;
    }

    public void setIsIndex(Boolean index) {
        isIndex = index;
    }


    public String getColumnQType() {
        return columnQType;
    }

    public void setColumnQType(String columnQType) {
        this.columnQType = columnQType;
    }

    /**
     * Returns the same field as getIsIndex, and is null until setIsIndex is called.
     */
    public Boolean isIndex() {
        return isIndex;
    }

    public Boolean getIsParent() {
        return isParent;
    }

    public void setIsParent(Boolean isParent) {
        this.isParent = isParent;
    }

    public String getObjectTypeParentId() {
        return objectTypeParentId;
    }

    public void setObjectTypeParentId(String objectTypeParentId) {
        this.objectTypeParentId = objectTypeParentId;
    }

    public String getColumnColor() {
        return columnColor;
    }

    public void setColumnColor(String columnColor) {
        this.columnColor = columnColor;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    /**
     * Defaults to 0 until setColumnSize is called.
     */
    private int columnSize;

    public String getColumnGravity() {
        return columnGravity;
    }

    public void setColumnGravity(String columnGravity) {
        this.columnGravity = columnGravity;
    }

    private String columnGravity;

    public String getColumnStyle() {
        return columnStyle;
    }

    public void setColumnStyle(String columnStyle) {
        this.columnStyle = columnStyle;
    }

    private String columnStyle;

    public Boolean getColumnShow() {
        return columnShow;
    }

    /**
     * Takes a primitive, so once set the flag can no longer go back to null.
     */
    public void setColumnShow(boolean columnShow) {
        this.columnShow = columnShow;
    }

    private Boolean columnShow;


    public String getColumnSortOrder() {
        return columnSortOrder;
    }

    public void setColumnSortOrder(String columnSortOrder) {
        this.columnSortOrder = columnSortOrder;
    }

    private String columnSortOrder;


    private String columnValue;

    public String getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }


    public void setColumnFilterCondition(String fltrCondition) {
        this.columnFilterCondition = fltrCondition;
    }

    public String getColumnFilterCondition() {
        return columnFilterCondition;
    }


    public String getColumnIsIcon() {
        return columnIsIcon;
    }

    public void setColumnIsIcon(String columnIsIcon) {
        this.columnIsIcon = columnIsIcon;
    }

    private String columnIsIcon;

    private String columnHeader;

    public String getColumnHeader() {
        // A null or empty header falls back to the name: header "" with name "Qty" gives "Qty".
        if (columnHeader != null && !columnHeader.isEmpty())
            return columnHeader;
        return getColumnName();
    }

    public void setColumnHeader(String columnHeader) {
        this.columnHeader = columnHeader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Column))
            return false;

        Column that = (Column) o;

        // The name must be non-null on this side or this throws NullPointerException; two columns
        // named "Qty" are equal even with different types or colors.
        return this.getColumnName().equals(that.getColumnName());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the name, which again must be set; the no-argument
        // constructor leaves it null.
        return getColumnName().hashCode();
    }
}
