// Stand-in for the platform: the base of form plug-ins; the form calls these methods as the user works.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addItemClickListener(this);
        }
    }

    /** Asked first on every request of a page, where a plug-in declares it: the page's entity type. */
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void click(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
