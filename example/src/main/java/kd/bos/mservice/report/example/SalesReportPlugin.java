/*
 * The example report's query plugin: reads the sales orders from example-sales.csv on the
 * classpath and reports its progress while it does.
 */
package kd.bos.mservice.report.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 示例报表取数插件：销售订单。
 */
public class SalesReportPlugin extends AbstractReportListDataPlugin {

    /**
     * Reads the whole file into a list before building the data set, so the rows come back in the
     * file's line order.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<Object[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/example-sales.csv"), StandardCharsets.UTF_8))) {
            // Skips the header line. Each later line is split on commas into bill number, customer
            // and amount, and the amount is parsed as BigDecimal so that summaries add exactly.
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cells = line.split(",");
                rows.add(new Object[]{cells[0], cells[1], new BigDecimal(cells[2])});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Progress set here is stored for the page in the report cache, where the host can read it
        // while the query is still running.
        getProgressRecorder().setProgress(50);
        // The names and types must line up with the positions in each Object[] built above. The
        // names are the field keys that the example's columns read.
        return Algo.create(getClass().getName()).createDataSet(rows.iterator(), RowMetaFactory.createRowMeta(
                new String[]{"billno", "customer", "amount"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.BigDecimalType}));
    }
}
