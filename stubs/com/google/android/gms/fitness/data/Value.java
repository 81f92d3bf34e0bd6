// Stand-in for Google Play services fitness (not served here): the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final Field field;
    private Object value;

    Value(Field field) {
        this.field = field;
    }

    public void setActivity(String activity) {
        value = activity;
    }

    public void setFloat(float value) {
        if (field.getFormat() != Field.FORMAT_FLOAT) throw new IllegalStateException(field + " is not a float field");
        this.value = value;
    }

    public int asInt() {
        if (!(value instanceof Integer)) throw new IllegalStateException(field + " holds no int value");
        return (Integer) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
