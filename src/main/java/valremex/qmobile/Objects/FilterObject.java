package valremex.qmobile.Objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Filtro guardado en memoria para un tipo de objeto. Cada campo es {columna, valor, condicion} y
 * se conserva en el orden en que se agrego: un campo "Desde" debe ir seguido de su "Hasta".
 * Es Serializable porque MemoryObjectsManager lo guarda en el archivo de objetos en memoria.
 */
public class FilterObject implements Serializable {

    private static final long serialVersionUID = 4825613795541253761L;

    private String objectType;
    private String objectTypeId;
    private ArrayList<String[]> fields = new ArrayList<>();

    public FilterObject() {
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public void setField(String column, String value, String condition) {
        this.fields.add(new String[]{column, value, condition});
    }

    public ArrayList<String[]> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        // Same layout as QObject.toString: "\n" written as text, then type and id.
        String ret = "\\n" + this.objectType + ": " + this.objectTypeId;

        for (String[] field : fields) {
            ret += " (" + field[0] + " " + field[2] + " " + field[1] + ")";
        }

        return ret;
    }
}
