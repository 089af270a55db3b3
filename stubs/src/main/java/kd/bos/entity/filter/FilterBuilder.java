// Stand-in for the platform's FilterBuilder: turns filter fields into QFilters, or a filter condition into a script.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 过滤构造器。
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();
    private final List<SimpleFilterRow> fields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType) {
        this(entityType, null);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void addFilterField(String fieldName, String compareType, String leftBracket, String rightBracket,
            List<Object> values, String logic) {
        List<FilterValue> list = new ArrayList<>();
        for (Object value : values == null ? List.of() : values) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(value);
            list.add(filterValue);
        }
        fields.add(new SimpleFilterRow(leftBracket, compareType, fieldName, rightBracket, logic, list));
    }

    /**
     * Makes one QFilter a field added, its values typed from the field's property; rows with no value
     * (other than is null / is not null) are skipped.
     */
    public void buildFilter() {
        qFilters.clear();
        for (SimpleFilterRow row : fields) {
            CompareTypeEnum type = compareType(row.getCompareType());
            FilterField field = FilterField.create(entityType, row.getFieldName());
            IDataEntityProperty prop = field == null ? null : field.getFieldProp();
            List<Object> values = new ArrayList<>();
            for (Object value : values(row)) {
                String before = like(type);
                values.add(before == null ? FilterField.toPropertyType(prop, value)
                        : before + format(value, prop) + after(type));
            }
            String cp = cp(type, values.size());
            if (prop instanceof MulComboProp && List.of("=", "in", "!=", "not in").contains(cp) && !values.isEmpty()) {
                qFilters.add(new QFilter(row.getFieldName(), cp.equals("=") || cp.equals("in") ? "like" : "not like",
                        storedAmong(values)));
            } else if (type == CompareTypeEnum.ISNULL || type == CompareTypeEnum.ISNOTNULL) {
                qFilters.add(new QFilter(row.getFieldName(), cp, null));
            } else if (!values.isEmpty()) {
                boolean list = cp.endsWith("in") || values.size() > 1;
                qFilters.add(new QFilter(row.getFieldName(), cp, list ? values : values.get(0)));
            }
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * The condition's rows as one expression script (with brackets and logic words); an empty array when
     * there are no rows.
     */
    public String[] buildFilterScript() {
        if (condition == null || condition.getFilterRows().isEmpty()) {
            return new String[0];
        }
        StringBuilder script = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRows();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            FilterField field = FilterField.create(entityType, row.getFieldName());
            script.append(text(row.getLeftBracket())).append(rowScript(row, field == null ? null : field.getFieldProp()))
                    .append(text(row.getRightBracket()));
            if (i < rows.size() - 1) {
                String logic = text(row.getLogic()).trim();
                script.append("or".equalsIgnoreCase(logic) || "1".equals(logic) ? " or " : " and ");
            }
        }
        return new String[]{script.toString()};
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    private static CompareTypeEnum compareType(String id) {
        CompareTypeEnum type = CompareTypeEnum.fromId(id);
        if (type == null) {
            throw new KDBizException("Unknown compare type: " + id);
        }
        return type;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * The row's non-null values.
     */
    private static List<Object> values(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        for (FilterValue value : row.getValue() == null ? List.<FilterValue>of() : row.getValue()) {
            if (value != null && value.getValue() != null) {
                values.add(value.getValue());
            }
        }
        return values;
    }

    /**
     * Like patterns that match a multi-select combo's comma-separated stored text holding one of the values.
     */
    private static List<Object> storedAmong(List<Object> values) {
        List<Object> patterns = new ArrayList<>();
        for (Object value : values) {
            String v = value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            patterns.addAll(List.of(v, v + ",%", "%," + v, "%," + v + ",%"));
        }
        return patterns;
    }

    /**
     * For the like forms, the text before the value: "%" (contains, ends with) or "" (starts with); null
     * for the other compare types.
     */
    private static String like(CompareTypeEnum type) {
        switch (type) {
            case LIKE: case NOTLIKE: case MULTICOMBOBOXLIKE: case ITEMCLASSLIKE: case ITEMCLASSNOTLIKE:
            case RIGHTLIKE: case ITEMCLASSRIGHTLIKE:
                return "%";
            case LEFTLIKE: case ITEMCLASSLIFTLIKE:
                return "";
            default:
                return null;
        }
    }

    /**
     * The text after the value of a like form: "" for ends with, else "%".
     */
    private static String after(CompareTypeEnum type) {
        return type == CompareTypeEnum.RIGHTLIKE || type == CompareTypeEnum.ITEMCLASSRIGHTLIKE ? "" : "%";
    }

    /**
     * The QFilter / script operator of a compare type; equal and not equal with several values become in
     * and not in.
     */
    private static String cp(CompareTypeEnum type, int valueCount) {
        switch (type) {
            case EQUAL: case ITEMCLASSEQUALS:
                return valueCount > 1 ? "in" : "=";
            case NOTEQUAL: case ITEMCLASSNOTEQUALS:
                return valueCount > 1 ? "not in" : "!=";
            case GREATER:
                return ">";
            case GREATEROREQUAL:
                return ">=";
            case LESS:
                return "<";
            case LESSOREQUAL:
                return "<=";
            case NOTLIKE: case ITEMCLASSNOTLIKE:
                return "not like";
            case IN: case ORGIN: case OPTIONVALUEFILTER:
                return "in";
            case ISNULL:
                return "is null";
            case ISNOTNULL:
                return "is not null";
            default:
                return "like";
        }
    }

    /**
     * One row as "field op value"; several like values are joined with or (not like: and).
     */
    private static String rowScript(SimpleFilterRow row, IDataEntityProperty prop) {
        String f = row.getFieldName();
        CompareTypeEnum type = compareType(row.getCompareType());
        boolean plain = FilterField.numberType(prop) != 0 || FilterField.isDate(prop);
        if (type == CompareTypeEnum.ISNULL) {
            return plain ? f + " is null" : "(" + f + " is null or " + f + " = '')";
        } else if (type == CompareTypeEnum.ISNOTNULL) {
            return plain ? f + " is not null" : "(" + f + " is not null and " + f + " != '')";
        }
        List<Object> values = values(row);
        if (values.isEmpty()) {
            return "1 = 1";
        }
        String cp = cp(type, values.size());
        String before = like(type);
        if (before != null) {
            List<String> parts = new ArrayList<>();
            for (Object value : values) {
                parts.add(f + " " + cp + " " + quote(before + format(value, prop) + after(type)));
            }
            String joined = String.join(cp.startsWith("not") ? " and " : " or ", parts);
            return parts.size() > 1 ? "(" + joined + ")" : joined;
        }
        List<String> literals = new ArrayList<>();
        for (Object value : values) {
            literals.add(literal(value, prop));
        }
        return cp.endsWith("in") ? f + " " + cp + " (" + String.join(", ", literals) + ")"
                : f + " " + cp + " " + literals.get(0);
    }

    /**
     * A value as a script literal: unquoted for numbers on a numeric (or unknown) property, else quoted.
     */
    private static String literal(Object value, IDataEntityProperty prop) {
        boolean numeric = prop == null ? value instanceof Number : FilterField.numberType(prop) != 0;
        if (numeric) {
            try {
                return new BigDecimal(value.toString().trim()).toPlainString();
            } catch (NumberFormatException e) {
                // not a number: quoted below
            }
        }
        return quote(format(value, prop));
    }

    private static String format(Object value, IDataEntityProperty prop) {
        if (value instanceof Date) {
            boolean day = prop instanceof DateProp || prop == null && !(value instanceof java.sql.Timestamp);
            return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
