/*
 * Plain holder for one pending upload row; all four fields start null, are filled through the
 * setters, and toString prints them in a fixed order for logging.
 */
package valremex.qmobile.Objects;

/**
 * Holds one row of Visor_Upload_File: the evidence Code, the SessionId and Time that identify
 * the row, and the Identifier sent with the file.
 */
public class UploadFileActionEntry {
    private String Code;
    private String SessionId;
    private String Time;
    private String Identifier;

    public UploadFileActionEntry() {
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getSessionId() {
        return SessionId;
    }

    public void setSessionId(String sessionId) {
        SessionId = sessionId;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getIdentifier() {
        return Identifier;
    }

    public void setIdentifier(String identifier) {
        Identifier = identifier;
    }

    @Override
    public String toString() {
        // Plain concatenation is used, so a field that was never set prints as the word null; the
        // order is always Code, SessionId, Time, Identifier.
        return "Code: " + Code + " SessionId: " + SessionId + " Time: " + Time + " Identifier: " + Identifier;
    }
}
