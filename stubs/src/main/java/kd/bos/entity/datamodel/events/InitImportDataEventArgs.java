// Stand-in for the platform: all source bills of an import batch, before any is imported.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.IdentityHashMap;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    /** Cancel messages by the source bill named by its index (kept if a plug-in then reorders the list). */
    private final Map<Object, String> cancelMessages = new IdentityHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int index, int rowIndex, int column, String message) {
        cancelMessages.merge(sourceDataList.get(index), message, (a, b) -> a + b);
    }

    public Map<Object, String> getCancelMessages() {
        return cancelMessages;
    }
}
