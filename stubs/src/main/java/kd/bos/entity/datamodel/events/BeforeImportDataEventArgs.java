// Stand-in for the platform: an imported bill before its values reach the model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source, sourceData);
    }

    public void setCancelMessage(String message) {
        addCancelMessage(0, 0, message);
    }
}
