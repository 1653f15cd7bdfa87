// Stand-in for the platform: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    Control getControl(String key);

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer milliseconds);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void close();

    /** Stand-in only: records a line of what the user sees. */
    void showLine(String line);
}
