// Stand-in for the platform's BOSExpression: parses an expression text and lists the names it reads.
package kd.bos.entity.formula;

import java.util.Collections;
import java.util.Set;

import kd.bos.formula.Expression;

/**
 * A parsed expression text.
 */
public class BOSExpression {
    private final String text;
    private final Expression expr;

    public BOSExpression(String text) {
        this.text = text;
        this.expr = Expression.parse(text);
    }

    /** The parsed tree, or null when the text is blank. */
    public Object getExpr() {
        return expr;
    }

    /** The identifiers the expression reads (not function names or keywords). */
    public Set<String> getVars() {
        return expr == null ? Collections.emptySet() : expr.getVars();
    }

    @Override
    public String toString() {
        return text;
    }
}
