// Stand-in for the platform's parsed formula: the tree of the SQL-like filter language and its evaluation.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A parsed expression: and, or, not, brackets, comparisons, [not] like, [not] in, is [not] null,
 * literals, identifiers and the functions trim, EMPTY_TO_TEXT and NUMBER.
 */
public final class Expression {

    /** A tree node, evaluated against named values. */
    private interface Node {
        Object eval(Map<String, Object> vars);
    }

    private final Node root;
    private final Set<String> vars;

    private Expression(Node root, Set<String> vars) {
        this.root = root;
        this.vars = Collections.unmodifiableSet(vars);
    }

    /** Parses the text; null for a blank text. Throws IllegalArgumentException on bad syntax. */
    public static Expression parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Parser p = new Parser(text);
        Node n = p.or();
        if (p.peek().kind != 'e') {
            throw p.error();
        }
        return new Expression(n, p.vars);
    }

    /** Evaluates with the given named values (a missing name reads as null). */
    public Object eval(Map<String, Object> values) {
        return root.eval(values == null ? Collections.emptyMap() : values);
    }

    /** The identifiers the expression reads. */
    public Set<String> getVars() {
        return vars;
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    /**
     * The value as a BigDecimal, or null when it is not a number.
     */
    public static BigDecimal toNumber(Object v) {
        try {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            } else if (v instanceof BigInteger) {
                return new BigDecimal((BigInteger) v);
            } else if (v instanceof Double || v instanceof Float) {
                return new BigDecimal(v.toString());
            } else if (v instanceof Number) {
                return BigDecimal.valueOf(((Number) v).longValue());
            } else if (v instanceof String && !((String) v).trim().isEmpty()) {
                return new BigDecimal(((String) v).trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * A date, or a date text "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" as a date; null otherwise.
     */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Compares two non-null values: numerically, by time, or as strings. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    private static boolean compareOp(String op, Object a, Object b) {
        switch (op) {
            case "=":
            case "==":
                return same(a, b);
            case "!=":
            case "<>":
                return !same(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
        }
    }

    private static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }

    private static boolean in(Object value, Object items) {
        if (items instanceof Collection) {
            for (Object item : (Collection<?>) items) {
                if (same(value, item)) {
                    return true;
                }
            }
            return false;
        } else if (items instanceof Object[]) {
            for (Object item : (Object[]) items) {
                if (same(value, item)) {
                    return true;
                }
            }
            return false;
        }
        return items != null && same(value, items);
    }

    private static Object call(String name, Object[] args) {
        switch (name) {
            case "TRIM":
                return args[0] == null ? null : args[0].toString().trim();
            case "EMPTY_TO_TEXT":
                return args[0] == null || "".equals(args[0].toString()) ? args[1] : args[0];
            default:
                return args[0] == null || args[0].toString().trim().isEmpty() ? null : toNumber(args[0]);
        }
    }

    /** One token: kind n(umber), s(tring), i(dentifier), o(perator) or e(nd). */
    private static final class Token {
        final char kind;
        final String text;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** Recursive-descent parser building the node tree. */
    private static final class Parser {
        private final String src;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;
        final Set<String> vars = new LinkedHashSet<>();

        Parser(String src) {
            this.src = src;
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw new IllegalArgumentException("Unclosed string in expression: " + src);
                        }
                        char d = src.charAt(j);
                        if (d == c) {
                            if (j + 1 < n && src.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    tokens.add(new Token('s', sb.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token('n', src.substring(i, j)));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || src.charAt(j) == '_'
                            || src.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(new Token('i', src.substring(i, j)));
                    i = j;
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")
                            || two.equals("==")) {
                        tokens.add(new Token('o', two));
                        i += 2;
                    } else if ("=<>(),-".indexOf(c) >= 0) {
                        tokens.add(new Token('o', String.valueOf(c)));
                        i++;
                    } else {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + src);
                    }
                }
            }
            tokens.add(new Token('e', ""));
        }

        Token peek() {
            return tokens.get(pos);
        }

        IllegalArgumentException error() {
            String what = peek().kind == 'e' ? "end" : "'" + peek().text + "'";
            return new IllegalArgumentException("Unexpected " + what + " in expression: " + src);
        }

        /** Consumes the keyword if it is next. */
        boolean keyword(String word) {
            if (peek().kind == 'i' && peek().text.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        /** Consumes the operator if it is next. */
        boolean op(String text) {
            if (peek().kind == 'o' && peek().text.equals(text)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String text) {
            if (!op(text)) {
                throw error();
            }
        }

        Node or() {
            Node left = and();
            while (keyword("or")) {
                Node a = left;
                Node b = and();
                left = v -> truth(a.eval(v)) || truth(b.eval(v));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (keyword("and")) {
                Node a = left;
                Node b = not();
                left = v -> truth(a.eval(v)) && truth(b.eval(v));
            }
            return left;
        }

        Node not() {
            if (keyword("not")) {
                Node n = not();
                return v -> !truth(n.eval(v));
            }
            return comparison();
        }

        Node comparison() {
            Node left = unary();
            Token t = peek();
            if (t.kind == 'o' && Set.of("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(t.text)) {
                pos++;
                Node right = unary();
                return v -> compareOp(t.text, left.eval(v), right.eval(v));
            }
            if (keyword("is")) {
                boolean negate = keyword("not");
                if (!keyword("null")) {
                    throw error();
                }
                return v -> (left.eval(v) == null) != negate;
            }
            boolean negate = false;
            Token after = tokens.get(Math.min(pos + 1, tokens.size() - 1));
            if (t.kind == 'i' && t.text.equalsIgnoreCase("not") && after.kind == 'i'
                    && (after.text.equalsIgnoreCase("like") || after.text.equalsIgnoreCase("in"))) {
                pos++;
                negate = true;
            }
            boolean neg = negate;
            if (keyword("like")) {
                Node pattern = unary();
                return v -> neg != like(left.eval(v), pattern.eval(v));
            }
            if (keyword("in")) {
                Node items;
                if (op("(")) {
                    List<Node> list = arguments();
                    items = v -> {
                        List<Object> values = new ArrayList<>(list.size());
                        for (Node item : list) {
                            values.add(item.eval(v));
                        }
                        return values;
                    };
                } else {
                    items = unary();
                }
                return v -> neg != in(left.eval(v), items.eval(v));
            }
            if (negate) {
                throw error();
            }
            return left;
        }

        Node unary() {
            if (op("-")) {
                Node n = unary();
                return v -> {
                    BigDecimal d = toNumber(n.eval(v));
                    return d == null ? null : d.negate();
                };
            }
            return primary();
        }

        /** Comma-separated expressions up to the closing bracket (the opening one is consumed). */
        List<Node> arguments() {
            List<Node> list = new ArrayList<>();
            if (op(")")) {
                return list;
            }
            do {
                list.add(or());
            } while (op(","));
            expect(")");
            return list;
        }

        Node primary() {
            Token t = peek();
            if (t.kind == 'n') {
                pos++;
                BigDecimal d;
                try {
                    d = new BigDecimal(t.text);
                } catch (NumberFormatException e) {
                    throw error();
                }
                return v -> d;
            } else if (t.kind == 's') {
                pos++;
                return v -> t.text;
            } else if (op("(")) {
                Node n = or();
                expect(")");
                return n;
            } else if (t.kind != 'i') {
                throw error();
            }
            String word = t.text.toLowerCase();
            if (word.equals("true") || word.equals("false")) {
                pos++;
                Boolean b = Boolean.valueOf(word);
                return v -> b;
            } else if (word.equals("null")) {
                pos++;
                return v -> null;
            } else if (Set.of("and", "or", "not", "like", "in", "is").contains(word)) {
                throw error();
            }
            pos++;
            if (op("(")) {
                String name = t.text.toUpperCase();
                List<Node> args = arguments();
                int arity = name.equals("EMPTY_TO_TEXT") ? 2 : 1;
                if (!Set.of("TRIM", "EMPTY_TO_TEXT", "NUMBER").contains(name)) {
                    throw new IllegalArgumentException("Unknown function " + t.text + " in expression: " + src);
                } else if (args.size() != arity) {
                    throw new IllegalArgumentException("Function " + t.text + " takes " + arity
                            + " argument(s) in expression: " + src);
                }
                return v -> {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = args.get(i).eval(v);
                    }
                    return call(name, values);
                };
            }
            String name = t.text;
            vars.add(name);
            return v -> v.get(name);
        }
    }

    @Override
    public String toString() {
        return "Expression" + vars;
    }
}
