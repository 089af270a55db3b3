// Stand-in for the platform's RowMeta: the ordered fields of a DataSet; names match ignoring case.
package kd.bos.algo;

import java.util.List;

/**
 * Describes the fields of a DataSet's rows.
 */
public interface RowMeta {

    /** The named field; null when missing and throwIfMissing is false. */
    Field getField(String name, boolean throwIfMissing);

    String getFieldAlias(int index);

    int getFieldCount();

    /** The field's position; throws AlgoException when missing. */
    int getFieldIndex(String name);

    /** The field's position; -1 when missing and throwIfMissing is false. */
    int getFieldIndex(String name, boolean throwIfMissing);

    String getFieldName(int index);

    String[] getFieldNames();

    Field[] getFields();

    List<DataType> getTypes();
}
