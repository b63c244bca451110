/*
 * Serializable record of one object: a type, a type id and a map from field name to text value.
 * Fields are set singly or as a whole map, and toString and getDescription build short text forms
 * from the type, the id and the Code field.
 */
package valremex.qmobile.Objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QObject implements Serializable{

    /**
     * Fixed id, so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 7526472295622776147L;

    /* ----------- Atributos -------------*/
    private String objectType;
    private String objectTypeId;
    private Map<String,String> fields = new HashMap<>();


    //#region Setters & Getters
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    //#endregion

    public void setField(String name, String value){
        this.fields.put(name,value);
    }

    public void setFIelds(Map<String, String> fields) {
        // Stores the given map itself, not a copy, so later changes through either reference show
        // in both.
        this.fields = fields;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    //Chequea si existe un field en particular.
    public boolean fieldExists(String fieldName){
        return fields.containsKey(fieldName);
    };

    public String getField(String fieldName) {
        return fields.get(fieldName);
    }

    @Override
    public String toString() {

        String ret="\\n" + this.objectType;

        ret += ": " + this.objectTypeId;

        if(fields.size() > 0){
            ret+="(Code "+fields.get("Code")+")";
            if(fieldExists("EstadoEtapa"))
                ret += "EstadoEtapa: "+fields.get("EstadoEtapa");
        }

        return ret;
    }

    //El descriptor de los objetos que va a tener un par objectType-objectTypeId
    public String getDescription(){
        // Joins type, id and the Code field with commas: type "T", id "7" and Code "C9" give
        // "T,7,C9"; a missing Code prints as null.
        return objectType+","+objectTypeId+","+fields.get("Code");
    }
}
