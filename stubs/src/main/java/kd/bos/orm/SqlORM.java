// Stand-in for the platform's ORM implementation: turns entity property paths and QFilters into SQL on the H2 tables.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Entity queries over the table conventions: an entity is table {@code <number>} keyed by its primary key; an
 * entry {@code e} is table {@code <table>_e} (id, fid = owner id); a multi base data property {@code m} is table
 * {@code <table>_m} (fid, fbasedataid); a base data column holds the referenced id and {@code prop.x} left-joins
 * the referenced entity's table.
 */
public class SqlORM implements ORM {
    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new KDBizException("No metadata for entity: " + entityName);
        }
        return query(algoKey, type, selectFields, filters, 0);
    }

    /**
     * Selects "path", "path as alias" or "'text' as alias" items (comma separated) of the type's records that
     * meet all filters, at most limit rows when limit &gt; 0; fields are named by alias, else by the path as written.
     */
    public DataSet query(String algoKey, MainEntityType type, String selectFields, QFilter[] filters, int limit) {
        Query q = new Query(type);
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        List<Object> selectParams = new ArrayList<>();
        for (String item : (selectFields == null ? "" : selectFields).split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
            Matcher m = AS.matcher(item.trim());
            String expr = m.matches() ? m.group(1).trim() : item.trim();
            if (expr.isEmpty()) {
                continue;
            }
            select.append(names.isEmpty() ? "" : ", ");
            if (expr.length() > 1 && expr.startsWith("'") && expr.endsWith("'")) {
                select.append("cast(? as varchar)");
                selectParams.add(expr.substring(1, expr.length() - 1).replace("''", "'"));
            } else {
                select.append(q.resolve(expr).sql);
            }
            select.append(" as c").append(names.size());
            names.add(m.matches() ? m.group(2) : expr);
        }
        if (names.isEmpty()) {
            throw new KDBizException("No select fields for entity: " + type.getName());
        }
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.add(q.condition(filter));
            }
        }
        SqlBuilder sql = new SqlBuilder().append("select " + select, selectParams.toArray())
                .append(" from " + q.from, q.fromParams.toArray());
        sql.append(where.isEmpty() ? "" : " where " + String.join(" and ", where), q.whereParams.toArray());
        if (limit > 0) {
            sql.append(" limit ?", limit);
        }
        DataSet ds = DB.queryDataSet(algoKey, null, sql);
        DataType[] types = ds.getRowMeta().getTypes().toArray(new DataType[0]);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[types.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(),
                RowMetaFactory.createRowMeta(names.toArray(new String[0]), types));
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection list = new DynamicObjectCollection();
        RowMeta meta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(null);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                obj.set(meta.getFieldName(i), row.get(i));
            }
            list.add(obj);
        }
        return list;
    }

    /**
     * A resolved path: its SQL column and the property it ends at.
     */
    private record Col(String sql, IDataEntityProperty prop) {
    }

    /**
     * The joins and parameters of one query.
     */
    private static final class Query {
        private final IDataEntityType root;
        private final StringBuilder from = new StringBuilder();
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> fromParams = new ArrayList<>();
        private final List<Object> whereParams = new ArrayList<>();

        Query(IDataEntityType root) {
            this.root = root;
            from.append(name(root.getName())).append(" t0");
        }

        /**
         * The column of a property path, joining the tables it passes through.
         */
        Col resolve(String path) {
            String[] segs = path.trim().split("\\.");
            IDataEntityType type = root;
            String alias = "t0";
            String table = root.getName();
            for (int i = 0; i < segs.length; i++) {
                String seg = name(segs[i]);
                String key = alias + "." + seg;
                boolean last = i == segs.length - 1;
                IDataEntityProperty prop = type == null ? null : type.getProperties().get(seg);
                if (type != null && prop == null && !seg.equalsIgnoreCase(pk(type))) {
                    throw new KDBizException("Property " + path + " not found on entity " + root.getName());
                } else if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                    String child = join(key, table + "_" + seg, "%s.fid = " + alias + "." + pk(type));
                    if (prop instanceof MulBasedataProp
                            && (last || i == segs.length - 2 && "fbasedataid".equalsIgnoreCase(segs[i + 1]))) {
                        return new Col(child + ".fbasedataid", prop);
                    } else if (prop instanceof EntryProp) {
                        type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                        alias = child;
                        table = table + "_" + seg;
                        if (last) {
                            return new Col(alias + "." + pk(type), type.getPrimaryKey());
                        }
                        continue;
                    }
                    table = ((MulBasedataProp) prop).getBaseEntityId();
                    type = EntityMetadataCache.getDataEntityType(table);
                    alias = join(key + ">", table, "%s." + pk(type) + " = " + child + ".fbasedataid");
                } else if (prop instanceof ItemClassProp && !last) {
                    return itemColumn(type, (ItemClassProp) prop, alias, segs, i);
                } else if (prop instanceof IBasedataField && !last) {
                    IDataEntityType ref = ((IBasedataField) prop).getComplexType();
                    if (i == segs.length - 2 && segs[i + 1].equalsIgnoreCase(pk(ref))) {
                        return new Col(alias + "." + seg, prop);
                    }
                    table = ref != null ? ref.getName() : ((BasedataProp) prop).getBaseEntityId();
                    alias = join(key, table, "%s." + pk(ref) + " = " + alias + "." + seg);
                    type = ref;
                } else if (last) {
                    return new Col(alias + "." + seg, prop != null || type == null ? prop : type.getPrimaryKey());
                } else {
                    throw new KDBizException("Property " + path + " not found on entity " + root.getName());
                }
            }
            throw new KDBizException("Property " + path + " not found on entity " + root.getName());
        }

        /**
         * "item.x" of an item-class property: x of whichever allowed entity the row's type property names.
         */
        private Col itemColumn(IDataEntityType type, ItemClassProp prop, String alias, String[] segs, int i) {
            String x = name(segs[segs.length - 1]);
            IDataEntityProperty typeProp = type.getProperties().get(prop.getTypePropName());
            if (segs.length != i + 2 || !(typeProp instanceof ItemClassTypeProp)) {
                throw new KDBizException("Property " + String.join(".", segs) + " not supported on " + root.getName());
            }
            List<String> columns = new ArrayList<>();
            IDataEntityProperty end = null;
            for (String entity : ((ItemClassTypeProp) typeProp).getBaseEntityIds()) {
                IDataEntityType ref = EntityMetadataCache.getDataEntityType(entity);
                String on = "%s." + pk(ref) + " = " + alias + "." + prop.getName() + " and " + alias + "."
                        + typeProp.getName() + " = ?";
                columns.add(join(alias + "." + prop.getName() + ">" + entity, entity, on, entity) + "." + x);
                end = end == null && ref != null ? ref.getProperties().get(x) : end;
            }
            return new Col(columns.size() == 1 ? columns.get(0) : "coalesce(" + String.join(", ", columns) + ")", end);
        }

        /**
         * Left-joins the table once for the key; returns its alias.
         */
        private String join(String key, String table, String on, Object... params) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                from.append(" left join ").append(name(table)).append(' ').append(alias).append(" on ")
                        .append(String.format(on, alias));
                fromParams.addAll(List.of(params));
            }
            return alias;
        }

        /**
         * The SQL condition of a filter; its values become parameters typed from the property.
         */
        String condition(QFilter filter) {
            Col col = resolve(filter.getProperty());
            String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
            Object value = filter.getValue();
            boolean many = value instanceof Collection || value != null && value.getClass().isArray();
            if (value == null && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) {
                cp = cp.equals("=") ? "is null" : "is not null";
            } else if (many && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) {
                cp = cp.equals("=") ? "in" : "not in";
            }
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (many) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            values.removeIf(v -> v == null);
            switch (cp) {
                case "is null":
                case "is not null":
                    return col.sql + " " + cp;
                case "in":
                case "not in":
                    if (values.isEmpty()) {
                        return cp.equals("in") ? "1 = 0" : "1 = 1";
                    }
                    values.replaceAll(v -> FilterField.toPropertyType(col.prop, v));
                    whereParams.addAll(values);
                    return col.sql + " " + cp + " (" + "?, ".repeat(values.size() - 1) + "?)";
                case "like":
                case "not like":
                    List<String> parts = new ArrayList<>();
                    for (Object v : values) {
                        parts.add(col.sql + " " + cp + " ?");
                        whereParams.add(v.toString());
                    }
                    String joined = String.join(cp.equals("like") ? " or " : " and ", parts);
                    return parts.isEmpty() ? "1 = 0" : "(" + joined + ")";
                case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=":
                    if (values.size() != 1) {
                        throw new KDBizException("Filter " + filter + " needs one value");
                    }
                    whereParams.add(FilterField.toPropertyType(col.prop, values.get(0)));
                    return col.sql + " " + cp + " ?";
                default:
                    throw new KDBizException("Unsupported compare " + filter.getCP() + " in filter " + filter);
            }
        }

        private static String pk(IDataEntityType type) {
            return type == null || type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        }

        private static String name(String text) {
            if (text == null || !NAME.matcher(text.trim()).matches()) {
                throw new KDBizException("Not a table or column name: " + text);
            }
            return text.trim();
        }
    }
}
