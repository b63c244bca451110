package valremex.qmobile.Objects;

/**
 * Diseño de un controlador o mensaje: tamaño, color, gravedad y estilo del texto, tal como los
 * aplica DesingUtils.setControllerDesign.
 */
public class Controller {
    private String Size;
    private String Color;
    private String Gravity;
    private String Style;

    public Controller() {
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public String getGravity() {
        return Gravity;
    }

    public void setGravity(String gravity) {
        Gravity = gravity;
    }

    public String getStyle() {
        return Style;
    }

    public void setStyle(String style) {
        Style = style;
    }
}
