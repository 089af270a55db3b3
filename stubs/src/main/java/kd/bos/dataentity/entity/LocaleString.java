// Stand-in for the platform's LocaleString: a text that is the same in every language here.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 多语言文本。
 */
public class LocaleString implements Serializable {
    private final String value;

    @JsonCreator
    public LocaleString(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
