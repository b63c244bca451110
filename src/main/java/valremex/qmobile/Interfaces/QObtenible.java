/*
 * Generic input contract: typed getter, String setter, hint text and input type.
 */
package valremex.qmobile.Interfaces;

public interface QObtenible<T> {
    T getValue();
    void setValue(String value);

    void setHintString(String hintString);
    void setInputType(Integer inputTypeInt);
}
