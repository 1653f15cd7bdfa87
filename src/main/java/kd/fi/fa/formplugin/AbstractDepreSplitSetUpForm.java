/*
 * Keeps a depreciation-split form's entry in step with a list of DSField factor columns:
 * setFactorColumnMeta rebuilds the entry's row properties and records each column in the page
 * cache, the column builders return header maps for the grid, and registerListener hooks lookup
 * filtering onto the built controls. registerListener and getFactorKey read the factor list as
 * JSON from the page cache under DSFields, so it must be stored there before they run. Page-cache
 * entries keyed by field key map each column to its entity, and CACHE_ADMIN_ORG_KEY names the
 * admin-org column.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧分摊设置界面基类：按所选核算维度在分摊分录上生成因子列（模型属性与表格列），
 * 并提供成本中心、管理部门因子列的查找，辅助资料因子列只列出其类别下的辅助资料
 */
public abstract class AbstractDepreSplitSetUpForm extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 页面缓存：管理部门因子列的标识 */
    protected static final String CACHE_ADMIN_ORG_KEY = "cache_admin_org_key";

    /**
     * Entity of the cost-centre factor; getCostCenterKey finds its column by this id.
     */
    private static final String ENTITY_COSTCENTER = "bos_costcenter";

    /**
     * Entity of the admin-org factor; setFactorColumnMeta also records its column under
     * CACHE_ADMIN_ORG_KEY.
     */
    private static final String ENTITY_ADMINORG = "bos_adminorg";

    /**
     * Every assistant-data column references this entity, narrowed to one category by the F7
     * filter.
     */
    private static final String ENTITY_ASSISTANT = "bos_assistantdata_detail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 成本中心因子列的 F7 由本插件过滤
        String costCenterKey = getCostCenterKey();
        if (costCenterKey != null) {
            BasedataEdit costCenter = getControl(costCenterKey);
            // The plugin itself receives this control's F7 event, so concrete subclasses must
            // implement beforeF7Select for it.
            costCenter.addBeforeF7SelectListener(this);
        }
        // 辅助资料因子列的 F7 只列出其类别（该因子的实体标识）下的辅助资料
        for (DSField field : SerializationUtils.fromJsonStringToList(getPageCache().get("DSFields"), DSField.class)) {
            if ("2".equals(field.getDataType())) {
                BasedataEdit assistant = getControl(field.getFieldKey());
                // The listener captures field; its entityId must parse as a long, here a category
                // id, or Long.valueOf throws.
                assistant.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                        .getQFilters().add(new QFilter("group", "=", Long.valueOf(field.getEntityId()))));
            }
        }
    }

    /**
     * 按因子列重建分录行的因子属性：先移除原有因子列，再为每个因子加一个引用属性
     * （基础资料引用其实体，辅助资料引用其类别下的辅助资料），并把列标识与实体记入页面缓存
     */
    protected void setFactorColumnMeta(List<DSField> fields, MainEntityType mainEntityType, EntryProp assentry) {
        DynamicObjectType rowType = assentry.getDynamicCollectionItemPropertyType();
        IPageCache cache = getPageCache();
        // Removal goes through the iterator so the property list is not changed mid-loop; any
        // property named with a basedata or assistant prefix is dropped, so factor keys need those
        // prefixes and other fields must avoid them.
        for (Iterator<IDataEntityProperty> it = rowType.getProperties().iterator(); it.hasNext();) {
            String key = it.next().getName();
            if (key.startsWith("basedata") || key.startsWith("assistant")) {
                it.remove();
                cache.remove(key);
            }
        }
        // Cleared so a previous admin-org column does not survive when the new list has none.
        cache.remove(CACHE_ADMIN_ORG_KEY);
        for (DSField field : fields) {
            boolean assistant = "2".equals(field.getDataType());
            // Assistant columns use AssistantProp over the shared assistant entity; others
            // reference field.getEntityId() directly.
            BasedataProp prop = assistant ? new AssistantProp() : new BasedataProp();
            prop.setName(field.getFieldKey());
            prop.setDisplayName(field.getFieldName());
            prop.setBaseEntityId(assistant ? ENTITY_ASSISTANT : field.getEntityId());
            prop.setParent(rowType);
            rowType.registerProperty(prop);
            // Maps the column key to its entity id or category id in the page cache.
            cache.put(field.getFieldKey(), field.getEntityId());
            if (ENTITY_ADMINORG.equals(field.getEntityId())) {
                cache.put(CACHE_ADMIN_ORG_KEY, field.getFieldKey());
            }
        }
    }

    /** 序号列 */
    protected Map<String, Object> createSeqColumn() {
        return column("fseq", ResManager.loadKDString("序号", "AbstractDepreSplitSetUpForm_0", "fi-fa-formplugin"));
    }

    /** 部门属性列 */
    protected Map<String, Object> createDeptUseColumn() {
        return column("orgduty", ResManager.loadKDString("部门属性", "AbstractDepreSplitSetUpForm_1", "fi-fa-formplugin"));
    }

    /** 因子列 */
    protected Map<String, Object> createBaseDataColumn(DSField field) {
        return column(field.getFieldKey(), field.getFieldName().toString());
    }

    /** 分摊比例列，取实体上分摊比例字段的名称与精度；实体无该字段时为 null */
    protected Map<String, Object> createPercentColumn(EntityMetadata entityMetadata) {
        IDataEntityProperty percent = entityMetadata.getItemByKey("percent");
        if (!(percent instanceof DecimalProp)) {
            return null;
        }
        // Example: a percent field with scale 4 gives {dataIndex=percent, header=<its name>,
        // scale=4}.
        Map<String, Object> col = column("percent", percent.getDisplayName().toString());
        col.put("scale", ((DecimalProp) percent).getScale());
        return col;
    }

    private static Map<String, Object> column(String key, String header) {
        // LinkedHashMap keeps dataIndex, header and any later keys in insertion order.
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", key);
        col.put("header", header);
        return col;
    }

    /** 成本中心因子列的标识，无该因子时为 null */
    protected String getCostCenterKey() {
        return getFactorKey(ENTITY_COSTCENTER);
    }

    /** 管理部门因子列的标识，无该因子时为 null */
    protected String getAdminOrgKey() {
        return getFactorKey(ENTITY_ADMINORG);
    }

    private String getFactorKey(String entityId) {
        // Deserialises the list on every call and returns the first column whose entityId matches,
        // so with two columns of one entity only the first is found.
        for (DSField field : SerializationUtils.fromJsonStringToList(getPageCache().get("DSFields"), DSField.class)) {
            if (entityId.equals(field.getEntityId())) {
                return field.getFieldKey();
            }
        }
        return null;
    }

    /** 管理部门对应的部门属性（由部门资料维护），无时为 0 */
    protected Long getOrgDutyID(long deptId) {
        DynamicObject dept = QueryServiceHelper.queryOne(ENTITY_ADMINORG, "orgduty", new QFilter[] {new QFilter("id", "=", deptId)});
        // A missing department gives 0L rather than null.
        return dept == null ? 0L : dept.getLong("orgduty");
    }
}
