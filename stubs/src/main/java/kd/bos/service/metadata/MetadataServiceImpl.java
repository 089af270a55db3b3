// Stand-in for the platform's metadata service implementation: a form's runtime metadata is the classpath file metadata/form/<number>.json.
package kd.bos.service.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * 元数据服务实现。
 */
public class MetadataServiceImpl implements MetadataService {

    /**
     * The form's metadata JSON text, null when the form has none; the type and key are not used.
     */
    @Override
    public String loadFormRuntimeMeta(String number, int metaType, String key) {
        if (number == null || number.isBlank()) {
            return null;
        }
        String path = "metadata/form/" + number + ".json";
        try (InputStream in = MetadataServiceImpl.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }
}
