// Stand-in for the platform's DataSet implementation: rows held in memory, with a cursor.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.Expression;

/**
 * A DataSet over a list of value arrays. The arrays are never changed, so sets may share them.
 */
class MemDataSet implements DataSet {
    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$");

    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        List<Object[]> kept = rows;
        int max = hint == null ? 0 : hint.allowMaxRows;
        if (max > 0 && rows.size() > max) {
            if (hint.throwWhenExceed) {
                throw new AlgoException("DataSetCache exceed allow max rows: " + max);
            }
            kept = rows.subList(0, max);
        }
        Cached cached = new Cached(UUID.randomUUID().toString(), meta, new ArrayList<>(kept));
        Algo.CACHE.put(cached.id, cached);
        return cached;
    }

    /**
     * The body is empty in this stub, so a closed set can still be read. The platform's DataSet
     * releases its resources on close and is not meant to be used afterwards.
     */
    @Override
    public void close() {
        // Nothing to release: the rows are plain memory shared with derived sets.
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public DataSet distinct() {
        Set<List<String>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        for (Object[] r : rows) {
            if (seen.add(key(r, all))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        func.setSourceRowMeta(meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (func.test(new MemRow(meta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        Expression e = Expression.parse(expr);
        if (e == null) {
            return copy();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Map<String, Object> vars = new HashMap<>();
            for (String var : e.getVars()) {
                if (params != null && params.containsKey(var)) {
                    vars.put(var, params.get(var));
                } else {
                    int i = meta.getFieldIndex(var, false);
                    vars.put(var, i < 0 ? null : r[i]);
                }
            }
            if (Boolean.TRUE.equals(e.eval(vars))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining(this, of(other), type == JoinType.LEFT);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && parts[parts.length - 1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> compareValues(a[i], b[i]);
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (order != null) {
            out.sort(order);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet range(int start, int length) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, (int) Math.min((long) from + Math.max(0, length), rows.size()));
        return new MemDataSet(meta, new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public DataSet select(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(splitTopLevel(item));
        }
        int n = list.size();
        Field[] fields = new Field[n];
        int[] index = new int[n];
        Expression[] exprs = new Expression[n];
        for (int k = 0; k < n; k++) {
            String[] sa = sourceAndAlias(list.get(k));
            index[k] = meta.getFieldIndex(sa[0], false);
            if (index[k] >= 0) {
                fields[k] = new Field(sa[1], meta.getFields()[index[k]].getDataType());
            } else {
                exprs[k] = Expression.parse(sa[0]);
                if (exprs[k] == null) {
                    throw new AlgoException("Bad select item: " + list.get(k));
                }
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[n];
            for (int k = 0; k < n; k++) {
                if (exprs[k] == null) {
                    o[k] = r[index[k]];
                } else {
                    Map<String, Object> vars = new HashMap<>();
                    for (String var : exprs[k].getVars()) {
                        vars.put(var, r[meta.getFieldIndex(var)]);
                    }
                    o[k] = exprs[k].eval(vars);
                }
            }
            out.add(o);
        }
        for (int k = 0; k < n; k++) {
            if (fields[k] == null) {
                Object sample = null;
                for (Object[] o : out) {
                    sample = sample == null ? o[k] : sample;
                }
                fields[k] = new Field(sourceAndAlias(list.get(k))[1], DataType.of(sample));
            }
        }
        return new MemDataSet(new MemRowMeta(fields), out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        int count = meta.getFieldCount();
        for (Object[] r : of(other).rows) {
            out.add(Arrays.copyOf(r, count));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    /** The set as a MemDataSet, reading a foreign implementation's rows from a copy. */
    static MemDataSet of(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return (MemDataSet) ds;
        }
        RowMeta m = ds.getRowMeta();
        List<Object[]> list = new ArrayList<>();
        for (Row row : ds.copy()) {
            Object[] values = new Object[m.getFieldCount()];
            Arrays.setAll(values, row::get);
            list.add(values);
        }
        return new MemDataSet(m, list);
    }

    /** Splits "a as x, b" at commas outside quotes and brackets. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    /** {source, output name} of a select item "f" or "f as a". */
    static String[] sourceAndAlias(String item) {
        Matcher m = AS.matcher(item.trim());
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {item.trim(), item.trim()};
    }

    /** A key for equality: numbers (and numeric strings) by value, other values by toString. */
    static String keyOf(Object v) {
        if (v == null) {
            return null;
        }
        BigDecimal d = Expression.toNumber(v);
        if (d != null) {
            return "#" + (d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString());
        }
        return v instanceof Date ? "@" + ((Date) v).getTime() : "$" + v;
    }

    static List<String> key(Object[] row, int[] index) {
        List<String> k = new ArrayList<>(index.length);
        for (int i : index) {
            k.add(keyOf(row[i]));
        }
        return k;
    }

    /** Ascending order: nulls first, numbers by value, dates by time, else as strings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Expression.toNumber(a).compareTo(Expression.toNumber(b));
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        } else if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A cached copy of the rows. */
    private static final class Cached implements CachedDataSet {
        final String id;
        final RowMeta meta;
        final List<Object[]> rows;

        Cached(String id, RowMeta meta, List<Object[]> rows) {
            this.id = id;
            this.meta = meta;
            this.rows = rows;
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
            return new MemDataSet(meta, rows);
        }
    }

    /** groupBy: group fields, then aggregates in the order added; groups in first-seen order. */
    private static final class Grouping implements GroupbyDataSet {
        final MemDataSet src;
        final String[] keys;
        final List<String[]> aggregates = new ArrayList<>();

        Grouping(MemDataSet src, String[] keys) {
            this.src = src;
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggregates.add(new String[] {"sum", field});
            return this;
        }

        @Override
        public GroupbyDataSet groupConcat(String field) {
            aggregates.add(new String[] {"concat", field});
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta m = src.meta;
            int[] keyIndex = new int[keys.length];
            Field[] fields = new Field[keys.length + aggregates.size()];
            for (int i = 0; i < keys.length; i++) {
                keyIndex[i] = m.getFieldIndex(keys[i]);
                fields[i] = new Field(keys[i], m.getFields()[keyIndex[i]].getDataType());
            }
            int[] aggIndex = new int[aggregates.size()];
            for (int a = 0; a < aggIndex.length; a++) {
                String[] agg = aggregates.get(a);
                aggIndex[a] = m.getFieldIndex(agg[1]);
                DataType t = m.getFields()[aggIndex[a]].getDataType();
                boolean integral = t == DataType.IntegerType || t == DataType.LongType;
                fields[keys.length + a] = new Field(agg[1], agg[0].equals("concat") ? DataType.StringType
                        : integral ? DataType.LongType : DataType.BigDecimalType);
            }
            Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : src.rows) {
                groups.computeIfAbsent(key(r, keyIndex), k -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && keys.length == 0) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : groups.values()) {
                Object[] o = new Object[fields.length];
                for (int i = 0; i < keys.length; i++) {
                    o[i] = group.get(0)[keyIndex[i]];
                }
                for (int a = 0; a < aggIndex.length; a++) {
                    o[keys.length + a] = aggregates.get(a)[0].equals("sum")
                            ? sum(group, aggIndex[a]) : concat(group, aggIndex[a]);
                }
                out.add(o);
            }
            return new MemDataSet(new MemRowMeta(fields), out);
        }

        private static Object sum(List<Object[]> group, int index) {
            BigDecimal total = null;
            boolean integral = true;
            for (Object[] r : group) {
                Object v = r[index];
                if (v == null) {
                    continue;
                }
                BigDecimal d = Expression.toNumber(v);
                if (d == null) {
                    throw new AlgoException("Cannot sum non-numeric value: " + v);
                }
                integral &= v instanceof Integer || v instanceof Long || v instanceof Short
                        || v instanceof Byte || v instanceof BigInteger;
                total = total == null ? d : total.add(d);
            }
            if (total == null) {
                return null;
            }
            return integral ? (Object) total.longValue() : total;
        }

        private static Object concat(List<Object[]> group, int index) {
            StringJoiner joiner = new StringJoiner(",");
            boolean any = false;
            for (Object[] r : group) {
                if (r[index] != null) {
                    joiner.add(r[index].toString());
                    any = true;
                }
            }
            return any ? joiner.toString() : null;
        }
    }

    /** A hash join on normalised keys; left joins keep unmatched left rows with nulls. */
    private static final class Joining implements JoinDataSet {
        final MemDataSet left;
        final MemDataSet right;
        final boolean keepUnmatched;
        final List<String[]> ons = new ArrayList<>();
        String[] fields;
        String[] leftFields;
        String[] rightFields;

        Joining(MemDataSet left, MemDataSet right, boolean keepUnmatched) {
            this.left = left;
            this.right = right;
            this.keepUnmatched = keepUnmatched;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            ons.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            this.leftFields = null;
            this.rightFields = null;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.fields = null;
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            // Output columns as (side, index, field): side 0 = left, 1 = right.
            List<int[]> columns = new ArrayList<>();
            List<Field> outFields = new ArrayList<>();
            if (fields != null) {
                for (String f : fields) {
                    String[] sa = sourceAndAlias(f);
                    int i = left.meta.getFieldIndex(sa[0], false);
                    if (i >= 0) {
                        addColumn(columns, outFields, 0, i, sa[1]);
                    } else {
                        addColumn(columns, outFields, 1, right.meta.getFieldIndex(sa[0]), sa[1]);
                    }
                }
            } else if (leftFields != null || rightFields != null) {
                String[][] sides = {leftFields == null ? new String[0] : leftFields,
                    rightFields == null ? new String[0] : rightFields};
                for (int side = 0; side < 2; side++) {
                    RowMeta m = side == 0 ? left.meta : right.meta;
                    for (String f : sides[side]) {
                        String[] sa = sourceAndAlias(f);
                        addColumn(columns, outFields, side, m.getFieldIndex(sa[0]), sa[1]);
                    }
                }
            } else {
                for (int side = 0; side < 2; side++) {
                    RowMeta m = side == 0 ? left.meta : right.meta;
                    for (int i = 0; i < m.getFieldCount(); i++) {
                        addColumn(columns, outFields, side, i, m.getFieldName(i));
                    }
                }
            }
            int[] leftKey = new int[ons.size()];
            int[] rightKey = new int[ons.size()];
            for (int k = 0; k < ons.size(); k++) {
                leftKey[k] = left.meta.getFieldIndex(ons.get(k)[0]);
                rightKey[k] = right.meta.getFieldIndex(ons.get(k)[1]);
            }
            Map<List<String>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.rows) {
                List<String> k = key(r, rightKey);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> out = new ArrayList<>();
            Object[] noMatch = new Object[right.meta.getFieldCount()];
            for (Object[] l : left.rows) {
                List<Object[]> matches = index.getOrDefault(key(l, leftKey), List.of());
                if (matches.isEmpty() && keepUnmatched) {
                    matches = List.<Object[]>of(noMatch);
                }
                for (Object[] r : matches) {
                    Object[] o = new Object[columns.size()];
                    for (int c = 0; c < o.length; c++) {
                        int[] col = columns.get(c);
                        o[c] = (col[0] == 0 ? l : r)[col[1]];
                    }
                    out.add(o);
                }
            }
            return new MemDataSet(new MemRowMeta(outFields.toArray(new Field[0])), out);
        }

        private void addColumn(List<int[]> columns, List<Field> outFields, int side, int i, String name) {
            RowMeta m = side == 0 ? left.meta : right.meta;
            columns.add(new int[] {side, i});
            outFields.add(new Field(name, m.getFields()[i].getDataType()));
        }
    }
}
