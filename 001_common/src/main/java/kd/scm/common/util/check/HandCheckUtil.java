/*
 * Turns purchase detail rows into suffixed field maps for a check form, caches them in the page
 * cache by group, sums them into a summary entry, fills receiving org and bill number from linked
 * bills, writes confirmed quantities back to source bills and checks whether rows may still be
 * reconciled. buildMatchData and buildUnMatchData each build one map per detail row, bucket the
 * maps by group key through put2Map and hand them to putCache. getAllDetailCache reads them back
 * through getGroupKeyCache and getDetailCache, and the result can feed fillMatchData. Both
 * buildVirtualData variants query through getEntryIdDataMap. writeBackSrcBill and
 * getVerifyRowMessage work on check bill entries without touching the cache.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MD5Util;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class HandCheckUtil {
	private static Log log = LogFactory.getLog(HandCheckUtil.class);
	// 进货明细行数上限
	private static final int MAX_PUR_ENTRY_ROW = 10000;
	// 缓存key
	private static final String ALL_PUR_ENTRY_KEY = "scm_pur_allmaterialentry";
	/**
	 * Field name, before the suffix is added, under which each cached detail map stores its group
	 * key; fillMatchData groups its sums by it.
	 */
	private static final String GROUPKEY = "groupkey";
	/**
	 * Field name, before the suffix, for the second group key, which is built only from srcentryid
	 * by getMaterialGroups.
	 */
	private static final String MATERIAL_GROUPKEY = "materialgroupkey";
	/**
	 * Entry of the check form that fillMatchData passes to BatchCheckUtil to receive the per-group
	 * totals.
	 */
	private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";
	private static String[] VIRTUAL_SELECTS = new String[] { "entryid", "srcinsentryid" };// 进货单过滤条件后面需要
	private static String[] ACT_SELECTS = new String[] { "billno", "srcentryid", "rcvorg" };// 采购收料单和采购入库单的共有字段

	/**
	 * Reads a per-form row limit from the bill parameters and falls back to 10000 when the
	 * parameter is null. Any exception, including a ClassCastException when the stored value is
	 * not an Integer, is swallowed and also yields 10000.
	 */
	public static Integer getMaxCheckRow(String formId, String params) {

		Integer maxCheckRow = MAX_PUR_ENTRY_ROW;
		try {

			Object maxCheckRowObj = ParamUtil.getBillParam(formId, params);
			if (Objects.nonNull(maxCheckRowObj)) {
				maxCheckRow = (Integer) maxCheckRowObj;
			}
		} catch (Exception e) {
		}

		return maxCheckRow;
	}

	/**
	 * Appends one detail map to the list of its group and puts the list back, so an absent or
	 * empty list is replaced by a new one. A null groupKey is kept as a map key.
	 */
	public static void put2Map(String groupKey, Map<String, List<Map<String, Object>>> map,
			Map<String, Object> mapdetail) {
		List<Map<String, Object>> list2 = map.get(groupKey);
		if (CollectionUtils.isEmpty(list2)) {
			list2 = new ArrayList(8);
		}
		list2.add(mapdetail);
		map.put(groupKey, list2);
	}

	/**
	 * Rebuilds the flat list of cached detail maps by reading the group-key list and then each
	 * group's list. Blank keys are skipped, and missing groups add nothing because getDetailCache
	 * returns an empty list.
	 */
	public static List<Map<String, Object>> getAllDetailCache(IPageCache pageCache) {
		List<Map<String, Object>> lists = new ArrayList(8);

		List<String> groupKeyCache = getGroupKeyCache(pageCache);
		for (String groupKey : groupKeyCache) {
			if (StringUtils.isEmpty(groupKey)) {
				continue;
			}
			List<Map<String, Object>> detailCache = getDetailCache(pageCache, groupKey);
			lists.addAll(detailCache);
		}
		return lists;
	}

	/**
	 * Map<String, List<Map<String, Object>>> 缓存key与对应的值
	 *
	 * @param pageCache
	 * @param map
	 */
	// 对map,key不太长，但是容量很大的时候，要分key分多个缓存存放
	public static void putCache(IPageCache pageCache, Map<String, List<Map<String, Object>>> map) {
		// Each group's list goes into its own big object under the base key plus the MD5 of the
		// group key, so long group keys still yield a fixed-length cache key. A group key cached
		// again overwrites the earlier list.
		for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
			String key = entry.getKey();
			List<Map<String, Object>> value = entry.getValue();

			String md5Key = MD5Util.encode(key);
			pageCache.putBigObject(ALL_PUR_ENTRY_KEY + md5Key, JacksonJsonUtil.toJSON(value));
		}
		// The key list is replaced, not merged. After two calls, getGroupKeyCache returns only the
		// second map's keys, while earlier groups stay under their hashed keys.
		Set<String> keySet = map.keySet();
		pageCache.put(ALL_PUR_ENTRY_KEY, JacksonJsonUtil.toJSON(keySet));
	}

	/**
	 * 从缓存中获取对应的key
	 *
	 * @param pageCache
	 * @return
	 */
	public static List<String> getGroupKeyCache(IPageCache pageCache) {
		// Returns an empty list when nothing was cached yet, so callers can loop without a null
		// check.
		String bigObject = pageCache.get(ALL_PUR_ENTRY_KEY);
		if (StringUtils.isEmpty(bigObject)) {
			return new ArrayList(8);
		}
		List<String> fromJSONList = JacksonJsonUtil.fromJSONList(bigObject, String.class);
		return fromJSONList;
	}

	/**
	 * 从缓存中根据key取得对应的值
	 *
	 * @param pageCache
	 * @param groupKey
	 * @return
	 */
	public static List<Map<String, Object>> getDetailCache(IPageCache pageCache, String groupKey) {
		// Uses the same MD5 hashing as putCache, so the groupKey passed here must be identical to
		// the one used when caching.
		String md5Key = MD5Util.encode(groupKey);
		String bigObject = pageCache.getBigObject(ALL_PUR_ENTRY_KEY + md5Key);
		if (StringUtils.isEmpty(bigObject)) {
			return new ArrayList(8);
		}
		List<Map<String, Object>> fromJSONList = JacksonJsonUtil.fromJSONList(bigObject, Map.class);
		return fromJSONList;
	}

	/**
	 * 进货明细(purDetailList)匹配完之后，拼装匹配后的数据到结果（hands核对结果）
	 *
	 * @param pageCache
	 * @param purDetailList:   待核对分组后的进货单数据列表
	 * @param relationDatas :核对后分组数据 相当于通过relationDatas获取到分组信息去匹配purDetailList
	 * @param entryKey：核对单行体标示
	 * @param groupKeys:分组信息
	 * @param suffix:字段后缀
	 */
	public static void buildMatchData(AbstractFormDataModel model, IPageCache pageCache,
			List<DynamicObject> purDetailList, DynamicObjectCollection relationDatas, String entryKey,
			String[] groupKeys, String suffix) {
		// A null or empty list writes nothing to the cache, so any earlier key list stays as it
		// was.
		if (purDetailList == null || purDetailList.size() == 0) {
			return;
		}
		String groupKey = null;
		String materialGroupKey = null;// 保持原有物料维度
		String[] materialGroupKeys = getMaterialGroups();
		// 得到进货明细的key
		Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(purDetailList.get(0));
		Map<String, String> propertiesMap = getPurEntryKeyProperties(model, entryKey);

		OrderCheckUtil.GroupDataInfo groupData = null;
		// Without relationDatas every row gets a matched quantity of zero and empty match and
		// bill-number texts.
		if (relationDatas != null) {
			groupData = new OrderCheckUtil.GroupDataInfo(relationDatas, "srcentryid");
		}

		Map<String, List<Map<String, Object>>> map = new HashMap(8);
		for (DynamicObject detail : purDetailList) {
			if (null == detail) {
				continue;
			}
			Map<String, Object> mapdetail = new HashMap(8);
			for (String key : keyMap.keySet()) {
				if (null == propertiesMap.get(key + suffix)) {
					continue;
				}
				mapdetail.put(key + suffix, detail.get(key));
			}
			// Example: with groupKeys {"material","unit"}, a row whose material is an object with
			// primary key 100 and whose unit is "pcs" gets "100-pcs-".
			groupKey = getGroupKey(detail, groupKeys);
			mapdetail.put(GROUPKEY + suffix, groupKey);
			materialGroupKey = getGroupKey(detail, materialGroupKeys);
			mapdetail.put(MATERIAL_GROUPKEY + suffix, materialGroupKey);
			// 获取货物
			String srcEntryId = "";
			BigDecimal qty = new BigDecimal(0);
			if (detail != null) {
				srcEntryId = detail.getString("entryid");
				qty = detail.getBigDecimal("qty");
			}
			BigDecimal matchQty = BigDecimal.ZERO;
			if (groupData != null) {
				matchQty = groupData.getQty("srcentryid", srcEntryId, "qty");
			}
			// A negative purchase quantity flips the matched quantity's sign. Example: qty -5 with
			// 5 matched gives matchQty -5, diffqty 0 and status "1".
			if (qty.compareTo(BigDecimal.ZERO) < 0) {
				matchQty = matchQty.multiply(new BigDecimal("-1"));
			}
			// 物料名称兼容
			if (StringUtils.isNotEmpty(detail.getString("materialname"))) {
				mapdetail.put("materialname" + suffix, detail.getString("materialname"));
			} else {
				mapdetail.put("materialname" + suffix, detail.getString("materialnameold"));
			}

			// 计算可核对数量
			mapdetail.put("outqty" + suffix, matchQty);
			mapdetail.put("cfmqty" + suffix, matchQty);
			mapdetail.put("diffqty" + suffix, matchQty.subtract(qty));
			String matchDetail = "";
			if (groupData != null) {
				matchDetail = groupData.getBillNoAndQty(srcEntryId, "billno", "salQty");
			}
			// 超长截取前255位
			if (matchDetail != null && matchDetail.length() > 255) {
				matchDetail = matchDetail.substring(0, 255);
			}
			mapdetail.put("matchdetail" + suffix, matchDetail);

			String sendBillNo = "";
			if (groupData != null) {
				sendBillNo = groupData.getBillNo(srcEntryId, "billno");
			}
			if (sendBillNo != null && sendBillNo.length() > 255) {
				sendBillNo = sendBillNo.substring(0, 255);
			}
			mapdetail.put("outbillno" + suffix, sendBillNo);

			if (matchQty.compareTo(qty) == 0) {
				mapdetail.put("checkstatus" + suffix, "1");
			} else {
				mapdetail.put("checkstatus" + suffix, "2");
			}

			// 金额重算
			recalTaxAmountToMap(mapdetail, detail, qty, matchQty, suffix);

			put2Map(groupKey, map, mapdetail);
		}

		putCache(pageCache, map);

	}

	/**
	 * 拼装未匹配的数据到缓存
	 *
	 * @param pageCache
	 * @param purDetailList
	 * @param entryKey
	 * @param groupKeys
	 * @param suffix
	 */
	public static void buildUnMatchData(AbstractFormDataModel model, IPageCache pageCache,
			List<DynamicObject> purDetailList, String entryKey, String[] groupKeys, String suffix) {
		// Unmatched rows are treated as fully confirmed: cfmqty equals the row quantity and status
		// is "1". No outqty, diffqty, match text or bill number is written.
		if (purDetailList == null || purDetailList.size() == 0) {
			return;
		}
		String groupKey = null;
		String materialGroupKey = null;// 保持原有物料维度
		String[] materialGroupKeys = getMaterialGroups();
		// 得到进货明细的key
		Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(purDetailList.get(0));
		Map<String, String> propertiesMap = getPurEntryKeyProperties(model, entryKey);

		Map<String, List<Map<String, Object>>> map = new HashMap(8);
		for (DynamicObject detail : purDetailList) {
			if (null == detail) {
				continue;
			}
			Map<String, Object> mapdetail = new HashMap(8);
			for (String key : keyMap.keySet()) {
				if (null == propertiesMap.get(key + suffix)) {
					continue;
				}
				mapdetail.put(key + suffix, detail.get(key));
			}
			groupKey = getGroupKey(detail, groupKeys);
			mapdetail.put(GROUPKEY + suffix, groupKey);
			materialGroupKey = getGroupKey(detail, materialGroupKeys);
			mapdetail.put(MATERIAL_GROUPKEY + suffix, materialGroupKey);
			// 获取不可核对数量
			BigDecimal qty = new BigDecimal(0);
			if (detail != null) {
				qty = detail.getBigDecimal("qty");
			}
			// Passing qty for both quantities keeps the row's own tax amount and sets diffamt to
			// zero.
			recalTaxAmountToMap(mapdetail, detail, qty, qty, suffix);

			// 计算可核对数量
			mapdetail.put("cfmqty" + suffix, qty);
			mapdetail.put("checkstatus" + suffix, "1");
			put2Map(groupKey, map, mapdetail);
		}

		putCache(pageCache, map);

	}

	/**
	 * 构造走货汇总相关数据，输出刷新到相关的结果汇总数据上
	 *
	 * @param model
	 * @param detailCache
	 * @param suffix
	 * @param isPurApp
	 */
	public static void fillMatchData(IDataModel model, List<Map<String, Object>> detailCache, String suffix,
			boolean isPurApp) {
		// 走货数量，字段结果汇总与明细单前缀字段同名
		Map<String, BigDecimal> qtyData = new HashMap<>();
		// 走货金额
		Map<String, BigDecimal> taxAmtData = new HashMap<>();

		String qtyKey = null;
		String taxAmountKey = null;

		// The summed fields follow the direction: inqty and intaxamount when isPurApp is false,
		// otherwise outqty and outtaxamount. buildMatchData writes only the out fields itself, so
		// the in fields exist only when copied from the detail properties.
		if (!isPurApp) {
			qtyKey = "inqty";
			taxAmountKey = "intaxamount";
		} else {
			qtyKey = "outqty";
			taxAmountKey = "outtaxamount";
		}

		log.info("###batchCheck 构造发货汇总数据，数据大小：" + detailCache.size());

		// Rows without a string group key are left out of both totals. Values go through
		// CommonUtil.getBigDecimalPro before being added, so two rows of one group with 3 and 4
		// give 7.
		for (Map<String, Object> detail : detailCache) {
			Object groupKeyObj = detail.get(GROUPKEY + suffix);
			if (groupKeyObj == null) {
				continue;
			}
			String groupKey = (String) groupKeyObj;
			if (StringUtils.isEmpty(groupKey)) {
				continue;
			}
			BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
			BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));

			BigDecimal qtyDataBd = qtyData.get(groupKey);
			if (qtyDataBd != null) {
				qtyData.put(groupKey, qtyDataBd.add(qty));
			} else {
				qtyData.put(groupKey, qty);
			}

			BigDecimal taxAmtDataBd = taxAmtData.get(groupKey);
			if (taxAmtDataBd != null) {
				taxAmtData.put(groupKey, taxAmtDataBd.add(taxamt));
			} else {
				taxAmtData.put(groupKey, taxamt);
			}
		}
		log.info("###batchCheck 构造发货汇总数据，汇总数据：" + taxAmtData);

		// The empty string and "1" are passed through unchanged to
		// BatchCheckUtil.fillMatchRowData, which writes the totals into the summary entry.
		BatchCheckUtil.fillMatchRowData(model, qtyData, taxAmtData, CHECKSUM_ENTRY_KEY, "", qtyKey, taxAmountKey, "1",
				isPurApp);
	}

	private static String[] getMaterialGroups() {
		return new String[] { "srcentryid" };
	}

	/**
	 * Joins each field's value, or its primary key when the value is a DynamicObject, each
	 * followed by '-'. A null field adds "null-", a null object returns null, and an empty field
	 * array returns an empty string.
	 */
	public static String getGroupKey(DynamicObject obj, String[] groupBys) {
		if (null == obj) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String group : groupBys) {
			if (((obj.get(group)) instanceof DynamicObject)) {
				sb.append(((DynamicObject) obj.get(group)).getPkValue()).append('-');
			} else {
				sb.append(obj.get(group)).append('-');
			}
		}
		return sb.toString();
	}

	private static void recalTaxAmountToMap(Map<String, Object> mapdetail, DynamicObject detail, BigDecimal qty,
			BigDecimal matchQty, String suffix) {
		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal diffAmount = BigDecimal.ZERO;
		taxAmount = detail.getBigDecimal("taxamount");// 采购单价税合计
		// The tax amount is recomputed only when quantities differ. Precisions default to 6 unless
		// the row holds a positive amtprecision or priceprecision. The tax price is rounded half
		// up to the price precision before CalculateUtils applies the discount rate to the matched
		// quantity.
		if (qty.compareTo(matchQty) != 0) {
			int amtPrecision = 6, pricePrecision = 6;
			if (detail.getInt("amtprecision") > 0) {
				amtPrecision = detail.getInt("amtprecision");
			}
			if (detail.getInt("priceprecision") > 0) {
				pricePrecision = detail.getInt("priceprecision");
			}
			BigDecimal taxPrice = detail.getBigDecimal("taxprice");// 税含单价
			taxPrice = taxPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
			BigDecimal dcRate = detail.getBigDecimal("dctrate");// 折扣率
			// 按税含单价折扣率算税合计
			BigDecimal matchAmount = CalculateUtils.calTaxAmountByDiscountPercent(matchQty, taxPrice, dcRate,
					amtPrecision);

			// The difference is the new amount minus the stored amount, so a smaller matched
			// quantity usually gives a negative diffamt.
			diffAmount = matchAmount.subtract(taxAmount);
			taxAmount = matchAmount;
		}
		mapdetail.put("outtaxamount" + suffix, taxAmount);
		mapdetail.put("cfmamt" + suffix, taxAmount);
		mapdetail.put("diffamt" + suffix, diffAmount);
	}

	/**
	 * 得到采购入库明细key的属性，由于结果单上有多个分录共用了一部分属性,会导致有些KEY对应的属性不存在，所以通用一个显示工具的接口
	 *
	 * @param model
	 * @param entryKey
	 * @return
	 */
	private static Map<String, String> getPurEntryKeyProperties(AbstractFormDataModel model, String entryKey) {
		// 得到key所有属性集合
		List<String> propertiesentity = DynamicObjectUtil
				.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
		// Names map to themselves, so callers only need a null check to learn whether a field
		// exists on the entry. The capacity of size divided by 0.75 avoids rehashing while
		// filling.
		Map<String, String> propertiesMap = new HashMap((int) (propertiesentity.size() / 0.75));
		for (String property : propertiesentity) {
			propertiesMap.put(property, property);
		}
		return propertiesMap;
	}

	/**
	 * 缓存数据并设置虚拟字段数据
	 *
	 * @param allDetails:原采购数据List
	 * @param entityKey：采购收料单初始化和采购入库单初始化ISV扩展标识
	 * @param suffix：字段后缀
	 */

	public static void buildVirtualData(List<Map<String, Object>> allDetails, String entityKey, String suffix) {

		if (CollectionUtils.isEmpty(allDetails)) {
			return;
		}

		List<String> poEntryIdList = new ArrayList();
		// Only rows whose source bill type equals entityKey are collected. Each poentryid value
		// must be a String, or the cast fails.
		for (Map<String, Object> detail : allDetails) {
			String srcBillType = String.valueOf(detail.get("srcbilltype" + suffix));
			if (!entityKey.equals(srcBillType)) {
				continue;
			}
			Object poentryId = detail.get("poentryid" + suffix);
			if (poentryId != null) {
				poEntryIdList.add((String) poentryId);
			}
		}
		// 根据条件过滤采购收料单或采购入库单
		Map<String, DynamicObject> entryId_dataMap = getEntryIdDataMap(entityKey, poEntryIdList);

		// With no linked rows found, the details are left untouched.
		if (entryId_dataMap == null || entryId_dataMap.size() == 0) {
			return;
		}

		for (Map<String, Object> detail : allDetails) {
			String srcBillType = String.valueOf(detail.get("srcbilltype" + suffix));
			if (!entityKey.equals(srcBillType)) {
				continue;
			}
			// The lookup is keyed by the queried entry id, so a detail's entryid must hold the id
			// of the linked bill's own entry, not its poentryid.
			String entryId = String.valueOf(detail.get("entryid" + suffix));
			DynamicObject data = entryId_dataMap.get(entryId);

			if (null == data) {
				continue;
			}
			Object rcvOrg = data.get("rcvorg");
			// A null receiving org or one whose text is "0" leaves both fields unchanged, so the
			// org and bill number are always set together.
			if ((null == rcvOrg) || (rcvOrg.toString().equals("0"))) {

				continue;
			}
			detail.put("invorg" + suffix, rcvOrg);
			detail.put("actbillno" + suffix, data.get("billno"));
		}

	}

	/**
	 * 根据条件过滤采购收料单或采购入库单
	 *
	 * @param entityKey：采购收料单初始化和采购入库单初始化ISV扩展标识
	 * @param poEntryIdList:进货单行Id集合
	 * @return
	 */
	private static Map<String, DynamicObject> getEntryIdDataMap(String entityKey, List<String> poEntryIdList) {
		Map<String, DynamicObject> entryId_dataMap = new HashMap();
		DynamicObjectCollection dataCols = null;
		DataSet unionData = null;
		DataSet instockDataSet = null;
		DataSet instockDataSet2 = null;
		try {
			// Selects entries of entityKey whose poentryid is in the given list.
			QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
			StringBuilder selectFields = new StringBuilder();

			selectFields.append("billno,org rcvorg,materialentry.id entryid,materialentry.srcentryid srcentryid")
					.append(",materialentry.srcinsentryid srcinsentryid");
			instockDataSet = QueryServiceHelper.queryDataSet("buildVirtualData", entityKey, selectFields.toString(),
					new QFilter[] { filter }, null);
			// The result is left-joined with a copy of itself: each row's srcinsentryid is matched
			// to another row's srcentryid. entryid and srcinsentryid come from the left side, and
			// billno, srcentryid and rcvorg from the joined row.
			instockDataSet2 = instockDataSet.copy();
			JoinDataSet joinDataSet = instockDataSet.join(instockDataSet2, JoinType.LEFT);
			joinDataSet.on("srcinsentryid", "srcentryid");
			joinDataSet.select(VIRTUAL_SELECTS, ACT_SELECTS);
			unionData = joinDataSet.finish();
			dataCols = ORM.create().toPlainDynamicObjectCollection(unionData);

		} finally {
			// All three data sets are closed in finally, whether or not the query and conversion
			// succeed.
			if (null != instockDataSet)
				instockDataSet.close();
			if (null != instockDataSet2)
				instockDataSet2.close();
			if (null != unionData) {
				unionData.close();
			}

		}

		if (dataCols.size() == 0) {
			return entryId_dataMap;
		}

		// Rows with a null or blank srcinsentryid are dropped. When several rows share one entry
		// id, the last one read wins.
		for (DynamicObject dataCol : dataCols) {
			Object srcInsEntryId = dataCol.get("srcinsentryid");// 只保留srcinsentryid有值的分录
			if ((null != srcInsEntryId) && (srcInsEntryId.toString().trim().length() != 0)) {
				entryId_dataMap.put(String.valueOf(dataCol.get("entryid")), dataCol);
			}
		}

		return entryId_dataMap;
	}

	/**
	 * 采购收料单初始化和采购入库单初始化更新虚拟字段（进货单行上有值的情况下）
	 *
	 * @param model:DataModel(采购收料单或采购入库单)
	 * @param entityKey：采购收料单初始化和采购入库单初始化ISV扩展标识
	 * @param entryKey：采购收料单或采购入库单分录标识
	 */
	public static void buildVirtualData(IDataModel model, String entityKey, String entryKey) {
		// Same lookup as the list variant, but it reads and writes the fixed fields ending in 4 on
		// the given entry instead of a caller-chosen suffix.
		DynamicObjectCollection cols = model.getEntryEntity(entryKey);
		if ((cols == null) || (cols.size() == 0)) {
			return;
		}

		List<String> poEntryIdList = new ArrayList();
		for (DynamicObject col : cols) {
			String srcBillType = col.getString("srcbilltype4");
			if (!entityKey.equals(srcBillType)) {
				continue;
			}
			poEntryIdList.add(col.getString("poentryid4"));
		}
		// 根据条件过滤采购收料单或采购入库单
		Map<String, DynamicObject> entryId_dataMap = getEntryIdDataMap(entityKey, poEntryIdList);

		if (entryId_dataMap == null || entryId_dataMap.size() == 0) {
			return;
		}

		// 更新采购收料单或采购入库单分录数据
		model.beginInit();
		for (int i = 0; i < cols.size(); i++) {
			String srcBillType = cols.get(i).getString("srcbilltype4");
			if (!entityKey.equals(srcBillType)) {
				continue;
			}
			String entryId = cols.get(i).getString("entryid4");
			DynamicObject data = entryId_dataMap.get(entryId);

			if (null == data) {
				continue;
			}
			Object rcvOrg = data.get("rcvorg");
			if ((null == rcvOrg) || (rcvOrg.toString().equals("0"))) {

				continue;
			}
			model.setValue("invorg4", rcvOrg, i);
			model.setValue("actbillno4", data.get("billno"), i);
		}
		model.endInit();
	}

	/**
	 * 按源单类型汇总核对单分录的数量、金额，回写到源单
	 *
	 * @param checkObjs:核对单集合
	 * @param operate：引发此次回写操作的按钮op
	 * @param entryKey：分录标示
	 * @param suffix:   字段后缀
	 */
	public static void writeBackSrcBill(DynamicObject[] checkObjs, String operate, String entryKey, String suffix) {
		// These collections are cleared at the start of each check bill, so every call to
		// BatchCheckUtil sees only that bill's entries.
		List<Long> negativeBillIdList = new ArrayList(1024);
		List<Long> billIdList = new ArrayList();
		List<Long> entryIdList = new ArrayList();
		Map<Long, BigDecimal> confirmQtyMap = new HashMap();// 存相同entryid账面量
		Map<Long, BigDecimal> confirmAmtMap = new HashMap();// 存相同entryid金额
		Set<String> srcBillTypeSet = new HashSet();
		for (DynamicObject checkObj : checkObjs) {
			negativeBillIdList.clear();
			billIdList.clear();
			entryIdList.clear();
			confirmQtyMap.clear();
			confirmAmtMap.clear();
			srcBillTypeSet.clear();

			DynamicObjectCollection entrys = checkObj.getDynamicObjectCollection(entryKey);

			for (DynamicObject entry : entrys) {
				String srcBillIdStr = entry.getString("srcbillid" + suffix);
				String srcEntryIdStr = entry.getString("srcentryid" + suffix);
				String srcBillType = entry.getString("srcbilltype" + suffix);
				// Entries without a source bill type add nothing to the id lists or sums.
				if ((null == srcBillType) || srcBillType.isEmpty()) {
					continue;
				}
				srcBillTypeSet.add(entry.getString("srcbilltype" + suffix));

				if ((srcBillIdStr != null) && !srcBillIdStr.trim().isEmpty()) {
					billIdList.add(Long.valueOf(srcBillIdStr));
				}

				if ((srcEntryIdStr != null) && !srcEntryIdStr.trim().isEmpty()) {

					Long srcEntryId = Long.valueOf(srcEntryIdStr);
					entryIdList.add(srcEntryId);
					BigDecimal qty = BigDecimal.ZERO;
					BigDecimal taxAmount = BigDecimal.ZERO;

					// Amounts and quantities are summed as absolute values per source entry.
					// Example: two entries on source entry 1001 with qty -3 and 5 give 8, and the
					// negative one records its source bill id.
					taxAmount = CommonUtil.getBigDecimalPro(entry.get("taxamount" + suffix)).abs();
					qty = CommonUtil.getBigDecimalPro(entry.get("qty" + suffix)).abs();

					if (CommonUtil.getBigDecimalPro(entry.get("qty" + suffix)).compareTo(BigDecimal.ZERO) < 0) {
						// A bill id is added once per negative entry, so the list may hold
						// duplicates.
						negativeBillIdList.add(Long.valueOf(srcBillIdStr));
					}

					if (confirmQtyMap.get(srcEntryId) != null) {
						confirmQtyMap.put(srcEntryId, qty.add(confirmQtyMap.get(srcEntryId)));
					} else {
						confirmQtyMap.put(srcEntryId, qty);
					}
					if (confirmAmtMap.get(srcEntryId) != null) {
						confirmAmtMap.put(srcEntryId, taxAmount.add(confirmAmtMap.get(srcEntryId)));
					} else {
						confirmAmtMap.put(srcEntryId, taxAmount);
					}
				}
			}
			// Each source bill type of the check bill receives the same id lists and sums; they
			// are not split by type.
			for (String srcBillType : srcBillTypeSet) {
				BatchCheckUtil.writeBackSrcBill(srcBillType, billIdList, entryIdList, confirmQtyMap, confirmAmtMap,
						operate, negativeBillIdList);
			}
		}
	}

	/***
	 * 验证提交的合法性
	 *
	 * @param cols
	 * @param suffix
	 * @return
	 */
	public static Map<String, Object> getVerifyRowMessage(List<DynamicObject> cols, String suffix) {
		// The map starts as success with an empty message. Without the configuration checked below
		// it is returned unchanged.
		Map<String, Object> resultMap = new HashMap(3);
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		if (ApiConfigUtil.hasCQScmConfig()) {
			Set<Long> acceptEntryIds = new HashSet(cols.size());
			Set<Long> acceptBillIds = new HashSet(cols.size());
			Set<Long> rcvEntryIds = new HashSet(cols.size());
			Set<Long> rcvBillIds = new HashSet(cols.size());
			// 采购入库单entryId
			Set<Long> inEntryIds = new HashSet(cols.size());
			// 采购入库单billId
			Set<Long> inBillIds = new HashSet(cols.size());
			// 采购退料单entryId
			Set<Long> returnEntryIds = new HashSet(cols.size());
			// 采购退料单billId
			Set<Long> returnBillIds = new HashSet(cols.size());
			// 采购退货单entryId
			Set<Long> recReturnEntryIds = new HashSet(cols.size());
			// 采购退货单billId
			Set<Long> recReturnBillIds = new HashSet(cols.size());
			Map<Long, Long> verifyEntryIdsOfSrcEntryid = new HashMap(cols.size());
			for (DynamicObject obj : cols) {
				String srcbilltype = obj.getString("srcbilltype" + suffix);
				// linetype plus suffix may be missing from the entry type. In that case receipt
				// and receipt-return rows always count as plain receipts or returns.
				DynamicProperty lineTypeProp = obj.getDynamicObjectType().getProperty("linetype" + suffix);
				if (StringUtils.isNotBlank(srcbilltype)) {
					String inOrRcvEntryId = obj.getString("srcentryid" + suffix);
					String inOrRecBillId = obj.getString("srcbillid" + suffix);
					String entryid = obj.getString("entryid" + suffix);
					// 商品类业务类型的分录跳过校验
					DynamicObject businessType = obj.getDynamicObject("businesstype_in" + suffix);
					// Rows of a goods business type are skipped before any id is recorded,
					// including the check-to-source mapping below.
					if (MalNewOrderUtils.checkIsGoodsBizType(businessType)) {
						continue;
					}
					// Rows are sorted into five buckets by source bill type. For receipts and
					// receipt returns, a line type with acceptance set routes them to the
					// acceptance bucket. A type matching no branch still gets its id mapping
					// recorded. Non-numeric ids make Long.valueOf throw.
					if ("pur_receipt".equals(srcbilltype) || "scp_receipt".equals(srcbilltype)) {
						// 判断分录类型是否勾选验收
						if (lineTypeProp != null) {
							DynamicObject value = (DynamicObject) lineTypeProp.getValue(obj);
							if (value != null && value.getBoolean("acceptance")) {
								if (StringUtils.isNotBlank(inOrRcvEntryId)) {
									acceptEntryIds.add(Long.valueOf(inOrRcvEntryId));// 验收分录id
								}
								if (StringUtils.isNotBlank(inOrRecBillId)) {
									acceptBillIds.add(Long.valueOf(inOrRecBillId));// 验收单据id
								}
							} else {
								if (StringUtils.isNotBlank(inOrRcvEntryId)) {
									rcvEntryIds.add(Long.valueOf(inOrRcvEntryId));// 收料分录id
								}
								if (StringUtils.isNotBlank(inOrRecBillId)) {
									rcvBillIds.add(Long.valueOf(inOrRecBillId));// 收料单据id
								}
							}
						} else {
							if (StringUtils.isNotBlank(inOrRcvEntryId)) {
								rcvEntryIds.add(Long.valueOf(inOrRcvEntryId));// 收料分录id
							}
							if (StringUtils.isNotBlank(inOrRecBillId)) {
								rcvBillIds.add(Long.valueOf(inOrRecBillId));// 收料单据id
							}
						}
					} else if ("pur_instock".equals(srcbilltype) || "scp_instock".equals(srcbilltype)) {
						if (StringUtils.isNotBlank(inOrRcvEntryId)) {
							inEntryIds.add(Long.valueOf(inOrRcvEntryId));// 入库分录id
						}
						if (StringUtils.isNotBlank(inOrRecBillId)) {
							inBillIds.add(Long.valueOf(inOrRecBillId));// 入库单据id
						}
					} else if ("pur_return".equals(srcbilltype) || "scp_return".equals(srcbilltype)) {
						// 退货单id
						if (StringUtils.isNotBlank(inOrRcvEntryId)) {
							returnEntryIds.add(Long.valueOf(inOrRcvEntryId));
						}
						if (StringUtils.isNotBlank(inOrRecBillId)) {
							returnBillIds.add(Long.valueOf(inOrRecBillId));
						}
					} else if ("pur_receipt_return".equals(srcbilltype) || "scp_return_receipt".equals(srcbilltype)) {
						// 判断分录类型是否勾选验收
						if (lineTypeProp != null) {
							DynamicObject value = (DynamicObject) lineTypeProp.getValue(obj);
							if (value != null && value.getBoolean("acceptance")) {
								if (StringUtils.isNotBlank(inOrRcvEntryId)) {
									acceptEntryIds.add(Long.valueOf(inOrRcvEntryId));// 验收分录id
								}
								if (StringUtils.isNotBlank(inOrRecBillId)) {
									acceptBillIds.add(Long.valueOf(inOrRecBillId));// 验收单据id
								}
							} else {
								if (StringUtils.isNotBlank(inOrRcvEntryId)) {
									recReturnEntryIds.add(Long.valueOf(inOrRcvEntryId));// 退货分录id
								}
								if (StringUtils.isNotBlank(inOrRecBillId)) {
									recReturnBillIds.add(Long.valueOf(inOrRecBillId));// 退货单据id
								}
							}
						} else {
							if (StringUtils.isNotBlank(inOrRcvEntryId)) {
								recReturnEntryIds.add(Long.valueOf(inOrRcvEntryId));// 退货分录id
							}
							if (StringUtils.isNotBlank(inOrRecBillId)) {
								recReturnBillIds.add(Long.valueOf(inOrRecBillId));// 退货单据id
							}
						}
					}
					// 记录核对单分录id与源单分录id的对应关系，用于校验核对单与
					// 收料单 入库单 退货单是否已经失效或者重新生成下游单据
					if (StringUtils.isNotBlank(entryid) && StringUtils.isNotBlank(inOrRcvEntryId)) {
						verifyEntryIdsOfSrcEntryid.put(Long.valueOf(entryid), Long.valueOf(inOrRcvEntryId));
					}
				}
			}
			// 不为空说明有收料
			if (!rcvEntryIds.isEmpty() && !rcvBillIds.isEmpty()) {
				// 向下游判断是否已经生成对账单
				verifyUpdateResultMessage(resultMap, "im_purreceivebill", rcvBillIds);
				cosmicUpdateResultMessage(resultMap, "im_purreceivebill", rcvBillIds, rcvEntryIds,
						verifyEntryIdsOfSrcEntryid);
			}
			// 验收单
			if (!acceptEntryIds.isEmpty() && !acceptBillIds.isEmpty()) {
				// 向下游判断是否已经生成对账单
				verifyUpdateResultMessage(resultMap, "pm_puracceptbill", acceptBillIds);
				cosmicUpdateResultMessage(resultMap, "pm_puracceptbill", acceptBillIds, acceptEntryIds,
						verifyEntryIdsOfSrcEntryid);
			}
			// 采购入库单
			if (!inBillIds.isEmpty() && !inEntryIds.isEmpty()) {
				verifyUpdateResultMessage(resultMap, "im_purinbill", inBillIds);
				cosmicUpdateResultMessage(resultMap, "im_purinbill", inBillIds, inEntryIds, verifyEntryIdsOfSrcEntryid);
			}
			// 采购退料单
			if (!returnBillIds.isEmpty() && !returnEntryIds.isEmpty()) {
				verifyUpdateResultMessage(resultMap, "im_purinbill", returnBillIds);
				cosmicUpdateResultMessage(resultMap, "im_purinbill", returnBillIds, returnEntryIds,
						verifyEntryIdsOfSrcEntryid);
			}
			// 采购退货单
			if (!recReturnBillIds.isEmpty() && !recReturnEntryIds.isEmpty()) {
				verifyUpdateResultMessage(resultMap, "im_purreceivebill", recReturnBillIds);
				cosmicUpdateResultMessage(resultMap, "im_purreceivebill", recReturnBillIds, recReturnEntryIds,
						verifyEntryIdsOfSrcEntryid);
			}
		}

		return resultMap;
	}

	/**
	 * 判断下游是否已生成对账单，并写入提示信息
	 *
	 * @param resultMap   返回消息
	 * @param entityNumber 判断下游对账单的实体编码
	 * @param collect     下游单据的id
	 */
	private static void verifyUpdateResultMessage(Map<String, Object> resultMap, String entityNumber,
			Set<Long> collect) {
		try {
			// A true result marks the check as failed. A null result or any thrown exception lands
			// in the catch, which reports a failure with a different message.
			Boolean verifyStatus = (Boolean) DispatchServiceHelper.invokeBizService("fi", "ap",
					"CheckVerifyResultService", "isVerifying", new Object[] { entityNumber, collect });
			if (verifyStatus) {
				resultMap.put("succed", Boolean.FALSE);
				String message = ResManager.loadKDString("选择的数据已经失效，无法生成对账单，请刷新后再操作",
						"HandCheckUtil_1", "scm-common", new Object[0]);
				resultMap.put("message", message);
			}
		} catch (Exception e) {
			resultMap.put("succed", Boolean.FALSE);
			// 检查数据是否可以生成对账单发生异常，请稍后再试
			String message = ResManager.loadKDString("检查数据是否可以生成对账单发生异常，请稍后再试",
					"HandCheckUtil_0", "scm-common", new Object[0]);
			resultMap.put("message", message);
		}

	}

	/**
	 * 通过下游关联关系判断核对单的单据体数据对应的下游单据是否已经失效
	 *
	 * @param resultMap   返回消息
	 * @param entityNumber 判断下游对账单的实体编码
	 * @param billIds     下游单据的id
	 * @param entryIds    下游分录id
	 */
	private static void cosmicUpdateResultMessage(Map<String, Object> resultMap, String entityNumber, Set<Long> billIds,
			Set<Long> entryIds, Map<Long, Long> verifyEntryIds) {
		String message = ResManager.loadKDString("选择的数据已经失效，无法生成对账单，请刷新后再操作","HandCheckUtil_1", "scm-common", new Object[0]);
		log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#billIds" + billIds);
		log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#entryIds" + entryIds);
		log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#verifyEntryIds" + verifyEntryIds);
		// Loads the target rows linked from the given source bills and entries through their
		// billentry entry.
		List<BFRow> revRowList = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, "billentry",
				billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
		// 关联行数不少于源分录数时逐行校验，否则直接视为失效
		if (revRowList.size() >= entryIds.size() && !revRowList.isEmpty()) {
			for (BFRow bfRow : revRowList) {
				if (entryIds.contains(bfRow.getSId().getEntryId())) {// 源单分录
					// The map is looked up by the target row's entry id. A target entry absent
					// from the map is ignored, but a mapped check entry whose source differs from
					// the row's source fails the check. Example: target 501 mapped to source 9001
					// but linked from 9002 fails.
					Long checkSEntry = verifyEntryIds.get(bfRow.getId().getEntryId());// 核对单分录对应的源单分录id
					Long sEntryId = bfRow.getSId().getEntryId();// 关联行上的源单分录id
					if (checkSEntry != null && !checkSEntry.equals(sEntryId)) {// 任意一个收料或者入库单失效都不能进行对账
						resultMap.put("succed", Boolean.FALSE);
						resultMap.put("message", message);
					}
				}
			}
		} else {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", message);
		}
	}
}
