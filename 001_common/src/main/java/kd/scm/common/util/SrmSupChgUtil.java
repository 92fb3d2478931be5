/*
 * Builds a supplier change bill by comparing a submitted supplier object with its stored record,
 * adding one change-bill entry row for each field that differs. pushSupChgBill reads the stored
 * record and then the submitted object through readPropValue, which fills two maps from a path key
 * to a value list. The stored side must be read first, because its row ids and seqs feed the map
 * that lines up submitted entry rows with stored ones. compareAndCreateEntry then matches the two
 * maps by key and calls insertRow for each changed, added or removed field. setDefault fills the
 * bill header, persistentAnex hands attachments whose URL contains configKey to the file service,
 * and the bill is saved.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.task.SrmSupChgInfoTypeDefService;
import kd.sdk.scm.common.extpoint.ISrmSupChgInfoTypeInter;

public class SrmSupChgUtil {
	private static Log log = LogFactory.getLog(SrmSupChgUtil.class);
	/**
	 * Property name used in both attachment collections of a change row for the reference to an
	 * attachment record; persistentAnex reads references through the same name.
	 */
	private static final String FBASEDATAID = "fbasedataid";
	/**
	 * 
	 * @param obj 主表入参 动态化对象
	 * @param billName 变更单 动态化标识
	 * @param origin 来源字段 值
	 *
	 * @return map对象：succed是否成功true/false message错误提示
	 */
	public static  Map<String,Object>  pushSupChgBill(DynamicObject obj, String billName, String origin) {
		log.info("开始进行变更");
		// This default map is what the caller gets when no stored supplier is found; otherwise it
		// is replaced by the save result, and billid is added to that result.
		Map<String, Object> resultMap = new HashMap();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("billid", 0);
        resultMap.put("message", "");
		// Both maps hold the ten-element list built in readPropValue: name, value, display name,
		// basedata id, entry or ref name, seq, info type, attachment URLs, attachment collection,
		// row id. Linked maps keep property order, which sets the order of the change rows.
		Map<String, List<Object>> newValueMap = new LinkedHashMap();
		Map<String, List<Object>> oldValueMap = new LinkedHashMap();
		long bizPartnerId = 0L;
		DynamicObject bizpartner = obj.getDynamicObject("bizpartner");
		if (bizpartner != null) {
			bizPartnerId = (Long) bizpartner.getPkValue();
		}
		MainEntityType mainEntityType = (MainEntityType) obj.getDataEntityType();
		DynamicObject newDataEntity = obj;
		DynamicObject tgtDataEntity = ORMUtil.newDynamicObject(billName);
		// insertRow uses the row type of entryentity to create each change row.
		EntryProp entryProp = (EntryProp) tgtDataEntity.getDataEntityType().getProperties().get("entryentity");
		EntryType entryType = (EntryType) entryProp.getItemType();
		// 根据供应商id查询供应商档案信息
		long supplierId = (Long) newDataEntity.getPkValue();
		log.info("变更供应商id" + supplierId);
		DynamicObject oldDataEntity = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "id",
				supplierId, null, null, null, null, null, null, null, "loadBill", null);
		// With no stored supplier there is nothing to compare, so no bill is created and billid
		// stays 0.
		if (oldDataEntity == null) {
			return resultMap;
		}
		DynamicObjectCollection tgtChangeEntry = tgtDataEntity.getDynamicObjectCollection("entryentity");
		// Any rows already in the new bill's entry are dropped, so it holds only the rows created
		// below.
		tgtChangeEntry.clear();
		// 旧供应商信息
		readPropValue(oldDataEntity, null, null, null, mainEntityType, 0, true, newValueMap, oldValueMap, null, null);
		Map<String, String> oldEntryIdSeqMap = new HashMap<>();
		// Entry row keys look like "entryName.field.seqN.entryIdM", so they split into four parts.
		// The row id M (part 3) is mapped to its stored seq N (part 2). Top-level keys have fewer
		// parts and are skipped.
		for (Map.Entry<String, List<Object>> oldEntry : oldValueMap.entrySet()) {
			String[] splitStrArr = oldEntry.getKey().split("\\.");
			if (splitStrArr.length == 4){
				// For example, the key bankentry.account.seq2.entryId1001 maps 1001 to 2.
				oldEntryIdSeqMap.put(splitStrArr[3].substring("entryId".length()), splitStrArr[2].substring("seq".length()));
			}
		}
		// 新供应商信息
		readPropValue(newDataEntity, null, null, null, mainEntityType, 0, false, newValueMap, oldValueMap, null, oldEntryIdSeqMap);
		log.info("开始差异比较，并新增分录");
		compareAndCreateEntry(newValueMap, oldValueMap, entryType, entryProp, tgtChangeEntry);
		//设置变更单默认字段
		setDefault(origin,newDataEntity,tgtDataEntity,billName,bizPartnerId);
		//保存变更单到变更单
		DynamicObjectCollection attachmentCollection = tgtDataEntity.getDynamicObjectCollection("entryentity");
		// Attachment handling for the bill's rows is given to a thread pool through executeOnce
		// and runs apart from the save below.
		ThreadPools.executeOnce("Http-request-pool-SrmSupChgUtil-persistentAnex", () -> persistentAnex(attachmentCollection));
        // The save helper's map replaces the defaults built above; billid is then set to the saved
        // bill's key.
        resultMap = SrmCommonUtil.saveDynamicObject(billName, tgtDataEntity);
        log.info("保存信息成功" + tgtDataEntity.getPkValue());
        resultMap.put("billid", tgtDataEntity.getPkValue());
		return resultMap;
	}
	/**
	 * @param newValueMap newValueMap
	 * @param oldValueMap oldValueMap
	 * @param entryType entryType
	 * @param entryProp entryProp
	 * @param tgtChangeEntry tgtChangeEntry
	 */
	public static void compareAndCreateEntry(Map<String, List<Object>> newValueMap,
			Map<String, List<Object>> oldValueMap, EntryType entryType, EntryProp entryProp,
			DynamicObjectCollection tgtChangeEntry) {
		// The first pass walks the stored keys. A key missing from the submitted map becomes a
		// removal row with newList null, and a key present in both becomes a change row unless the
		// values match. Every visited key is removed from newValueMap, so the second pass sees
		// only added keys.
		for (Map.Entry<String, List<Object>> entryMap : oldValueMap.entrySet()) {
			List<Object> oldList = entryMap.getValue();
			List<Object> newList = newValueMap.get(entryMap.getKey());
			if (null != oldList && null != newList) {
				if (oldList.size() < 2 || newList.size() < 2
						|| Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString())
						|| Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
					newValueMap.remove(entryMap.getKey());
					continue;
				}
				// Index 6 is the info type. Z marks single basedata, combo and admin division
				// fields, which compare the id or stored value at index 3 rather than the display
				// text. So stored id 100 named A and submitted id 100 named B count as equal and
				// make no row.
				Object o = oldList.get(6);
				if (null != o && o.toString().equals("Z")) {
					//对基础资料单独进行比对
					String oldBaseDataId = oldList.get(3).toString();
					String newBaseDataId = newList.get(3).toString();
					if (oldBaseDataId.equals(newBaseDataId)) {
						newValueMap.remove(entryMap.getKey());
						continue;
					}
				} else {
					// Other types compare the value followed by the field name. A decimal stored
					// as 12.50 and submitted as 12.5 is read as 12.5 on both sides, so both give
					// 12.5price and no row is made.
					if (oldList.get(1).toString().concat(oldList.get(0).toString()).equals(
							newList.get(1).toString().concat(newList.get(0).toString()))) {
						newValueMap.remove(entryMap.getKey());
						continue;
					}
				}
			}

			insertRow(entryMap.getKey(), oldList, newList, entryType, entryProp, tgtChangeEntry);
			newValueMap.remove(entryMap.getKey());
			
		}
		// Keys left here exist only on the submitted side, so each one becomes an addition row
		// with oldList null.
		for (Map.Entry<String, List<Object>> newValueEntryMap : newValueMap.entrySet()) {
			List<Object> oldList = oldValueMap.get(newValueEntryMap.getKey());
			List<Object> newList = newValueEntryMap.getValue();
			if (null != oldList && null != newList) {
				if (oldList.size() < 2 || newList.size() < 2
						|| Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString())
						|| Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
					continue;
				}
				if (oldList.get(1).toString().concat(oldList.get(0).toString()).equals(
						newList.get(1).toString().concat(newList.get(0).toString()))) {
					continue;
				}
			}
			insertRow(newValueEntryMap.getKey(), oldList, newList, entryType, entryProp, tgtChangeEntry);
		}
	}
	/**
	 * @param key key
	 * @param oldList oldList
	 * @param newList newList
	 * @param entryType entryType
	 * @param entryProp entryProp
	 * @param tgtChangeEntry  tgtChangeEntry
	 */

	public static void insertRow(String key, List<Object> oldList, List<Object> newList, EntryType entryType,
			EntryProp entryProp, DynamicObjectCollection tgtChangeEntry) {
		log.info("新增分录开始" + key);
		// A pair where each side is absent or blank after trimming makes no row, for example a
		// multi-select basedata that is empty on both sides.
		String v1 = oldList == null ? null : oldList.get(1).toString().trim();
		String v2 = newList == null ? null : newList.get(1).toString().trim();
		log.info("新增分录开始V1:" + v1 + " ,v2:" + v2);
		if((v1 == null || v1.equals("")) && (v2 == null || v2.equals(""))){
			return;
		}
		// Keys under scopeentity.longnumber are skipped here.
		if (key != null && key.startsWith("scopeentity.longnumber")) {
			return;
		}
		DynamicObject tempRow = new DynamicObject(entryType);
		// When one side is null the other side supplies the shared fields. At least one list is
		// always set, because compareAndCreateEntry takes every key from one of its maps.
		tempRow.set("chgfield", (oldList == null ? newList.get(2) : oldList.get(2)));
		tempRow.set("oldvalue", oldList == null ? null : oldList.get(1).toString());
		tempRow.set("newvalue", newList == null ? null : newList.get(1).toString());
		tempRow.set("fieldname", newList == null ? oldList.get(0) : newList.get(0));
		tempRow.set("entryname", newList == null ? oldList.get(4) : newList.get(4));
		tempRow.set("entryfieldname", key);
		// srcbillid takes the submitted basedata id, so a removal row has none. srcentryid
		// receives the seq and srcbillentryid the row id.
		tempRow.set("srcbillid", newList == null ? null : newList.get(3));
		tempRow.set("srcentryid", newList == null ? oldList.get(5) : newList.get(5));
		tempRow.set("srcbillentryid", newList == null ? oldList.get(9) : newList.get(9));
		tempRow.set("infotype", newList == null ? oldList.get(6) : newList.get(6));
		// For attachment rows, submitted attachments are copied into changeattachment and stored
		// ones into attachment. Each copy references the object at property index 1 of the source
		// row, the same object readPropValue reads name and url from.
		if (null != tempRow.get("infotype") && tempRow.get("infotype").equals("A")) {
			// 处理新附件,直接在分录中构造附件
			if (newList != null) {
				DynamicObjectCollection changeattachment = (DynamicObjectCollection) tempRow.get("changeattachment");
				DynamicObjectCollection newValue = (DynamicObjectCollection) newList.get(8);
				newValue.getDynamicObjectType().getName();
				int length = newValue.size();
				for (int i = 0; i < length; i++) {
					DynamicObject dynamicObject = newValue.get(i);
					DynamicObject obj = changeattachment.addNew();
					obj.set(FBASEDATAID, dynamicObject.get(1));
				}
			}

			// 处理旧附件
			if (oldList != null) {
				DynamicObjectCollection attachment = (DynamicObjectCollection) tempRow.get("attachment");
				DynamicObjectCollection old = (DynamicObjectCollection) oldList.get(8);
				int length = old.size();
				for (int i = 0; i < length; i++) {
					DynamicObject dynamicObject = old.get(i);
					DynamicObject obj = attachment.addNew();
					obj.set(FBASEDATAID, dynamicObject.get(1));
				}
			}
		}
		
		// The default info-type service and any extensions under SCM_SRM_SUPCHGINFOTYPE_EXT each
		// receive the built row through handleDataByInfoType. They may change it before the
		// default-flag handling and before the row is added.
		ISrmSupChgInfoTypeInter defPlugin = new SrmSupChgInfoTypeDefService();
		PluginProxy<ISrmSupChgInfoTypeInter> pluginProxy = PluginProxy.create(defPlugin, ISrmSupChgInfoTypeInter.class,
				"SCM_SRM_SUPCHGINFOTYPE_EXT", null);
		List<ISrmSupChgInfoTypeInter> plugins = pluginProxy.getPlugins();
		tempRow.get("infotype");
		if (plugins != null && !plugins.isEmpty()) {
			for (ISrmSupChgInfoTypeInter supChgInfoType : plugins) {
				supChgInfoType.handleDataByInfoType(tempRow);
			}
		}
		// 首选标记和默认标记特殊处理,旧值为空时置空,0和空都转换为非默认,其余转换为默认
		if (tempRow.get("fieldname").equals("isdefault") || tempRow.get("fieldname").equals("isdefault_link")) {
			// Booleans are read as 1 or 0, so a default flag cleared from 1 to 0 is shown as 默认 to
			// 非默认.
			if (tempRow.get("oldvalue") == null || tempRow.get("oldvalue").equals("")) {
				tempRow.set("oldvalue", null);
			} else if (tempRow.get("oldvalue").equals("0")) {
				tempRow.set("oldvalue", ResManager.loadKDString("非默认", "SrmSupChgUtil_1",
						"scm-common"));
			} else {
				tempRow.set("oldvalue", ResManager.loadKDString("默认", "SrmSupChgUtil_2",
						"scm-common"));
			}
			// Unlike the old value, an empty new value is shown as 非默认 instead of being cleared.
			if (StringUtils.isEmpty(tempRow.get("newvalue")) || tempRow.get("newvalue").equals("0")) {
				tempRow.set("newvalue", ResManager.loadKDString("非默认",
						"SrmSupChgUtil_1", "scm-common"));
			} else {
				tempRow.set("newvalue", ResManager.loadKDString("默认", "SrmSupChgUtil_2",
						"scm-common"));
			}
		}
		tgtChangeEntry.add(tempRow);
		log.info("新增分录完成");
	}

	/**
	 * 根据id获取地址名称
	 *
	 * @param adminId adminId
	 * @return String
	 */
	private static String queryAdminDivisionFullName(Object adminId) {
		// Looks up bd_admindivision by id and returns its full name. It returns null when no
		// record or no full name is found, in which case readPropValue records nothing for the
		// field.
		String value = null;
		if (adminId.equals("")) {
			return null;
		} else {
			QFilter filter = new QFilter("id", "=", adminId);
			QFilter[] filters = {filter};
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_admindivision", "id,name,fullname,country.id,country.name", filters);
			if (Objects.nonNull(dynamicObject) && Objects.nonNull(dynamicObject.get("fullname"))) {
				return dynamicObject.getString("fullname");
			}
		}
		return value;
	}
	
	/**
	 * 附件结果保存
	 *
	 * @param attachmentCollection attachmentCollection
	 */
	public static void persistentAnex(DynamicObjectCollection attachmentCollection) {
		// Only rows with submitted attachments matter. Their fbasedataid references are gathered
		// into one id list so the records load in a single call.
		List<DynamicObject> changeattachment = attachmentCollection.stream().filter(x -> !CollectionUtils.isEmpty(x.getDynamicObjectCollection("changeattachment")))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(changeattachment)) {
			log.info("persistentAnex changeattachments is empty");
			return;
		}
		
		List<Object> attachmentBasedataPkids = new ArrayList<>(changeattachment.size());
		for (DynamicObject dynamicObject : changeattachment) {
			DynamicObjectCollection changeattachs = dynamicObject.getDynamicObjectCollection("changeattachment");
			for (DynamicObject changeattach : changeattachs) {
				DynamicObject fbasedata = changeattach.getDynamicObject(FBASEDATAID);
				attachmentBasedataPkids.add(fbasedata.getPkValue());
			}
		}
		if (CollectionUtils.isEmpty(attachmentBasedataPkids)) {
			log.info("persistentAnex attachmentBasedataPkids is empty");
			return;
		}
		
		String selectFields = "id,name,tempfile,url,pageid,size";
		// Only bd_attachment records with tempfile 0 and status B are loaded; referenced ids that
		// fail these filters are left untouched.
		QFilter[] filters = new QFilter[]{new QFilter("tempfile", "=", "0"),
				new QFilter("id", "in", attachmentBasedataPkids), new QFilter("status", "=", "B")};
		DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);
		for (int i = 0; i < att.length; i++) {
			String tempUrl = att[i].getString("url");
			String name = att[i].getString("name");
			Object attPk = att[i].getPkValue();
			// A URL containing configKey is saved to the file service under the attachment's key
			// and name. The record then points at the returned path, gets tempfile 1 and an empty
			// pageid.
			if (tempUrl.contains("configKey")) {
				String path = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, attPk, name);
				att[i].set("url", path);
				att[i].set("tempfile", 1);
				att[i].set("pageid", "");
			}
		}
		// Every loaded record is saved, including those whose URL did not change.
		SaveServiceHelper.save(att);
		
	}

	/**
	 * @param origin origin
	 * @param newDataEntity newDataEntity
	 * @param tgtDataEntity tgtDataEntity
	 * @param billName billName
	 * @param bizPartnerId bizPartnerId
	 */
	public static void setDefault(String origin, DynamicObject newDataEntity,
		DynamicObject tgtDataEntity, String billName, long bizPartnerId) {
		// Bill date and create time share one timestamp. The bill starts in the SAVE status, with
		// the current user as creator and the supplier's key, org and business partner.
		Date currDate = TimeServiceHelper.now();
		tgtDataEntity.set("supplier_id", newDataEntity.getPkValue());
		tgtDataEntity.set("org_id", newDataEntity.getLong("org.id"));
		tgtDataEntity.set("billdate", currDate);
		tgtDataEntity.set("billstatus", BillStatusEnum.SAVE.getVal());
		tgtDataEntity.set("creator", RequestContext.get().getUserId());
		tgtDataEntity.set("createtime", currDate);
		tgtDataEntity.set("origin", origin);
		tgtDataEntity.set("bizpartner_id", bizPartnerId);
	}

	/**
	 * 需要过滤的字段
	 */
	private static final ArrayList<String> exceptFields = new ArrayList<>(
			Arrays.asList("seq", "id", "masterid", "createtime", "modifytime", "auditdate", "entry_exam"));
	/**
	 * entryName,refName,seq是分录名称和序号
	 *
	 * @param dataEntity dataEntity
	 * @param entryName entryName
	 * @param refName refName
	 * @param entryId entryId
	 * @param mainEntityType mainEntityType
	 * @param baseDataId baseDataId
	 * @param isOldChangeEntry isOldChangeEntry
	 * @param newValueMap newValueMap
	 * @param oldValueMap oldValueMap
	 * @param seq seq
	 * @param oldEntryIdSeqMap oldEntryIdSeqMap
	 */
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void readPropValue(DynamicObject dataEntity, String entryName, String refName, Object entryId,
			MainEntityType mainEntityType, Object baseDataId, boolean isOldChangeEntry,
			Map<String, List<Object>> newValueMap, Map<String, List<Object>> oldValueMap, String seq,
			Map<String, String> oldEntryIdSeqMap) {
		// Walks every property of dataEntity. Each plain field becomes one value list, stored
		// under a path key in oldValueMap or newValueMap as isOldChangeEntry chooses. Each entry
		// collection recurses once per row, passing the entry name, row seq and row key.
		IDataEntityType dType = dataEntity.getDataEntityType();
		for (IDataEntityProperty property : dType.getProperties()) {
			String propName = property.getName();
			if (exceptFields.contains(propName)) {
				continue;
			}
			if (!(property instanceof CollectionProperty || property instanceof EntryProp)) {
				String key = null;
				Object propValue = null;
				String propDisplayName = null;
				String infoType = null;
				StringBuilder attachmentUrl = new StringBuilder();
				DynamicObjectCollection attachmentCollection = null;
				// baseDataId is reset for every property, so the value the caller passes in is
				// never recorded.
				baseDataId = 0;
				try {
					// 确保当前数据用到的key的唯一性
					if (entryName != null && refName != null) {
						// A top-level key is the bare property name, and an entry field becomes
						// entry.field.seqN.entryIdM, which keeps keys unique across rows.
						key = entryName + "." + refName + "." + property.getName();
					} else if (entryName != null) {
						key = entryName + "." + property.getName();
					} else if (refName != null) {
						key = refName + "." + property.getName();
					} else {
						key = property.getName();
					}
					if (seq != null) {
						key = key + ".seq" + seq;
					}
					if (entryId != null) {
						key = key + ".entryId" + entryId;
					}
					// 如果是基础资料，取基础资料的名称和id
					if (property instanceof ComplexProperty || property instanceof AssistantProp
							|| property instanceof BasedataProp) {
						// A null reference leaves propValue null, so the field is not recorded. A
						// reference set on one side only therefore shows up as a removal or an
						// addition row.
						DynamicObject dyn = dataEntity.getDynamicObject(property);
						if (null != dyn) {
							propValue = dyn.getString("name");
							baseDataId = dyn.getLong("id");
							infoType = "Z";
						}
					} else if (property instanceof MulBasedataProp) {
						dataEntity.get(property);
						// Names and ids of the selected records are joined with commas: rows A
						// with id 1 and B with id 2 give A,B and 1,2. With no rows, both stay
						// empty strings.
						DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property);
						propValue = "";
						baseDataId = "";
						DynamicObject province = null;
						for (DynamicObject row : rows) {
							province = (DynamicObject) row.get(1);
							if (propValue.toString().length() < 1) {
								propValue = province.getLocaleString("name");
								baseDataId = province.getPkValue();
							} else {
								propValue = propValue + "," + province.getString("name");
								baseDataId = baseDataId + "," + province.getPkValue();
							}
						}
						infoType = "M";// 多选
					} else if (property instanceof MulComboProp) {
						// The stored value is searched for each item value with a comma on both
						// sides, so an item matches only when commas surround it. With items 1 Red
						// and 3 Blue, the value ,1,3, gives Red,Blue, with a trailing comma.
						baseDataId = dataEntity.get(property);
						propValue = "";
						String baseDataIdStr = (String) baseDataId;
						MulComboProp comb = (MulComboProp) property;
						for (ValueMapItem item : comb.getComboItems()) {
							if (baseDataIdStr.indexOf("," + item.getValue() + ",") > -1) {
								propValue = propValue + "" + item.getName() + ",";
							}
						}
						infoType = "Z";
					} else if (property instanceof ComboProp) {
						// A stored value that matches no item leaves propValue null, so the field
						// is not recorded.
						baseDataId = dataEntity.get(property);
						ComboProp comb = (ComboProp) property;
						for (ValueMapItem item : comb.getComboItems()) {
							if (item.getValue().equals(baseDataId)) {
								propValue = item.getName();
								break;
							}
						}
						infoType = "Z";
					} else if (property instanceof DateTimeProp) {
						Object obj = dataEntity.get(property);
						if (null != obj) {
							// Only the date part is kept, so a change in time of day alone makes
							// no row.
							propValue = DateUtil.date2strByLocalDateTime(dataEntity.getDate(property), "yyyy-MM-dd");
						}
						infoType = "D";
					} else if (property instanceof BooleanProp) {
						// Booleans become 1 or 0, the form the default-flag handling in insertRow
						// compares against.
						propValue = ((Boolean) dataEntity.get(property) ? 1 : 0);
						infoType = "B";
					} else if (property instanceof AdminDivisionProp) {
						baseDataId = dataEntity.get(property);
						if (Objects.nonNull(baseDataId)) {
							// If no full name is found, propValue stays null and the field is
							// dropped.
							String funame = queryAdminDivisionFullName(Long.parseLong(baseDataId.toString()));
							if (!StringUtils.isEmpty(funame)) {
								propValue = funame;
								infoType = "Z";
							}
						}
					} else {
						propValue = dataEntity.get(property);
						if (property instanceof DecimalProp) {
							// Trailing zeros are stripped and plain notation is kept, so 12.50
							// becomes 12.5 and 100.00 becomes 100, and equal amounts compare as
							// equal.
							propValue = new BigDecimal(String.valueOf(propValue)).stripTrailingZeros().toPlainString();
						}
						infoType = "S";
					}
					ISrmSupChgInfoTypeInter defPlugin = new SrmSupChgInfoTypeDefService();
					PluginProxy<ISrmSupChgInfoTypeInter> pluginProxy = PluginProxy.create(defPlugin,
							ISrmSupChgInfoTypeInter.class, "SCM_SRM_SUPCHGINFOTYPE_EXT", null);
					List<ISrmSupChgInfoTypeInter> plugins = pluginProxy.getPlugins();
					// Each plugin that returns a non-empty info type replaces the one set above,
					// and also replaces the value when it returns one. With several matching
					// plugins, the last one wins.
					if (plugins != null && !plugins.isEmpty()) {
						for (ISrmSupChgInfoTypeInter supChgInfoType : plugins) {
							String result = supChgInfoType.getInfoType(dataEntity, property);
							if (result != null && !result.equals("")) {
								infoType = result;
								Object extPropValue = supChgInfoType.getPropValueByDataEntity(dataEntity, property);
								if (extPropValue != null) {
									propValue = extPropValue;
								}
							}
						}
					}
					// Attachment fields are handled after the plugins, so A replaces any info type
					// a plugin gave. Names are joined with semicolons (a.pdf and b.png give
					// a.pdf;b.png), URLs are joined with no separator, and the collection is kept
					// at index 8 for insertRow.
					if (property instanceof AttachmentProp) {
						DynamicObjectCollection originAttachments = (DynamicObjectCollection) dataEntity.get(property);
						StringBuilder propBuilder = new StringBuilder();
						int size = originAttachments.size();
						int length = 0;
						if (size > 1) {
							for (DynamicObject attachment : originAttachments) {
								DynamicObject content = (DynamicObject) attachment.get(1);
								if (length < size - 1) {
									propBuilder.append(content.getString("name")).append(';');
								} else {
									propBuilder.append(content.getString("name"));
								}
								attachmentUrl.append(content.getString("url"));
								length++;
							}
						} else {
							for (DynamicObject attachment : originAttachments) {
								DynamicObject content = (DynamicObject) attachment.get(1);
								propBuilder.append(content.getString("name"));
								attachmentUrl.append(content.getString("url"));
							}
						}
						propValue = propBuilder.toString();
						attachmentCollection = originAttachments;
						infoType = "A";
					}
					// An entry field is labelled with the entry's display name, the row seq and
					// the field's display name. When the entry's key field is a text field that
					// has a value, that value is added to the label too.
					if (entryName != null) {
						Object keyValue = null;
						DynamicProperty entryProperty = mainEntityType.getProperty(entryName);
						LocaleString s1 = entryProperty.getDisplayName();
						if (entryProperty instanceof EntryProp) {
							EntryProp entryPro = (EntryProp) entryProperty;
							String keyFieldId = entryPro.getKeyFieldId();
							DynamicProperty keyFieldIdprop = mainEntityType.getAllEntities().get(entryName)
									.getProperty(keyFieldId);
							if (keyFieldIdprop instanceof TextProp) {
								keyValue = dataEntity.get(keyFieldId);
							}
						}

						DynamicProperty property1 = mainEntityType.getAllEntities().get(entryName).getProperty(propName);
						LocaleString s2 = property1 == null ? null : property1.getDisplayName();
						if (s1 != null && s2 != null) {
							// {0}-第{1}行-{2};
							propDisplayName = MessageFormat.format(ResManager
									.loadKDString("{0}-第{1}行-{2}", "SrmSupChgUtil_0", "scm-common"), s1, seq, s2);
						}
						if (Objects.nonNull(keyValue) && s1 != null && s2 != null) {
							// {0}-第{1}行 {2}-{3};
							propDisplayName = MessageFormat.format(ResManager
									.loadKDString("{0}-第{1}行 {2}-{3}", "SrmSupChgUtil_3", "scm-common"), s1, seq,
									keyValue, s2);
						}
					} else {
						// With a ref name, the two display names are joined with an underscore;
						// without one, the property's own display name is used.
						if (refName != null) {
							if (Objects.nonNull(mainEntityType.getProperty(refName))
									&& Objects.nonNull(mainEntityType.getProperty(propName))) {
								propDisplayName = mainEntityType.getProperty(refName).getDisplayName().toString()
										+ "_" + mainEntityType.getProperty(propName).getDisplayName();
							}
						} else {
							if (Objects.nonNull(mainEntityType.getProperty(propName))) {
								Object proname = mainEntityType.getProperty(propName).getDisplayName();
								propDisplayName = (proname == null ? null : proname.toString());
							}
						}
					}
				} catch (Exception e) {
					log.error(e);
				} finally {
					// This runs even after an exception has been logged. A list is stored only
					// when key, name, value and display name are all set, so null values and
					// fields without a display name never reach the maps.
					if (key != null && propName != null && propValue != null && propDisplayName != null) {
						List<Object> tempList = new ArrayList<>();
						tempList.add(propName);
						tempList.add(propValue);
						tempList.add(propDisplayName);
						tempList.add(baseDataId);
						if (entryName != null) {
							tempList.add(entryName);
						} else {
							tempList.add(refName);
						}
						tempList.add(seq);
						tempList.add(infoType);
						tempList.add(attachmentUrl.toString());
						tempList.add(attachmentCollection);
						tempList.add(entryId);
						if (isOldChangeEntry) {
							oldValueMap.put(key, tempList);
						} else {
							newValueMap.put(key, tempList);
						}
					}
				}
			} else {
				DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property);
				// Rows are sorted by seq and renumbered from 1, and the new seq is written back
				// into the caller's rows. Both sides therefore use seqs that run without gaps from
				// 1.
				rows.sort((row1, row2) -> row1.getInt("seq") - row2.getInt("seq"));
				int i = 1;
				for (DynamicObject row : rows) {
					row.set("seq", i++);
				}
				if (rows != null && rows.size() > 0) {
					for (DynamicObject row : rows) {
						String newSeq = row.getString("seq");
						// 新供应商表单时，使用旧表单分录Id对应的行序号,确保新旧表单分录行序号位置对应
						if (!isOldChangeEntry && null != oldEntryIdSeqMap) {
							// A row that is also stored takes its stored seq, looked up by its
							// primary key. A new row keeps its own renumbered seq.
							newSeq = oldEntryIdSeqMap.get(String.valueOf(row.getPkValue()));
							if (newSeq == null) {
								newSeq = row.getString("seq");
							}
						}
						// The row's primary key is passed as entryId. It ends each of the row's
						// keys, and on the stored side it feeds oldEntryIdSeqMap.
						readPropValue(row, property.toString(), refName, row.getPkValue(), mainEntityType, baseDataId,
								isOldChangeEntry, newValueMap, oldValueMap, newSeq, oldEntryIdSeqMap);
					}
				}
			}
		}
	}
}
