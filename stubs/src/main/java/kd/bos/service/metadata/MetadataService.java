// Stand-in for the platform's MetadataService: loads a form's runtime metadata as JSON.
package kd.bos.service.metadata;

/**
 * 元数据服务。
 */
public interface MetadataService {

    String loadFormRuntimeMeta(String number, int metaType, String key);
}
