package kd.fi.fa.formplugin.importhandler;

/** 清理单引入处理 */
public class ClearBillImportHandler {

    /** 是否为数字（可带正负号与小数） */
    public boolean isNumeric(String text) {
        return text != null && text.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
