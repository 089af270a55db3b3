// Stand-in for the platform's EntityMetadataCache: entity types by number; null for an entity without metadata.
package kd.bos.entity;

/**
 * 实体元数据缓存。
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return null;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }
}
