/*
 * Runs the edit form for depreciation split settings. Each row of the "assentry" grid holds a
 * responsibility org ("orgduty"), a percent, and one column for each factor type chosen in
 * "asstypes". The factor list is kept as JSON under the page cache key "DSFields". getEntityType
 * uses it to rebuild the entity type and grid columns, and propertyChanged replaces it when
 * "asstypes" changes. Factor column values are mirrored into the "asssubentry" sub-rows as a type
 * and id pair, and afterLoadData copies them back into the columns. writeMsg summarises the rows
 * into "msg" and into the per-row "assinfo" and "assinfoimport" strings. A hidden repair button,
 * shown by a keyboard shortcut, writes a freshly built summary straight to the database.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.formplugin.importhandler.DepreSplitSetUpImportHandler;
import kd.fi.fa.utils.FaDepreSplitUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * 计提折旧分摊设置编辑界面插件
 * 
 */
public class DepreSplitSetUpEdit extends AbstractDepreSplitSetUpForm {
	/**
	 * Key of the main split entry; each of its rows owns a nested "asssubentry" collection that
	 * stores factor type and id pairs.
	 */
	private static final String KEY_ENTRYENTITY = "assentry";

	/**
	 * The import handler checks the incoming data under this page id before the base class handles
	 * the import.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 校验数据
		new DepreSplitSetUpImportHandler().beforeImportCheckData(this.getView().getPageId(), e);

		super.beforeImportData(e);
	}

	/**
	 * During the check step the handler generates asset setting data that is not yet in the model;
	 * it is copied into the model here, before the base class runs.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// 需要将校验环节自动生成的资产设置信息，赋值到模型中
		new DepreSplitSetUpImportHandler().setSourceDataToModel(this.getModel(), this.getView());
		super.afterImportData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		// Every control that registers this plugin as an F7 listener is a Control, so the cast
		// takes the key of whichever field opened the lookup.
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		IDataModel model = getModel();
		// The factor type lookup depends on the accounting org, so the lookup is cancelled with a
		// message when no org is set.
		if ("asstypes".equals(key)) {
			// 根据核算组织设置过滤条件
			DynamicObject org = (DynamicObject) model.getValue("org");
			if (org == null) {
				getView().showMessage(ResManager.loadKDString("请选择核算组织！", "DepreSplitSetUpEdit_0", "fi-fa-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			List<QFilter> qFilters = FaDepreSplitUtil.getAssTypeFilter(org.getLong("id"));
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		} else if ("beginperiod".equals(key)) {
			List<QFilter> qFilters = new ArrayList<QFilter>();
			// 根据核算组织查找期间
			DynamicObject org = (DynamicObject) model.getValue("org");
			// The period lookup needs both org and depreciation use, because together they pick
			// the asset book whose period rules apply.
			if (org == null) {
				getView().showMessage(ResManager.loadKDString("请选择核算组织！", "DepreSplitSetUpEdit_0", "fi-fa-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
			if (depreuse == null) {
				getView().showMessage(ResManager.loadKDString("请选择折旧用途！", "DepreSplitSetUpEdit_1", "fi-fa-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			// If no asset book matches org and depreciation use, no period filter is added and
			// every period is listed.
			DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook",
					"id,depreuse.id,depresystem.id,depresystem.periodtype,curperiod.number",
					new QFilter[] { new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreuse.getPkValue()) });
			// Periods are limited to the depreciation system's period type and to numbers not
			// before the book's current period. The comparison is on the number string, so a
			// current period number "P05" hides "P04" but keeps "P05" and later.
			if (book != null) {
				qFilters.add(new QFilter("periodtype", "=", book.getLong("depresystem.periodtype.id")));
				String currentPeriodNumber = book.getString("curperiod.number");
				if (currentPeriodNumber != null) {
					qFilters.add(new QFilter("number", ">=", currentPeriodNumber));
				}
			}

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		}

		// This check is separate from the branches above and runs for every key. It fires only
		// when the page cache maps the control's key to "bos_costcenter", which marks the dynamic
		// cost center column.
		if ("bos_costcenter".equals(getPageCache().get(key))) {
			List<QFilter> qFilters = new ArrayList<QFilter>();
			qFilters.add(new QFilter("enable", "=", "1"));
			DynamicObject org = (DynamicObject) model.getValue("org");
			// 检查组织单元是否已共享到责任中心
			boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
			// Only enabled cost centers are shown. When the org's departments are not shared to
			// responsibility centers, the list is further limited to cost centers owned by this
			// accounting org.
			if (!departSharing) {
				qFilters.add(new QFilter("accountorg", "=", org.getPkValue()));
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tblrepair");
		BasedataEdit asstype = (BasedataEdit) this.getControl("asstypes");
		asstype.addBeforeF7SelectListener(this);
		BasedataEdit beginperiod = (BasedataEdit) this.getControl("beginperiod");
		beginperiod.addBeforeF7SelectListener(this);
		
		// 监听管理部门选择前事件
		String adminOrgKey = getPageCache().get("cache_admin_org_key");
		// The admin org column key is read from the page cache. When it is absent, no department
		// filter listener is attached.
		if (StringUtils.isNotEmpty(adminOrgKey)) {
			BasedataEdit adminOrgCtrl = (BasedataEdit) this.getControl(adminOrgKey);
			// "createorg" and "realcard" are read once, at registration. The lambda keeps those
			// objects, so a later change to either field is not seen by the filter.
			DynamicObject org = (DynamicObject) getModel().getValue("createorg");
			DynamicObject realCard = (DynamicObject) getModel().getValue("realcard");
			adminOrgCtrl.addBeforeF7SelectListener(evt -> {
				// With no real card, or a card without an asset unit, the lookup opens without a
				// department filter.
				if (realCard == null) {
					return;
				}
				DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
				if (assetUnit == null) {
					return;
				}
				FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
			});
		}
	}

	@Override
	public void initialize() {
		// Registers the shift+m shortcut with the client and starts with the repair button hidden.
		super.initialize();
		setShortCuts();
		getView().setVisible(Boolean.FALSE, new String[] { "tblrepair" });
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The client reports the registered shortcut as the "shortCuts" event. Only the argument
		// "[16,77]" reveals the repair button, and it stays visible for the rest of the view's
		// life.
		if (e.getEventName().equalsIgnoreCase("shortCuts")) {
			String key = e.getEventArgs();
			if ("[16,77]".equals(key)) {
				getView().setVisible(Boolean.TRUE, new String[] { "tblrepair" });
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Repair compares the stored summary with one rebuilt from the current rows. A new,
		// unsaved record is rejected first, because it has no database row to repair.
		if ("tblrepair".equals(key)) {
			boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!fromDatabase) {
				getView().showTipNotification(ResManager.loadKDString("分摊设置尚未保存无须修复。", "DepreSplitSetUpEdit_2", "fi-fa-formplugin", new Object[0]));
				return;
			}
			Object msg = this.getModel().getValue("msg");
			List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
			// Passing false makes writeMsg only return the text, leaving the model's "msg" and row
			// strings untouched.
			String genMsg = this.writeMsg(list, false);
			if (msg.equals(genMsg)) {
				this.getView().showTipNotification(ResManager.loadKDString("分摊设置信息无须修复。", "DepreSplitSetUpEdit_3", "fi-fa-formplugin", new Object[0]));
				return;
			}
			// The update goes straight to the table by primary key and bypasses the model. The
			// form's own "msg" value and dirty state are left unchanged.
			DB.execute(DBRoute.of("fa"), "update t_fa_depresplitsetup set fmsg = ? where fid = ?",
					new Object[] { genMsg, this.getModel().getDataEntity().getPkValue() });
			this.getView().showSuccessNotification(ResManager.loadKDString("分摊设置信息修复成功。", "DepreSplitSetUpEdit_4", "fi-fa-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		IDataModel model = this.getModel();
		int entrySize = model.getEntryRowCount("assentry");
		List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
		// Maps each factor's entity id to its column key. If two fields share an entity id, the
		// later one wins.
		Map<String, String> assFieldKeys = new HashMap<>(list.size());
		Iterator<DSField> sdIt = list.iterator();

		DSField ds;
		while (sdIt.hasNext()) {
			ds = sdIt.next();
			assFieldKeys.put(ds.getEntityId(), ds.getFieldKey());
		}

		for (int i = 0; i < entrySize; ++i) {
			DynamicObject entry = model.getEntryRowEntity("assentry", i);
			DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("asssubentry");
			Iterator subIt = subEntries.iterator();

			// For example, with DSFields holding entity "bd_a" on column "basedata0", a sub-row
			// with asstype "bd_a" and assid 42 sets that row's "basedata0" to 42. A sub-row whose
			// type has no column gets a null key from the map.
			while (subIt.hasNext()) {
				DynamicObject sub = (DynamicObject) subIt.next();
				String asstype = sub.getString("asstype");
				Long assID = sub.getLong("assid");
				model.setValue(assFieldKeys.get(asstype), assID, i);
			}
		}

		// The copying above goes through setValue. Resetting the changed flag stops a freshly
		// loaded record from looking edited.
		model.setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		ChangeData[] data = e.getChangeSet();
		IDataEntityProperty property = e.getProperty();
		String pkey = property.getName();
		// Dynamic factor columns carry the "basedata" or "assistant" prefix, as built in
		// getEntityType. Their values must be mirrored into the row's sub-entries.
		if (pkey.startsWith("basedata") || pkey.startsWith("assistant")) {

			List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
			DynamicObject newData = (DynamicObject) data[0].getNewValue();
			// A cleared value is stored as id 0, so the sub-row stays in place with assid 0 rather
			// than being removed.
			long newID = 0L;
			if (newData != null) {
				newID = newData.getLong("id");
			}

			Iterator sdIt = list.iterator();

			while (sdIt.hasNext()) {
				DSField ds = (DSField) sdIt.next();
				if (pkey.equalsIgnoreCase(ds.getFieldKey())) {
					// Making the changed row current lets the sub-entry count and row reads below
					// resolve against that row's "asssubentry" collection.
					model.setEntryCurrentRowIndex(KEY_ENTRYENTITY, data[0].getRowIndex());
					int subSize = model.getEntryRowCount("asssubentry");
					boolean exist = false;

					int i;
					DynamicObject subrow;
					// There is no break, so every sub-row of this type gets the new id, not only
					// the first.
					for (i = 0; i < subSize; ++i) {
						subrow = model.getEntryRowEntity("asssubentry", i);
						if (subrow.getString("asstype").equalsIgnoreCase(ds.getEntityId())) {
							model.setValue("assid", newID, i, data[0].getRowIndex());
							exist = true;
						}
					}

					// The first value for a factor type in this row creates its sub-row, holding
					// the type and the id.
					if (!exist) {
						i = model.createNewEntryRow("asssubentry");
						model.setValue("asstype", ds.getEntityId(), i, data[0].getRowIndex());
						model.setValue("assid", newID, i, data[0].getRowIndex());
					}

					// Stops at the first DSField whose key matches the changed property.
					break;
				}
			}

			// Any factor change alters the summary, so "msg", "assinfo" and "assinfoimport" are
			// rebuilt and written to the model.
			this.writeMsg(list, true);
			String costCenterKey = getCostCenterKey();
			// Picking a cost center copies its responsibility org into the row's "orgduty".
			// Clearing the cost center leaves "orgduty" as it was.
			if (pkey.equalsIgnoreCase(costCenterKey)) {
				DynamicObject costCenter = (DynamicObject) data[0].getNewValue();
				if (costCenter != null) {
					DynamicObject orgduty = costCenter.getDynamicObject("orgduty");
					model.setValue("orgduty", orgduty, data[0].getRowIndex());
				}
			}

			// 管理部门变化后，责任归属部门联动-获取由管理中心维护的责任核算组织
			String adminOrgKey = getAdminOrgKey();
			if (pkey.equalsIgnoreCase(adminOrgKey)) {
				DynamicObject newValue = (DynamicObject) data[0].getNewValue();
				if (Objects.nonNull(newValue)) {
					Long id = getOrgDutyID(newValue.getLong("id"));
					// An id of 0 means no responsibility org was found, so it becomes null and
					// "orgduty" is cleared. A cleared admin org skips this and leaves "orgduty"
					// unchanged.
					if (id == 0) {
						id = null;
					}
					model.setValue("orgduty", id, data[0].getRowIndex());
				}
			}
			// Factor columns stop here, so the percent, orgduty and asstypes branches never run
			// for them.
			return;
		}

		if ("percent".equalsIgnoreCase(pkey)) {
			BigDecimal oldPercent = (BigDecimal) data[0].getOldValue();
			BigDecimal percent = (BigDecimal) data[0].getNewValue();
			// A row that held the full 100 percent is split. Changing it to 60 inserts a new row
			// just below with the same "orgduty" and 40, so the rows still total 100. Any other
			// old value only refreshes the summary.
			if (oldPercent.compareTo(new BigDecimal("100")) == 0) {
				DynamicObject entryObj = model.getEntryRowEntity(KEY_ENTRYENTITY, data[0].getRowIndex());
				EntryProp entryp = (EntryProp) model.getDataEntityType().getProperty(KEY_ENTRYENTITY);
				DynamicObjectCollection coll = new DynamicObjectCollection();
				DynamicObject newObj = ORM.create().newDynamicObject(entryObj.getDynamicObjectType());
				newObj.set("orgduty", entryObj.get("orgduty"));
				newObj.set("percent", oldPercent.subtract(percent));
				coll.add(newObj);
				model.batchInsertEntryRow(entryp, data[0].getRowIndex() + 1, coll);
				// The remainder is set on the new object and again through the model on the
				// inserted row.
				model.setValue("percent", oldPercent.subtract(percent), data[0].getRowIndex() + 1);
			}
			List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
			this.writeMsg(list, true);
		} else if ("orgduty".equalsIgnoreCase(pkey)) {
			List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
			this.writeMsg(list, true);
		} else if ("asstypes".equalsIgnoreCase(pkey)) {
			// Builds the new field list from the chosen factor types and compares it with the
			// cached one. Data is wiped for each old field whose entity id and field key, compared
			// case-insensitively, are not both found in the new list.
			DynamicObjectCollection newData = (DynamicObjectCollection) data[0].getNewValue();
			List<DSField> fields = FaDepreSplitUtil.generateFields(newData);
			String dsfieldstr = this.getPageCache().get("DSFields");
			if (StringUtils.isNotEmpty(dsfieldstr)) {
				List<DSField> OldFields = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
				DynamicObjectCollection entries = model.getEntryEntity("assentry");
				int size = entries.size();
				Iterator sdIt = OldFields.iterator();

				oldFieldsLoop: while (true) {
					DSField oldDs;
					boolean stay;
					// The do-while skips old fields that are kept. The labelled break ends the
					// outer loop once the old list runs out, so the clearing body runs once for
					// each dropped field.
					do {
						if (!sdIt.hasNext()) {
							break oldFieldsLoop;
						}

						oldDs = (DSField) sdIt.next();
						stay = false;
						Iterator nit = fields.iterator();

						while (nit.hasNext()) {
							DSField newds = (DSField) nit.next();
							if (newds.getEntityId().equalsIgnoreCase(oldDs.getEntityId()) && newds.getFieldKey().equalsIgnoreCase(oldDs.getFieldKey())) {
								stay = true;
							}
						}
					} while (stay);

					// 清除已移除因子的字段值及对应的子分录
					for (int m = 0; m < size; ++m) {
						model.setValue(oldDs.getFieldKey(), null, m);
						DynamicObject entryData = model.getEntryRowEntity("assentry", m);
						DynamicObjectCollection assSubs = entryData.getDynamicObjectCollection("asssubentry");
						Iterator subIt = assSubs.iterator();

						while (subIt.hasNext()) {
							DynamicObject subData = (DynamicObject) subIt.next();
							if (oldDs.getEntityId().equalsIgnoreCase(subData.getString("asstype"))) {
								subIt.remove();
							}
						}
					}
				}
			}

			// The new list replaces the cache before the rebuild, so getEntityType on later
			// requests rebuilds from it.
			this.getPageCache().put("DSFields", SerializationUtils.toJsonString(fields));
			this.reBuildModelAndGrid(fields, (MainEntityType) model.getDataEntityType(), true);
		}
	}

	/**
	 * 生成分摊设置摘要信息，按需回写分录的因子信息及摘要字段
	 * 
	 * @param list
	 * @param updateModel
	 */
	private String writeMsg(List<DSField> list, boolean updateModel) {
		// The summary is built from the model's current rows and from the field list passed in, so
		// the caller controls which factor columns are read.
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity("assentry");
		DynamicObjectCollection dimEntries = (DynamicObjectCollection) model.getValue("asstypes");
		Map<String, String> assTypeNumberMap = new HashMap<>();
		Iterator dimIt = dimEntries.iterator();

		// Maps each factor type to its own number. Basedata types are keyed by their source entity
		// number, and assistant types by "[2]" plus the assistant type id. Other "valuetype"
		// values are skipped.
		while (dimIt.hasNext()) {
			DynamicObject asstype = (DynamicObject) dimIt.next();
			DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");
			String fbdtype = realAssType.getString("valuetype");
			if ("1".equals(fbdtype)) {
				assTypeNumberMap.put(realAssType.getString("valuesource.number"), realAssType.getString("number"));
			} else if ("2".equals(fbdtype)) {
				assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"), realAssType.getString("number"));
			}
		}

		StringBuffer msg = new StringBuffer();
		Iterator entryIt = entries.iterator();

		while (entryIt.hasNext()) {
			DynamicObject entry = (DynamicObject) entryIt.next();
			if (msg.length() > 0) {
				msg.append("; ");
			}

			// Each row starts as org name, percent rounded half-up to 4 places, and "%", with rows
			// joined by "; ". For example, 33.33335 prints as "Sales 33.3334% ".
			msg = msg.append(entry.getString("orgduty.name")).append(' ').append(entry.getBigDecimal("percent").setScale(4, RoundingMode.HALF_UP)).append("% ");
			int i = 0;
			Map<String, String> assInfoMap = new TreeMap<>();
			Map<String, String> assInfoImportMap = new TreeMap<>();
			Iterator sdIt = list.iterator();

			while (sdIt.hasNext()) {
				DSField ds = (DSField) sdIt.next();
				// A '/' goes before each later field once one value has been written. Fields with
				// no value add no "name-value" text.
				if (i != 0) {
					msg.append('/');
				}

				DynamicObject basedataValue = entry.getDynamicObject(ds.getFieldKey());
				if (basedataValue != null) {
					DynamicObjectType dynamicObjectType = basedataValue.getDynamicObjectType();
					String nameProp = "name";
					String numberProp = "number";
					// Basedata types may name their own name and number properties. Other types
					// fall back to "name" and "number".
					if ((dynamicObjectType instanceof BasedataEntityType)) {
						BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
						nameProp = entityType.getNameProperty();
						numberProp = entityType.getNumberProperty();
					}

					msg.append(ds.getFieldName()).append('-').append(basedataValue.getString(nameProp));
					// TreeMaps sort by entity id, so both row strings come out in the same order
					// whatever the column order is.
					assInfoMap.put(ds.getEntityId(), basedataValue.getString("id"));
					assInfoImportMap.put(ds.getEntityId(), basedataValue.getString(numberProp));
					++i;
				}
			}

			StringBuffer assInfoBuf = new StringBuffer();
			Iterator assInfoIt = assInfoMap.entrySet().iterator();

			while (assInfoIt.hasNext()) {
				Map.Entry<String, String> e = (Map.Entry<String, String>) assInfoIt.next();
				if (assInfoBuf.length() > 0) {
					assInfoBuf.append(";");
				}

				// "assinfo" takes the form "entityId|id;entityId|id".
				assInfoBuf.append(e.getKey()).append("|").append(e.getValue());
			}

			if (updateModel) {
				entry.set("assinfo", assInfoBuf.toString());
			}

			StringBuffer sbAssinfoImport = new StringBuffer();
			String importKey = "";
			Iterator assInfoImportIt = assInfoImportMap.entrySet().iterator();

			while (assInfoImportIt.hasNext()) {
				Map.Entry<String, String> e = (Map.Entry<String, String>) assInfoImportIt.next();
				if (sbAssinfoImport.length() > 0) {
					sbAssinfoImport.append(",");
				}

				// Basedata entries match the map key directly. For assistant entries the entity id
				// is the assistant type id, so the direct lookup misses and the "[2]" key is used.
				// For example, type number "T1" with value number "V1" gives "T1:V1", and
				// assistant type number "T2" with value "V2" gives "[2]T2:V2".
				importKey = assTypeNumberMap.get(e.getKey());
				if (StringUtils.isEmpty(importKey)) {
					sbAssinfoImport.append("[2]").append(assTypeNumberMap.get("[2]" + e.getKey()));
				} else {
					sbAssinfoImport.append(assTypeNumberMap.get(e.getKey()));
				}

				sbAssinfoImport.append(':').append(e.getValue());
			}

			if (updateModel) {
				entry.set("assinfoimport", sbAssinfoImport.toString());
			}
		}

		String msgStr = msg.toString();
		// The summary is capped by keeping the first 496 characters and adding "...", so it ends
		// at 499.
		if (msgStr.length() > 500) {
			msgStr = msgStr.substring(0, 496) + "...";
		}

		if (updateModel) {
			model.setValue("msg", msgStr);
		}

		return msgStr;
	}

