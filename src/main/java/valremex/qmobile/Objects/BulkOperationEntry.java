/*
 * Plain data holder for one queued operation: a code, its value, a time, a session id, an
 * operation name and an integer order, plus an object index and object type id that only setters
 * fill in. Values are stored as given, with no checks or conversion.
 */
package valremex.qmobile.Objects;

public class BulkOperationEntry {
    private String Code;
    private String Value;
    private String Time;
    private String SessionId;
    private String Operation;
    private int Order;
    private String objectIndex;
    private String objectTypeId;

    public BulkOperationEntry() {
    }

    /**
     * The object index and object type id stay null here; the no-argument constructor leaves every
     * field null and Order at 0.
     */
    public BulkOperationEntry(String code, String value, String time, String sessionId, String operation, int order) {
        Code = code;
        Value = value;
        Time = time;
        SessionId = sessionId;
        Operation = operation;
        Order = order;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getSessionId() {
        return SessionId;
    }

    public void setSessionId(String sessionId) {
        SessionId = sessionId;
    }

    public String getOperation() {
        return Operation;
    }

    public void setOperation(String operation) {
        Operation = operation;
    }

    public int getOrder() {
        return Order;
    }

    public void setOrder(int order) {
        Order = order;
    }

    public String getObjectIndex() {
        return objectIndex;
    }

    public void setObjectIndex(String objectIndex) {
        this.objectIndex = objectIndex;
    }

    public String getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    @Override
    public String toString() {
        // Session id, order and object index are left out of this text, and null fields print as
        // the word null.
        return "Code: " + Code + " Time: " + Time + " Value: " + Value + " Operation: " + Operation + " ObjectTypeId: " + objectTypeId;
    }
}
