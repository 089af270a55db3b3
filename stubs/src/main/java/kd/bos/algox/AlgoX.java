// Stand-in for the platform's AlgoX: job sessions that run in-process on the DataSet engine.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

/**
 * Creates AlgoX job sessions.
 */
public class AlgoX {

    /**
     * In this stub, key and name are ignored and each call gives a new in-process session. The
     * platform uses them to identify the job it runs.
     */
    public static JobSession createSession(String key, String name) {
        return new Session();
    }

    /** A job: the outputs to fill, each with the step that feeds it. */
    private static final class Session implements JobSession {
        private final Map<DataSetOutput, Step> outputs = new HashMap<>();
        private final Map<String, DataSet> results = new HashMap<>();

        @Override
        public DataSetX fromInput(DataSetInput input) {
            return new Step(this, input.getDataSet(), new ArrayList<>());
        }

        /**
         * In this stub, timeout and unit are ignored and every step runs at once on the calling
         * thread. The platform instead submits the job and waits no longer than the given time.
         */
        @Override
        public void commit(int timeout, TimeUnit unit) {
            for (Map.Entry<DataSetOutput, Step> e : outputs.entrySet()) {
                results.put(e.getKey().getId(), e.getValue().run());
            }
        }

        @Override
        public DataSet readDataSet(String outputId) {
            DataSet ds = results.get(outputId);
            if (ds == null) {
                throw new AlgoException("No output dataset: " + outputId);
            }
            return ds.copy();
        }
    }

    /** A data set of the job: its input and the filters applied to it, in order. */
    private static final class Step implements DataSetX {
        private final Session session;
        private final DataSet input;
        private final List<FilterFunction> filters;

        Step(Session session, DataSet input, List<FilterFunction> filters) {
            this.session = session;
            this.input = input;
            this.filters = filters;
        }

        @Override
        public DataSetX filter(FilterFunction func) {
            List<FilterFunction> more = new ArrayList<>(filters);
            more.add(func);
            return new Step(session, input, more);
        }

        @Override
        public void output(DataSetOutput output) {
            session.outputs.put(output, this);
        }

        DataSet run() {
            DataSet ds = input.copy();
            for (FilterFunction f : filters) {
                f.setSourceRowMeta(ds.getRowMeta());
                ds = ds.filter(new kd.bos.algo.FilterFunction() {
                    @Override
                    public boolean test(Row row) {
                        return f.test(row::get);
                    }
                });
            }
            return ds;
        }
    }
}
