// Stand-in for the platform: what a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
