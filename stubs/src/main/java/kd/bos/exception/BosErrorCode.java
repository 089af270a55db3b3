// Stand-in for the platform's BosErrorCode: the error codes the report service raises.
package kd.bos.exception;

/**
 * 平台错误码。
 */
public class BosErrorCode {
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "字段{0}不存在。");
    public static final ErrorCode reportPluginInitError = new ErrorCode("bos.reportPluginInitError", "{0}");
    public static final ErrorCode reportPluginNotFound = new ErrorCode("bos.reportPluginNotFound", "{0}");
    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "{0}");
}
