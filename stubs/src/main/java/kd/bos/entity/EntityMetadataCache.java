// Stand-in for the platform's EntityMetadataCache: entity types read once from classpath JSON metadata/entity/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

/**
 * 实体元数据缓存。
 *
 * <p>File format: {@code {"name":"demo_order","kind":"bill"|"basedata","numberProperty":"number",
 * "nameProperty":"name","dbRouteKey":"sys","properties":[{"name":"id","kind":"id"}, ...]}}.
 * Property kinds: id, text, number, integer, date, datetime, basedata, org, mulbasedata, mulcombo,
 * itemclass, itemclasstype, flex, entry (with its own "properties").
 */
public class EntityMetadataCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * The entity type of that number, null when there is no metadata for it.
     */
    public static synchronized MainEntityType getDataEntityType(String number) {
        if (number == null || number.isBlank()) {
            return null;
        }
        if (!TYPES.containsKey(number)) {
            TYPES.put(number, load(number));
        }
        return TYPES.get(number);
    }

    /**
     * Entity ids are their numbers here.
     */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    private static MainEntityType load(String number) {
        String path = "metadata/entity/" + number + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JsonNode root = MAPPER.readTree(in);
            MainEntityType type;
            if ("basedata".equals(root.path("kind").asText())) {
                BasedataEntityType basedataType = new BasedataEntityType();
                basedataType.setNumberProperty(root.path("numberProperty").asText("number"));
                basedataType.setNameProperty(root.path("nameProperty").asText("name"));
                type = basedataType;
            } else {
                type = new MainEntityType();
            }
            type.setName(root.path("name").asText(number));
            type.setDBRouteKey(root.path("dbRouteKey").asText("sys"));
            readProperties(type, root.path("properties"));
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException("Bad entity metadata " + path, e);
        }
    }

    /**
     * Adds the properties to the type, the one of kind "id" (or a new BIGINT "id") as its primary
     * key, and links each item class property to its type property.
     */
    private static void readProperties(MainEntityType type, JsonNode properties) {
        for (JsonNode node : properties) {
            DynamicProperty property = createProperty(type.getName(), node);
            type.getProperties().add(property);
            if ("id".equals(node.path("kind").asText())) {
                type.setPrimaryKey(property);
            }
        }
        if (type.getPrimaryKey() == null) {
            DynamicProperty id = new DynamicProperty("id", Types.BIGINT);
            type.getProperties().add(0, id);
            type.setPrimaryKey(id);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ItemClassProp) {
                ItemClassProp itemProp = (ItemClassProp) property;
                IDataEntityProperty typeProp = type.getProperties().get(itemProp.getTypePropName());
                if (typeProp instanceof ItemClassTypeProp) {
                    itemProp.setTypeProp((ItemClassTypeProp) typeProp);
                }
            }
        }
    }

    private static DynamicProperty createProperty(String entityName, JsonNode node) {
        String name = node.path("name").asText();
        String kind = node.path("kind").asText("text");
        DynamicProperty property;
        switch (kind) {
            case "id":
                property = new DynamicProperty(null, Types.BIGINT);
                break;
            case "text":
                property = new TextProp();
                break;
            case "number":
                property = new DynamicProperty(null, Types.DECIMAL);
                break;
            case "integer":
                property = new DynamicProperty(null, Types.INTEGER);
                break;
            case "date":
                property = new DateProp();
                break;
            case "datetime":
                property = new DateTimeProp();
                break;
            case "basedata":
            case "org":
                BasedataProp basedataProp = "org".equals(kind) ? new OrgProp() : new BasedataProp();
                basedataProp.setBaseEntityId(node.path("baseEntityId").asText(null));
                property = basedataProp;
                break;
            case "mulbasedata":
                MulBasedataProp mulProp = new MulBasedataProp();
                mulProp.setBaseEntityId(node.path("baseEntityId").asText(null));
                property = mulProp;
                break;
            case "mulcombo":
                property = new MulComboProp();
                break;
            case "itemclass":
                ItemClassProp itemProp = new ItemClassProp();
                itemProp.setTypePropName(node.path("typePropName").asText(null));
                property = itemProp;
                break;
            case "itemclasstype":
                ItemClassTypeProp typeProp = new ItemClassTypeProp();
                for (JsonNode id : node.path("baseEntityIds")) {
                    typeProp.getBaseEntityIds().add(id.asText());
                }
                property = typeProp;
                break;
            case "flex":
                FlexProp flexProp = new FlexProp();
                flexProp.setFlexTypeId(node.path("flexTypeId").asInt());
                property = flexProp;
                break;
            case "entry":
                MainEntityType itemType = new MainEntityType();
                itemType.setName(name);
                readProperties(itemType, node.path("properties"));
                EntryProp entryProp = new EntryProp();
                entryProp.setDynamicCollectionItemPropertyType(itemType);
                property = entryProp;
                break;
            default:
                throw new IllegalArgumentException("Unknown property kind '" + kind + "' of " + entityName + "." + name);
        }
        property.setName(name);
        return property;
    }
}
