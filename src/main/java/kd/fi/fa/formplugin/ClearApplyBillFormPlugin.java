/*
 * Wires ClearApplyBillImportHandler into import events: its checks run before the base class's
 * pre-import step and its model backfill after the base post-import step, each through a fresh
 * handler instance.
 */
package kd.fi.fa.formplugin;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.fa.formplugin.importhandler.ClearApplyBillImportHandler;

/**
 * 固定资产-清理申请单插件：引入时校验与回填
 */
public class ClearApplyBillFormPlugin extends FaBillBaseFormPlugin {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 引入校验，先于基类处理
        new ClearApplyBillImportHandler().dataCheck(e);
        super.beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 分录计量单位取卡片的计量单位
        new ClearApplyBillImportHandler().setData2Model(this.getModel());
    }
}
