// Stand-in for the platform's FlexEntityMetaUtils: flex types and their items, read once from classpath JSON metadata/flex/<id>.json.
package kd.bos.entity.flex;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 弹性域元数据工具。
 *
 * <p>File format: {@code {"formNumber":"bd_flexform","flexDataTable":"t_flexdata","properties":[
 * {"number":"A01","flexField":"f0001","valueType":"1","valueSource":"demo_customer",
 * "dataType":"{\"type\":\"varchar\"}","cusDisplayProperty":null}, ...]}}.
 */
public class FlexEntityMetaUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<Integer, JsonNode> FILES = new HashMap<>();

    /**
     * The flex type, null when it has no metadata.
     */
    public static FlexType getFlexType(int flexTypeId) {
        JsonNode root = load(flexTypeId);
        if (root == null) {
            return null;
        }
        FlexType flexType = new FlexType();
        flexType.setFormNumber(text(root, "formNumber"));
        flexType.setFlexDataTable(text(root, "flexDataTable"));
        return flexType;
    }

    /**
     * The flex type's items, empty when it has no metadata.
     */
    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        JsonNode root = load(flexTypeId);
        if (root == null) {
            return Collections.emptyList();
        }
        List<FlexProperty> properties = new ArrayList<>();
        for (JsonNode node : root.path("properties")) {
            FlexProperty property = new FlexProperty();
            property.setNumber(text(node, "number"));
            property.setFlexField(text(node, "flexField"));
            property.setValueType(text(node, "valueType"));
            property.setValueSource(text(node, "valueSource"));
            JsonNode dataType = node.get("dataType");
            property.setDataType(dataType == null || dataType.isNull() ? null
                    : dataType.isTextual() ? dataType.asText() : dataType.toString());
            property.getDisplayStyle().setCusDisplayProperty(text(node, "cusDisplayProperty"));
            properties.add(property);
        }
        return properties;
    }

    /**
     * A property named {@code name} for the item's values: base data (value type "1", the value
     * source's entity), assistant data (value type "2", bos_assistantdata_detail), a decimal for
     * data type "decimal", else text.
     */
    public static DynamicProperty createProperty(String name, FlexProperty flexProperty) {
        String valueType = flexProperty.getValueType();
        if ("1".equals(valueType) || "2".equals(valueType)) {
            BasedataProp property = new BasedataProp();
            property.setName(name);
            property.setBaseEntityId("1".equals(valueType) ? flexProperty.getValueSource() : "bos_assistantdata_detail");
            return property;
        }
        if (isDecimal(flexProperty.getDataType())) {
            return new DynamicProperty(name, Types.DECIMAL);
        }
        TextProp property = new TextProp();
        property.setName(name);
        return property;
    }

    private static boolean isDecimal(String dataType) {
        if (dataType == null || dataType.isBlank()) {
            return false;
        }
        try {
            return "decimal".equals(MAPPER.readTree(dataType).path("type").asText());
        } catch (IOException e) {
            return false;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static synchronized JsonNode load(int flexTypeId) {
        if (!FILES.containsKey(flexTypeId)) {
            String path = "metadata/flex/" + flexTypeId + ".json";
            try (InputStream in = FlexEntityMetaUtils.class.getClassLoader().getResourceAsStream(path)) {
                FILES.put(flexTypeId, in == null ? null : MAPPER.readTree(in));
            } catch (IOException e) {
                throw new UncheckedIOException("Bad flex metadata " + path, e);
            }
        }
        return FILES.get(flexTypeId);
    }
}
