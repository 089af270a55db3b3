// Stand-in for the platform's ControlTypes: builds a report form's control tree from its runtime metadata JSON.
package kd.bos.form;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.report.ReportForm;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;

/**
 * 控件类型。
 *
 * <p>Controls: {@code {"type":"ReportForm"|"Container"|"ReportList"|other, "key":..., "items":[...]}};
 * a ReportList also has "queryPlugin", "extPlugins" (class names) and "columns". Columns:
 * {@code {"type":"ReportColumn"|"DecimalReportColumn"|"MulBasedataReportColumn"|"FlexReportColumn"
 * |"ReportColumnGroup"|"ReportOperationColumn", "fieldKey", "fieldType", "caption", "dataIndex",
 * "displayProp", "refBasedataProp", "entityId", "width", "freeze", "hide", "summary",
 * "expandBaseProp", "children"}}.
 */
public class ControlTypes {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The root control of the JSON, a ReportForm for a report form.
     */
    public static Object fromJsonString(String json) {
        try {
            return control(MAPPER.readTree(json));
        } catch (IOException e) {
            throw new UncheckedIOException("Bad form metadata", e);
        }
    }

    private static Control control(JsonNode node) {
        String type = node.path("type").asText();
        Control control;
        if ("ReportList".equals(type)) {
            ReportList list = new ReportList();
            list.setQueryPluginClassName(text(node, "queryPlugin"));
            for (JsonNode plugin : node.path("extPlugins")) {
                list.getReportExtPlugins().add(new Plugin(plugin.asText()));
            }
            columns(node.path("columns"), list.getColumns());
            control = list;
        } else if ("ReportForm".equals(type) || "Container".equals(type) || node.has("items")) {
            Container container = "ReportForm".equals(type) ? new ReportForm() : new Container();
            for (JsonNode item : node.path("items")) {
                container.getItems().add(control(item));
            }
            control = container;
        } else {
            control = new Control();
        }
        control.setKey(text(node, "key"));
        return control;
    }

    private static void columns(JsonNode nodes, List<AbstractReportColumn> columns) {
        for (JsonNode node : nodes) {
            columns.add(column(node));
        }
    }

    private static AbstractReportColumn column(JsonNode node) {
        String type = node.path("type").asText("ReportColumn");
        switch (type) {
            case "ReportColumnGroup":
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(text(node, "fieldKey"));
                group.setCaption(locale(node, "caption"));
                columns(node.path("children"), group.getChildren());
                return group;
            case "ReportOperationColumn":
                ReportOperationColumn operation = new ReportOperationColumn();
                operation.setFieldKey(text(node, "fieldKey"));
                return operation;
            case "DecimalReportColumn":
                DecimalReportColumn decimal = new DecimalReportColumn();
                decimal.setSummary(node.path("summary").asInt());
                return fill(decimal, node);
            case "FlexReportColumn":
                FlexReportColumn flex = new FlexReportColumn();
                flex.setExpandBaseProp(node.path("expandBaseProp").asBoolean());
                return fill(flex, node);
            case "MulBasedataReportColumn":
                return fill(new MulBasedataReportColumn(), node);
            case "ReportColumn":
                return fill(new ReportColumn(), node);
            default:
                throw new IllegalArgumentException("Unknown report column type: " + type);
        }
    }

    private static ReportColumn fill(ReportColumn column, JsonNode node) {
        column.setFieldKey(text(node, "fieldKey"));
        column.setFieldType(text(node, "fieldType"));
        column.setCaption(locale(node, "caption"));
        column.setDateIndex(text(node, "dataIndex"));
        column.setDisplayProp(text(node, "displayProp"));
        column.setRefBasedataProp(text(node, "refBasedataProp"));
        column.setEntityId(text(node, "entityId"));
        column.setWidth(locale(node, "width"));
        column.setFreeze(node.path("freeze").asBoolean());
        column.setHide(node.path("hide").asBoolean());
        return column;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static LocaleString locale(JsonNode node, String field) {
        String text = text(node, field);
        return text == null ? null : new LocaleString(text);
    }
}
