// Stand-in for the platform: all source bills of an import batch, before any is imported.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    /** Cancel messages by the index of the source bill. */
    private final Map<Integer, String> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int index, int rowIndex, int column, String message) {
        cancelMessages.merge(index, message, (a, b) -> a + b);
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }
}
