// Stand-in for the platform's Row implementation: a view of one value array.
package kd.bos.algo;

import java.util.Arrays;

/**
 * A row as a value array plus its RowMeta.
 */
class MemRow implements Row {
    final RowMeta meta;
    final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