	/**
	 * Runs on each request that needs the form's entity type. On the first call for a saved
	 * record, it builds the field list from the stored factor types, rebuilds the model and grid,
	 * caches the list and marks the page "inited". For a new record only "inited" is set, so
	 * "DSFields" stays absent until "asstypes" changes. Later calls rebuild the model from the
	 * cached list without redrawing the grid.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		if (this.getPageCache().get("inited") == null) {
			MainEntityType entitytype = (MainEntityType) e.getOriginalEntityType();
			BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
			Object pk = baseparam.getPkId();
			if (pk != null) {
				DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
				DynamicObjectCollection assTypesEntries = editdata.getDynamicObjectCollection("asstypes");
				int i = 0;
				int j = 0;
				List<DSField> list = new ArrayList<>();
				Iterator assTypeIt = assTypesEntries.iterator();

				while (assTypeIt.hasNext()) {
					DynamicObject asstypeEntry = (DynamicObject) assTypeIt.next();
					DynamicObject asstype = asstypeEntry.getDynamicObject("fbasedataid");
					String fbdtype = asstype.getString("valuetype");
					DSField sd = new DSField();
					sd.setDataType(fbdtype);
					// Basedata factors use the source entity number as id, a "basedata" key with a
					// counter, and the source name. Assistant factors use the assistant type id
					// and name with an "assistant" key.
					if ("1".equals(fbdtype)) {
						sd.setEntityId(asstype.getString("valuesource.number"));
						sd.setFieldKey("basedata" + i);
						sd.setFieldName(new LocaleString(asstype.getString("valuesource.name")));
						++i;
					} else if ("2".equals(fbdtype)) {
						sd.setEntityId(asstype.getString("assistanttype.id"));
						sd.setFieldKey("assistant" + j);
						sd.setFieldName(new LocaleString(asstype.getString("assistanttype.name")));
						++j;
					}

					list.add(sd);
					++i;
				}

				this.reBuildModelAndGrid(list, entitytype, true);
				this.getPageCache().put("DSFields", SerializationUtils.toJsonString(list));
				e.setNewEntityType(entitytype);
			}

			this.getPageCache().put("inited", "true");
		} else if (this.getPageCache().get("DSFields") != null) {
			List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
			MainEntityType entitytype = (MainEntityType) e.getOriginalEntityType();
			this.reBuildModelAndGrid(list, entitytype, false);
			e.setNewEntityType(entitytype);
		}
	}

	/**
	 * 重建表格
	 * 
	 * @param list
	 * @param mainEntityType
	 * @param rebuildGrid
	 */
	private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, boolean rebuildGrid) {
		// Factor column metadata is added to the entry first, and the grid is drawn from the same
		// list afterwards.
		EntryProp entry = (EntryProp) mainEntityType.getProperty("assentry");
		this.setFactorColumnMeta(list, mainEntityType, entry);
		this.drawGrid(list, mainEntityType, rebuildGrid);
	}

	/**
	 * 重画表格(显示折旧因子)
	 * 
	 * @param refList
	 * @param mainEntityType
	 * @param rebuildGrid
	 */
	private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, boolean rebuildGrid) {
		// The grid layout reads the runtime form and entity metadata of "fa_depresplitsetup".
		// Columns run in this order: sequence, department use, one column per factor in list
		// order, then percent when the metadata yields one.
		String entityId = MetadataDao.getIdByNumber("fa_depresplitsetup", MetaCategory.Entity);
		FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
		EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		formmeta.bindEntityMetadata(entitymeta);
		List<Map<String, Object>> cols = new ArrayList<>();
		Map<String, Object> seqCol = createSeqColumn();
		cols.add(seqCol);
		Map<String, Object> deptUseAccountCol = createDeptUseColumn();
		cols.add(deptUseAccountCol);
		Map col;
		if (refList != null) {
			Iterator<DSField> sdIt = refList.iterator();

			while (sdIt.hasNext()) {
				DSField ref = sdIt.next();
				col = createBaseDataColumn(ref);
				cols.add(col);
			}
		}

		Map<String, Object> percentCol = createPercentColumn(entitymeta);
		if (percentCol != null) {
			cols.add(percentCol);
		}

		// With rebuildGrid false the column list is built but not sent, so the grid the client
		// already shows is kept.
		if (rebuildGrid) {
			Map<String, Object> meta = new HashMap<>();
			meta.put("rk", "rk");
			meta.put("seq", "fseq");
			meta.put("columns", cols);
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			// The entry's row key and sequence field names are sent to the client together with
			// the columns, through the grid's "createGridColumns" method.
			clientViewProxy.preInvokeControlMethod("assentry", "createGridColumns", new Object[] { meta });
		}
	}

	private void setShortCuts() {
		// Registers a key-up shift+m shortcut with the client; presses come back as the
		// "shortCuts" custom event that customEvent handles.
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		// The action's argument is an array that wraps the array of shortcut items.
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}
}
