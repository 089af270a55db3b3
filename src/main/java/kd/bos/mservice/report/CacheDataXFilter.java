/*
 * Filters a DataSet row by row with a formula expression, running the work as an AlgoX job. The
 * input DataSet is wrapped as the job's input, a FormulaFilter is applied, and the surviving rows
 * are written to an output that keeps the input's row meta; committing the session runs the job
 * and the result is read back by output id. FormulaFilter is Serializable, so it carries only the
 * filter text and the alias map; the parsed expression and the column indexes are rebuilt lazily
 * inside whichever instance runs test.
 */
package kd.bos.mservice.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;

class CacheDataXFilter extends CacheDataFilter {

    @Override
    protected DataSet doFilter(DataSet dataSet, Map<String, JoinRefColumn> joinColumnMap, String filter) {
        // A blank filter (null, empty or whitespace) returns the very same DataSet instance, and
        // no AlgoX session is created.
        if (StringUtils.isBlank(filter)) {
            return dataSet;
        }
        // The key uses the runtime class name, so a subclass gets its own session key.
        String algoKey = getClass().getName() + "#doFilter";
        JobSession session = AlgoX.createSession(algoKey, "doFilter");
        DataSetInput input = new DataSetInput(dataSet);
        DataSetX datasetX = session.fromInput(input);

        if (StringUtils.isNotBlank(filter)) {
            Map<String, String> alias = buildFieldKeyToAliasMap(joinColumnMap);
            datasetX = datasetX.filter(new FormulaFilter(filter, alias));
        }
        
        // Filtering drops rows but not columns, so the output reuses the input row meta; its id is
        // taken before output is wired so the result can be found after commit.
        DataSetOutput output = new DataSetOutput(dataSet.getRowMeta());
        String outputId = output.getId();
        datasetX.output(output);
        
        // The output DataSet is read only after commit has run the job, which waits up to 90
        // seconds.
        session.commit(90, TimeUnit.SECONDS);
        return session.readDataSet(outputId);
    }

    /**
     * Only filter and fullKeyToAlias travel with the serialized function; expression and
     * fieldIndexs are transient, null after deserialization, and are built on first use.
     */
    static class FormulaFilter extends FilterFunction implements Serializable {
        private String filter;
        private Map<String, String> fullKeyToAlias;
        private transient BOSExpression expression;
        private transient Map<String, Integer> fieldIndexs = null;

        public FormulaFilter(String filter, Map<String, String> fullKeyToAlias) {
            this.filter = filter;
            this.fullKeyToAlias = fullKeyToAlias;
        }

        @Override
        public boolean test(RowX rowX) {
            // If the filter text yields no expression, every row is accepted.
            if (getExpression().getExpr() == null) {
                return true;
            }
            Map<String, Object> ctx = getVarVals(rowX);

            // The result is unboxed as a Boolean, so the formula must evaluate to true or false.
            return (Boolean) FormulaEngine.execExcelFormula(getExpression().getExpr(), ctx);
        }

        /**
         * The context is keyed by the formula's own variable names, even when an alias was used to
         * find the column; each value is read from the row at the cached index.
         */
        private Map<String, Object> getVarVals(RowX rowX) {
            Map<String, Integer> indexs = getFieldIndexs();
            Map<String, Object> varValues = new HashMap<>(indexs.size());
            for (Map.Entry<String, Integer> var : indexs.entrySet()) {
                varValues.put(var.getKey(), rowX.get(var.getValue()));
            }
            return varValues;
        }

        private BOSExpression getExpression() {
            if (expression == null) {
                expression = new BOSExpression(filter);
            }
            return expression;
        }

        /**
         * Built once per instance: each variable is mapped through fullKeyToAlias (falling back to
         * the variable itself) and then to its index in the source row meta. For example, variable
         * "a.b" with alias "f1" is stored as "a.b" holding the index of column f1. An expression
         * without variables gives an empty map, so test evaluates with an empty context.
         */
        private Map<String, Integer> getFieldIndexs() {
            BOSExpression expr = getExpression();
            if (fieldIndexs == null) {
                if (expr.getVars() != null && !expr.getVars().isEmpty()) {
                    fieldIndexs = new HashMap<>(expr.getVars().size());
                    RowMeta rowMeta = getSourceRowMeta();
                    for (String var : expr.getVars()) {
                        String key = var;
                        String alias = fullKeyToAlias.get(var);
                        if (alias != null) {
                            key = alias;
                        }
                        fieldIndexs.put(var, rowMeta.getFieldIndex(key));
                    }
                } else {
                    fieldIndexs = new HashMap<>(0);
                }

            }
            return fieldIndexs;
        }

    }
}
