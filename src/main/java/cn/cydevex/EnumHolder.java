/*
 * Pairs an enum constant, fixed at construction, with an untyped value that stays null until
 * setValue is called.
 */
package cn.cydevex;

public class EnumHolder {
    private Enum enumValue;
    private Object value;

    public EnumHolder(Enum enumValue) {
        this.enumValue = enumValue;
    }

    public Enum getEnumValue() {
        return enumValue;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
