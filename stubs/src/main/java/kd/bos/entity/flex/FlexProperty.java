// Stand-in for the platform's FlexProperty: an item of a flex type and where its values come from.
package kd.bos.entity.flex;

import java.io.Serializable;

/**
 * 弹性域维度项。值类型：1 基础资料，2 辅助资料，3 文本或数值（见数据类型）。
 */
public class FlexProperty implements Serializable {
    private String number;
    private String flexField;
    private String valueType;
    private String valueSource;
    private String dataType;
    private DisplayStyle displayStyle = new DisplayStyle();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * The base data entity of the item's values.
     */
    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    /**
     * JSON such as {"type":"varchar"}.
     */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public DisplayStyle getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(DisplayStyle displayStyle) {
        this.displayStyle = displayStyle;
    }

    /**
     * 显示样式。
     */
    public static class DisplayStyle implements Serializable {
        private String cusDisplayProperty;

        public String getCusDisplayProperty() {
            return cusDisplayProperty;
        }

        public void setCusDisplayProperty(String cusDisplayProperty) {
            this.cusDisplayProperty = cusDisplayProperty;
        }
    }
}
