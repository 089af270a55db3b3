// Stand-in for the platform's ControlTypes: builds a form's controls from its runtime metadata JSON.
package kd.bos.form;

/**
 * 控件类型。
 */
public class ControlTypes {

    public static Object fromJsonString(String json) {
        throw new UnsupportedOperationException("ControlTypes.fromJsonString");
    }
}
