// Stand-in for the platform's Control: a control of a form, with its key.
package kd.bos.form.control;

import java.io.Serializable;

/**
 * 控件。
 */
public class Control implements Serializable {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
