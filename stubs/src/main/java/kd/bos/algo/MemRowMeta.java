// Stand-in for the platform's RowMeta implementation: a fixed array of fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * RowMeta over an array of fields; lookups prefer an exact name, then one ignoring case.
 */
class MemRowMeta implements RowMeta {
    private final Field[] fields;

    MemRowMeta(Field[] fields) {
        this.fields = fields;
    }

    @Override
    public Field getField(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name, throwIfMissing);
        return i < 0 ? null : fields[i];
    }

    @Override
    public String getFieldAlias(int index) {
        return fields[index].getAlias();
    }

    @Override
    public int getFieldCount() {
        return fields.length;
    }

    @Override
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    @Override
    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new AlgoException("Field not found: " + name);
        }
        return -1;
    }

    @Override
    public String getFieldName(int index) {
        return fields[index].getName();
    }

    @Override
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    @Override
    public Field[] getFields() {
        return fields.clone();
    }

    @Override
    public List<DataType> getTypes() {
        List<DataType> types = new ArrayList<>(fields.length);
        for (Field f : fields) {
            types.add(f.getDataType());
        }
        return types;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
