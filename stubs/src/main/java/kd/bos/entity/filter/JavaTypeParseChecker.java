// Stand-in for the platform's JavaTypeParseChecker: checks that a filter text parses as a number.
package kd.bos.entity.filter;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;

/**
 * 数值格式校验；不能解析时抛出业务异常。
 */
public class JavaTypeParseChecker {

    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw invalid(text);
        }
    }

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw invalid(text);
        }
    }

    public static BigDecimal parseBigDecimal(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw invalid(text);
        }
    }

    private static KDBizException invalid(String text) {
        return new KDBizException("数值格式不正确：" + text);
    }
}
