// Stand-in for the platform's FormulaEngine: evaluates a parsed filter expression against named values.
package kd.bos.formula;

import java.util.Map;

/**
 * Formula evaluation.
 */
public class FormulaEngine {

    /**
     * Evaluates a tree from BOSExpression.getExpr() (or an expression text); boolean expressions
     * give Boolean. A null tree gives null.
     */
    public static Object execExcelFormula(Object expr, Map<String, Object> vars) {
        if (expr == null) {
            return null;
        } else if (expr instanceof String) {
            Expression parsed = Expression.parse((String) expr);
            return parsed == null ? null : parsed.eval(vars);
        } else if (expr instanceof Expression) {
            return ((Expression) expr).eval(vars);
        }
        throw new IllegalArgumentException("Not an expression: " + expr);
    }
}
