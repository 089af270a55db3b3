// Stand-in for the platform's error code type: a code with a message template whose {0}, {1}... are filled from arguments.
package kd.bos.exception;

import java.io.Serializable;
import java.util.Objects;

/**
 * 错误码：编码加上消息模板。
 */
public class ErrorCode implements Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fills the template's {0}, {1}... with the arguments.
     */
    public String format(Object... args) {
        String text = message;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
