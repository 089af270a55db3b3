// Stand-in for the platform's ReportPropUtil: the report entity type that column header filters resolve fields on.
package kd.bos.mvc.report;

import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportColumn;

/**
 * 报表属性工具。
 */
public class ReportPropUtil {

    /**
     * A copy of the type (same name, primary key and property objects, a new property collection)
     * with a property for each column it lacks, named {@code <dataIndex>_<fieldKey>} when the
     * column has a data index, else {@code <fieldKey>}, and typed from the column's field type.
     */
    public static MainEntityType createReportType(MainEntityType entityType, List<ReportColumn> columns) {
        MainEntityType copy;
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataCopy = new BasedataEntityType();
            basedataCopy.setNumberProperty(((BasedataEntityType) entityType).getNumberProperty());
            basedataCopy.setNameProperty(((BasedataEntityType) entityType).getNameProperty());
            copy = basedataCopy;
        } else {
            copy = new MainEntityType();
        }
        copy.setName(entityType.getName());
        copy.setDBRouteKey(entityType.getDBRouteKey());
        copy.setPrimaryKey(entityType.getPrimaryKey());
        copy.getProperties().addAll(entityType.getProperties());
        if (columns == null) {
            return copy;
        }
        for (ReportColumn column : columns) {
            if (StringUtils.isBlank(column.getFieldKey())) {
                continue;
            }
            String name = StringUtils.isNotBlank(column.getDateIndex())
                    ? column.getDateIndex() + "_" + column.getFieldKey() : column.getFieldKey();
            if (copy.getProperties().get(name) == null) {
                DynamicProperty property = createProperty(column);
                property.setName(name);
                copy.getProperties().add(property);
            }
        }
        return copy;
    }

    private static DynamicProperty createProperty(ReportColumn column) {
        String fieldType = column.getFieldType() == null ? "" : column.getFieldType().toLowerCase();
        switch (fieldType) {
            case "integer":
                return new DynamicProperty(null, Types.INTEGER);
            case "bigint":
                return new DynamicProperty(null, Types.BIGINT);
            case "decimal":
            case "amount":
            case "qty":
            case "price":
                return new DynamicProperty(null, Types.DECIMAL);
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "basedata":
                if (StringUtils.isNotBlank(column.getEntityId())) {
                    BasedataProp basedata = new BasedataProp();
                    basedata.setBaseEntityId(column.getEntityId());
                    return basedata;
                }
                return new TextProp();
            default:
                return new TextProp();
        }
    }
}
