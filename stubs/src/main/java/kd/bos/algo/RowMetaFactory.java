// Stand-in for the platform's RowMetaFactory: builds a RowMeta from names and types.
package kd.bos.algo;

/**
 * Creates RowMeta instances.
 */
public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null || i >= types.length ? null : types[i]);
        }
        return new MemRowMeta(fields);
    }
}
