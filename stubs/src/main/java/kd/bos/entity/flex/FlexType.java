// Stand-in for the platform's FlexType: a flex type, its form and the table of its flex data.
package kd.bos.entity.flex;

import java.io.Serializable;

/**
 * 弹性域类型。
 */
public class FlexType implements Serializable {
    private String formNumber;
    private String flexDataTable;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    /**
     * The flex data's table prefix: values live in <table>_txt and <table>_bd.
     */
    public String getFlexDataTable() {
        return flexDataTable;
    }

    public void setFlexDataTable(String flexDataTable) {
        this.flexDataTable = flexDataTable;
    }
}
