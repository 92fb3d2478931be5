/*
 * Checks supplier registration and change forms: base info, qualification, bank, contact,
 * supply-scope and shareholding entries. Failures are gathered into one message rather than
 * stopping at the first. Results travel in a map under "succed" (Boolean) and "message" (a
 * StringBuilder). validateLinkUserInfo reads and extends such a map, so it belongs after
 * supRegValidator. The uniqueness, blacklist and pending-bill checks query srm_supplier,
 * adm_supplierreg, bd_supplier, adm_supchange, srm_issuerfi and bos_user. Separate helpers check
 * required qualifications against configuration, validate sample dates by a chosen rule and drop
 * entry rows whose key field is blank.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 供应商新增修改用户验证公共类
 *
 **/
public class SrmCommonValidator {

	/**
	 * Bill type names for which isVerifyCode answers true. It is filled once by the static block
	 * below and then only read.
	 */
	private static final Set<String> verifiedBill = new HashSet<>();

	static{
		verifiedBill.add("srm_supplierchg");
	}

	/**
	 * @param billType 单据类型，srm_supplierchg:供应商变更
	 * @return true:验证  false:不做验证
	 */
	protected static boolean isVerifyCode(String billType) {
		// HashSet.contains returns false for any name not added above, including null. So only
		// "srm_supplierchg" yields true.
		if (verifiedBill.contains(billType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * @Description: 供应商注册验证
	 * @param rowDataEntity 				上下文实体
	 * @return 校验结果（succed、message）
	 */
	public static Map<String, Object> supRegValidator(ExtendedDataEntity rowDataEntity) {
		// Each step receives the running flag and can only keep it or clear it, never set it back
		// to true. Every failed rule adds its own line to sb, so the caller sees all problems at
		// once. The returned "message" is the StringBuilder itself, not a String.
		Map<String, Object> resultMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		// Starts from true. Inside validateBaseInfo, the pending change-bill and RFI lookups run
		// only when all its earlier checks pass.
		boolean isSucced = validateBaseInfo(rowDataEntity, sb, true);
		DynamicObjectCollection aptitudeRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_aptitude");
		isSucced = validateAptitude(aptitudeRows, sb, isSucced);
		DynamicObjectCollection bankRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
		isSucced = validateBank(bankRows, sb, isSucced);
		DynamicObjectCollection linkRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_link");
		// An empty contact tab fails outright. The per-row, default-contact and duplicate checks
		// below only run when there is at least one row.
		if (linkRows == null || linkRows.size() == 0) {
			sb.append(ResManager.loadKDString("联系人信息页签-->联系人信息 不能为空。", "SrmCommonValidator_19", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		} else {
			int i = 1;
			int count = 0;
			QFilter qFilter = null;
			List<String> mobiles = new ArrayList<>(); // 所有联系人手机号
			List<String> email1s = new ArrayList<>(); // 所有联系人邮箱
			for (DynamicObject row : linkRows) {
				String name1 = row.getString("name1");
				String entryMobile = row.getString("mobile1");
				String entryEmail = row.getString("email1");

				boolean availableEntryPhone = true;
				boolean availableEntryEmail = true;
				StringBuilder accountEntryMessage = new StringBuilder();
				// Only a null name is reported; an empty string passes this check.
				if (name1 == null) {
					sb.append(MessageFormat.format(ResManager.loadKDString("联系人信息页签-->联系人信息-->第{0}行：{1}姓名无效",
							"SrmCommonValidator_20", "scm-common", new Object[0]), i, name1)).append("\n");
					isSucced = false;
				}
				// 输入了邮箱或电话的需要判断
				if ((entryEmail == null || entryEmail.isEmpty()) && (entryMobile == null || entryMobile.isEmpty()) ) {
					accountEntryMessage.append(ResManager.loadKDString("联系人信息页签-->联系人信息-->手机(账号) 无效",
							"SrmCommonValidator_35", "scm-common", new Object[0])).append("\n");
					availableEntryPhone = false;

					accountEntryMessage.append(ResManager.loadKDString("联系人信息页签-->联系人信息-->邮箱 无效",
							"SrmCommonValidator_36", "scm-common", new Object[0])).append("\n");
					availableEntryEmail = false;
				} else {
					// A mobile passes if either StringUtils.isPhoneNumberValid or isPhoneValid
					// accepts it. Because of the else-if, the email is format-checked only when
					// the mobile is absent or valid. For example, mobile "abc" with email "x"
					// reports only the mobile and leaves availableEntryEmail true.
					if ((entryMobile != null && !entryMobile.isEmpty()) && !StringUtils.isPhoneNumberValid(entryMobile)&& !isPhoneValid(entryMobile)) {
						accountEntryMessage.append(ResManager.loadKDString("联系人信息页签-->联系人信息-->手机(账号) 无效",
								"SrmCommonValidator_35", "scm-common", new Object[0])).append("\n");
						availableEntryPhone = false;
					}else if((entryEmail != null && !entryEmail.isEmpty()) && !StringUtils.isEmail(entryEmail)) {
						accountEntryMessage.append(ResManager.loadKDString("联系人信息页签-->联系人信息-->邮箱 无效",
								"SrmCommonValidator_36", "scm-common", new Object[0])).append("\n");
						availableEntryEmail = false;
					}
				}
				// 任一账户无效即提示
				if (!availableEntryEmail || !availableEntryPhone ) {
					isSucced = false;
					sb.append(accountEntryMessage);
				}
				// Only values still marked valid and non-empty are collected, so duplicates are
				// counted among accepted contacts only.
				if (availableEntryEmail && StringUtils.isNotEmpty(entryEmail)) {
					email1s.add(entryEmail);
				}
				if (availableEntryPhone && StringUtils.isNotEmpty(entryMobile)) {
					mobiles.add(entryMobile);
				}
				// Counts default contacts across all rows; exactly one is required, checked after
				// the loop.
				if (row.getBoolean("isdefault_link")) {
					count++;
				}
				++i;
			}

			if (count > 1) {
				sb.append(ResManager.loadKDString("联系人信息页签-->联系人信息 默认联系人 不能多于 1个", "SrmCommonValidator_22", "scm-common", new Object[0])).append("\n");
				isSucced = false;
			} else if (count == 0) {
				sb.append(ResManager.loadKDString("联系人信息页签-->联系人信息  必须设置一个默认联系人", "SrmCommonValidator_23", "scm-common", new Object[0])).append("\n");
				isSucced = false;
			}
			if (mobiles.size() > 0) {
				// Counts each mobile by exact string equality and reports every value seen more
				// than once, one message per value. For example, [a, b, a] gives {a=2, b=1}, and
				// only a is reported.
				Map<String, Long> groupMap = mobiles.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
				if (Objects.nonNull(groupMap) && groupMap.size() > 0) {
					List<String> distinctMobiles = groupMap.keySet().stream().filter(key -> groupMap.get(key) > 1).distinct().collect(Collectors.toList());
					if (distinctMobiles.size() > 0) {
						isSucced = false;
						distinctMobiles.forEach(x -> {
							sb.append(MessageFormat.format(ResManager.loadKDString("联系人信息页签-->联系人信息  手机号码{0}，重复", "SrmCommonValidator_37", "scm-common", new Object[0]), x)).append("\n");
						});

					}
				}
			}
			if (email1s.size() > 0) {
				// Same duplicate rule as for mobiles, applied to the collected emails.
				Map<String, Long> groupMap = email1s.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
				if (Objects.nonNull(groupMap) && groupMap.size() > 0) {
					List<String> distinctEmail1s = groupMap.keySet().stream().filter(key -> groupMap.get(key) > 1).distinct().collect(Collectors.toList());
					if (distinctEmail1s.size() > 0) {
						isSucced = false;
						distinctEmail1s.forEach(x -> {
							sb.append(MessageFormat.format(ResManager.loadKDString("联系人信息页签-->联系人信息  邮箱{0}，重复", "SrmCommonValidator_38", "scm-common", new Object[0]), x)).append("\n");
						});
					}
				}
			}
		}
		// The loop breaks at the first supply-scope row over the province limit, so at most one
		// such row is reported.
		DynamicObjectCollection scopeRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("scopeentity");
		for (DynamicObject scopeRow : scopeRows) {
			DynamicObjectCollection provinces = scopeRow.getDynamicObjectCollection("province");
			// A row with exactly ENTRY_MAX_PROVINCE_NUM (34) provinces passes; 35 fails.
			if (provinces.size() > ENTRY_MAX_PROVINCE_NUM) {
				sb.append(ResManager.loadKDString("公司简介供货范围第", "SrmCommonValidator_39", "scm-common", new Object[0]))
						.append(scopeRow.getString("seq"))
						.append(ResManager.loadKDString("行省级地区数量不应超过", "SrmCommonValidator_40", "scm-common", new Object[0]))
						.append(ENTRY_MAX_PROVINCE_NUM)
						.append('个');
				isSucced = false;
				break;
			}
		}

		DynamicObjectCollection regstockentry = rowDataEntity.getDataEntity().getDynamicObjectCollection("regstockentry");
		// Unlike most messages here, this one is appended without a trailing newline.
		if (!validateStockratio(regstockentry)) {
			sb.append(ResManager.loadKDString("股权信息中持股比列大于100%", "SrmCommonValidator_41", "scm-common", new Object[0]));
			isSucced = false;
		}
		// Whatever was appended is kept even when isSucced is true, for example an empty builder
		// on success.
		resultMap.put("succed", isSucced);
		resultMap.put("message", sb);
		return resultMap;
	}

	/**
	 * @Description 供应商资质信息必填校验
	 * @param rowDataEntity 上下文实体
	 * @return 校验结果（succed、quatypeMap、omissionMap）
	 */
	public static Map<String, Object> aptitudeMustInputValidate(ExtendedDataEntity rowDataEntity) {
		// When the enableNewQualification parameter is off, the map holds only succed=true, with
		// no quatypeMap or omissionMap keys.
		Map<String, Object> resultMap = new HashMap<>();
		Boolean enableNewQualification = ParamConfigUtil.getCacheBooleanParamConfig("enableNewQualification");
		if(!enableNewQualification){
			resultMap.put("succed", true);
			return resultMap;
		}

		DynamicObjectCollection aptitudeRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_aptitude");
		// Gathers the company type and qualification type referenced by every qualification row.
		// The sets drop repeats, so two rows of the same type count once.
		HashSet<Long> companyIdSet = new HashSet<>();
		HashSet<Long> aptitudeIdSet = new HashSet<>();
		for(DynamicObject dyn : aptitudeRows) {
			companyIdSet.add(dyn.getLong("companytype.id"));
			aptitudeIdSet.add( dyn.getLong("aptitudetype1.id"));
		}
		// Loads configurations for the collected company groups that are both required and
		// enabled.
		QFilter qFilter = new QFilter("group.id", "in", companyIdSet);
		qFilter.and(new QFilter("required","=",true));
		qFilter.and(new QFilter("enable","=","1"));
		DynamicObject[] qualificationConfigs = BusinessDataServiceHelper.load("bd_qualification_config", "qfttype,required,group", new QFilter[]{qFilter});
		boolean flag = true;
		Map<Object, DynamicObject> quatypeMap = new HashMap<>();
		Map<Object, DynamicObject>  omissionMap = new HashMap<>();
		// Each required configuration records its qualification type in quatypeMap. If no entry
		// row carries that type, its group goes into omissionMap and the result fails. Both maps
		// are keyed by type id, so configurations sharing a type keep only the last one loaded.
		for( DynamicObject quaconfig  : qualificationConfigs) {
			long qfttypeId = quaconfig.getLong("qfttype.id");
			quatypeMap.put(qfttypeId,quaconfig.getDynamicObject("qfttype"));
			if(!aptitudeIdSet.contains(qfttypeId)) {
				omissionMap.put(qfttypeId, quaconfig.getDynamicObject("group"));
				flag = false;
			}
		}
		resultMap.put("succed", flag);
		resultMap.put("quatypeMap", quatypeMap);
		resultMap.put("omissionMap", omissionMap);
		return resultMap;
	}

	/**
	 * 股份信息中持股比列大于100%
	 * @param regstockentry
	 * @return true : 不大于100%
	 */
	public static boolean validateStockratio(DynamicObjectCollection regstockentry) {

		// A null or empty collection passes. Otherwise the ratios are summed, and only a total
		// strictly above 100 fails. For example, 60 + 40 = 100 passes, while 60 + 50.5 = 110.5
		// fails.
		if (!CollectionUtils.isEmpty(regstockentry)) {
			BigDecimal stockratioAdd = regstockentry.stream().map(x -> x.getBigDecimal("stockratio"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			// 大于的时候不通过
			if (Objects.nonNull(stockratioAdd) && stockratioAdd.compareTo(new BigDecimal(100)) > 0) {
				return false;
			}
		}
		return true;
	}

	// 判断注册账号是否已存在于系统(只查询在使用状态的用户)
	// 基本信息账号与联系人手机号或邮箱相同时，判断对应手机号、邮箱是否已存在于系统内
	public static void validateLinkUserInfo(ExtendedDataEntity rowDataEntity, Map<String, Object> resultMap) {
		// Continues a result map from an earlier validation. If "succed" is not a Boolean, the
		// earlier message is ignored and the check starts from true with an empty builder. On
		// return, both keys are overwritten with the merged values.
		DynamicObjectCollection linkRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_link");
		boolean isSucced = true;
		Object succedValue = resultMap.get("succed");
		StringBuilder stringBuilder = new StringBuilder();
		if (succedValue instanceof Boolean) {
			isSucced = ((Boolean) resultMap.get("succed"));
			stringBuilder.append(resultMap.get("message"));
		}
		if (linkRows == null || linkRows.size() == 0) {
			stringBuilder.append(ResManager.loadKDString("联系人信息页签-->联系人信息 不能为空。", "SrmCommonValidator_19", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		} else {
			QFilter qFilter = null;
			// The base account field may hold a phone number or an email. A null value becomes ""
			// after trimming.
			String phone = Objects.toString(rowDataEntity.getDataEntity().getString("phone"), "").trim();
			// 找到与基本信息中手机号或邮箱相同的行，加入过滤条件
			for (DynamicObject row : linkRows) {
				String entryMobile = row.getString("mobile1");
				String entryEmail = row.getString("email1");
				// When the account equals this contact's email, the query looks for a user with
				// that email or with the contact's mobile.
				if (entryEmail != null && !entryEmail.isEmpty() && phone.equals(entryEmail)) { // 基本信息手机号（账号）==联系人邮箱，找到后添加到过滤条件
					qFilter = new QFilter("email", "=", phone);
					if (entryMobile != null && !entryMobile.isEmpty()) {
						qFilter.or("phone", "=", entryMobile);
					}
				} else if (entryMobile != null && !entryMobile.isEmpty() && phone.equals(entryMobile)) { // 基本信息手机号（账号）==联系人手机，找到后添加到过滤条件
					qFilter = new QFilter("phone", "=", phone);
					if (entryEmail != null && !entryEmail.isEmpty()) {
						qFilter.or("email", "=", entryEmail);
					}
				}
			}
			if (qFilter != null) {
				// Restricts the lookup to users whose enable field is "1".
				qFilter.and("enable", "=", "1");

				List<Long> bosUserPkIds = new ArrayList<>(1);
				// The query is ordered by id and limited to one row, because only whether any user
				// exists matters. Try-with-resources closes the DataSet.
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bos_user", "id,enable", new QFilter[]{qFilter}, "id", 1)) {
					dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
				}
				if (!bosUserPkIds.isEmpty()) {
					isSucced = false;
					stringBuilder.append(ResManager.loadKDString("联系人信息页签-->联系人信息注册账号邮箱或手机号已在系统存在对应人员信息",
							"SrmCommonValidator_32", "scm-common", new Object[0])).append("\n");
				}
			}
		}
		resultMap.put("succed", isSucced);
		resultMap.put("message", stringBuilder);
	}

	/**
	 * Receives the running flag and returns it possibly cleared. Each failure appends a message to
	 * sb, and later checks still run so all problems are listed.
	 */
	private static boolean validateBaseInfo(ExtendedDataEntity rowDataEntity, StringBuilder sb, boolean isSucced) {
		Object id = rowDataEntity.getDataEntity().get("id");
		// 名称
		String name = rowDataEntity.getDataEntity().getString("name");
		// 获取统一信用代码
		String creditno = rowDataEntity.getDataEntity().getString("societycreditcode");
		// 判断统一信用代码是否已被注册(验证范围为同一组织下：供应商注册/新增)
		DynamicObject org = rowDataEntity.getDataEntity().getDynamicObject("org");
		// 注册单和准入单切换使用同一个表单时需要先判断组织
		if (org == null) {
			// A missing org is reported but does not stop the method. Later org filters are simply
			// skipped when org is null.
			sb.append(ResManager.loadKDString("基本信息页签-->注册审批单位 不能为空。", "SrmCommonValidator_42", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}
		if (creditno != null && !creditno.trim().equals("")) {
			DynamicObject srmuserobj;
			boolean isexist = false;
			// 统一使用信用代码创建的一个主体但不同供应商角色
			QFilter qFilter = new QFilter("societycreditcode", "=", creditno).and("id", "!=", id);
			String orgField = null;
			Object orgPk = null;
			String billname = rowDataEntity.getDataEntity().getDynamicObjectType().getName();
			// 非注册单时按组织过滤
			if (Objects.nonNull(org) && !"adm_supplierreg".equals(billname)) {
				orgField = "org";
				orgPk = org.getPkValue();
				qFilter.and(orgField, "=", orgPk);
			}
			// The srm_supplier table is consulted first. bd_supplier is queried only when no
			// srm_supplier row matches.
			srmuserobj = QueryServiceHelper.queryOne("srm_supplier", "id", new QFilter[]{qFilter});
			if (srmuserobj == null) {
				QFilter filter = new QFilter("societycreditcode", "=", creditno);
				// 变更单：排除当前供应商，并限定组织
				if ("srm_supplierchg".equals(billname) || "adm_supplierchg".equals(billname)) {
					DynamicObject supplier = rowDataEntity.getDataEntity().getDynamicObject("supplier");
					//数据中心注册从供应商修改过来的变更单，supplier可能为空
					if (Objects.nonNull(supplier)) {
						Object supplierId = supplier.getPkValue();
						filter.and("id", "!=", supplierId);
					}
					if (Objects.nonNull(org)) {
						filter.and("org", "=", org.getPkValue());
					}
				}
				isexist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter});
			} else {// 供应商中已有相同的信用代码
				isexist = true;
			}
			if (isexist) {
				sb.append(MessageFormat.format(ResManager.loadKDString("信用代码：{0}已被注册，不允许重复注册。",
						"SrmCommonValidator_3", "scm-common", new Object[0]), creditno)).append("\n");
				isSucced = false;
			}
			// The blacklist check runs whether or not a duplicate was found, so both messages can
			// appear together.
			if (SrmCommonUtil.isBlackEnterpirse(0l, creditno, null)) {
				sb.append(MessageFormat.format(ResManager.loadKDString("信用代码：{0}已被纳入黑名单，不允许注册。",
						"SrmCommonValidator_4", "scm-common", new Object[0]), creditno)).append("\n");
				isSucced = false;
			}
		} else {
			sb.append(ResManager.loadKDString("基本信息页签-->统一社会信用代码 不能为空。", "SrmCommonValidator_43", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}

		// 判断币别是否为空
		if (rowDataEntity.getDataEntity().get("curr") == null) {
			sb.append(ResManager.loadKDString("基本信息页签-->币别 不能为空。", "SrmCommonValidator_5", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}

		if (name != null && !name.trim().equals("")) {
			// The comparison is against the exact string "administrator"; such a name skips the
			// uniqueness and blacklist checks.
			if (StringUtils.equals("administrator", name)) {
				sb.append(ResManager.loadKDString("不能注册用户名为\"administrator\"的用户", "SrmCommonValidator_44", "scm-common", new Object[0])).append("\n");
				isSucced = false;
			} else {
				//名称
				DynamicObject srmSupplier;
				boolean isexist = false;
				// Same two-step lookup as for the credit code, but the first step uses
				// adm_supplierreg instead of srm_supplier.
				QFilter qFilter = new QFilter("name", "=", name).and("id", "!=", id);
				String orgField = null;
				Object orgPk = null;
				String billname = rowDataEntity.getDataEntity().getDynamicObjectType().getName();
				// 注册单和准入单切换使用同一个表单时需要先判断组织
				if (Objects.nonNull(org) && !"adm_supplierreg".equals(billname)) {
					orgField = "org";
					orgPk = org.getPkValue();
					qFilter.and(orgField, "=", orgPk);
				}
				srmSupplier = QueryServiceHelper.queryOne("adm_supplierreg", "id", new QFilter[]{qFilter});
				//验证准入单是否已有相同名称
				if (srmSupplier == null) {
					QFilter filter = new QFilter("name", "=", name);
					// 变更单：排除当前供应商，并限定组织
					if ("srm_supplierchg".equals(billname) || "adm_supplierchg".equals(billname)) {
						DynamicObject supplier = rowDataEntity.getDataEntity().getDynamicObject("supplier");
						if (Objects.nonNull(supplier)) {
							Object supplierId = supplier.getPkValue();
							filter.and("id", "!=", supplierId);
						}
						if (Objects.nonNull(org)) {
							filter.and("org", "=", org.getPkValue());
						}
					}
					isexist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter});
				} else if (srmSupplier != null) {
					isexist = true;
				}
				if (isexist) {
					sb.append(MessageFormat.format(ResManager.loadKDString("企业名称：{0}已注册，不允许重复注册。", "SrmCommonValidator_7", "scm-common", new Object[0]), name)).append("\n");
					isSucced = false;
				}
				// Runs even when the credit code is null or blank, since the name branch does not
				// depend on it.
				if (SrmCommonUtil.isBlackEnterpirse(0l, creditno, name)) {
					sb.append(MessageFormat.format(ResManager.loadKDString("基本信息页签-->企业 ：{0}{1}已被纳入黑名单", "SrmCommonValidator_8", "scm-common", new Object[0]), creditno, name)).append("\n");
					isSucced = false;
				}
			}
		} else {
			sb.append(ResManager.loadKDString("基本信息页签-->名称不允许为空。", "SrmCommonValidator_6", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}
		boolean availableAccount = true;
		StringBuilder accountMessage = new StringBuilder();
		// The "phone" field is the login account. It is accepted if it is an email, or a phone
		// number that either phone check accepts.
		String accountNum = rowDataEntity.getDataEntity().getString("phone");
		if (accountNum == null || accountNum.isEmpty()) {
			accountMessage.append(ResManager.loadKDString("基本信息页签-->账号(手机/邮箱) 无效", "SrmCommonValidator_9", "scm-common", new Object[0])).append("\n");
			availableAccount = false;
		} else {
			if (!StringUtils.isEmail(accountNum)&&!StringUtils.isPhoneNumberValid(accountNum)&& !isPhoneValid(accountNum)) {
				accountMessage.append(ResManager.loadKDString("基本信息页签-->账号(手机/邮箱) 无效", "SrmCommonValidator_9", "scm-common", new Object[0])).append("\n");
				availableAccount = false;
			}
		}
		if (!availableAccount) {
			isSucced = false;
			sb.append(accountMessage);
		}
		// 获取系统管理员姓名
		String linkman = rowDataEntity.getDataEntity().getString("linkman");
		if (linkman == null || linkman.trim().equals("")) {
			isSucced = false;
			sb.append(ResManager.loadKDString("基本信息页签-->系统管理员姓名 无效", "SrmCommonValidator_10", "scm-common", new Object[0])).append("\n");
		}
		Date regDate = rowDataEntity.getDataEntity().getDate("regDate");
		// A date equal to the current time passes; only a date after now fails.
		if (regDate != null && TimeServiceHelper.now().before(regDate)) {
			sb.append(ResManager.loadKDString("基本信息页签-->企业注册时间不能大于当前时间", "SrmCommonValidator_31", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}
		Date listedDate = rowDataEntity.getDataEntity().getDate("listeddate");
		if (listedDate != null && TimeServiceHelper.now().before(listedDate)) {
			sb.append(ResManager.loadKDString("基本信息页签-->企业上市时间不能大于当前时间", "SrmCommonValidator_30", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}
		// Runs only when both dates are present; the same day for both passes.
		if (listedDate != null && regDate != null && listedDate.before(regDate)) {
			sb.append(ResManager.loadKDString("基本信息页签-->公司成立日期不能晚于上市日期", "SrmCommonValidator_29", "scm-common", new Object[0])).append("\n");
			isSucced = false;
		}
		// 前面的校验都通过后，再校验待处理的变更单和已提交的RFI单
		if (isSucced) {
			Map<String, Boolean> checkResults = validateSupchange(name, creditno);
			if (checkResults != null) {
				for (Map.Entry<String, Boolean> entry : checkResults.entrySet()) {
					// Each matching field adds its own message, so a pending bill with the same
					// name and one with the same credit code give two messages.
					if("name".equals(entry.getKey()) && entry.getValue()){
						sb.append(ResManager.loadKDString("存在待处理状态下相同名称的注册资料变更单，请联系采购方。", "SrmCommonValidator_45", "scm-common", new Object[0]));
						isSucced = false;
					}
					else if("societycreditcode".equals(entry.getKey()) && entry.getValue() ){
						sb.append(ResManager.loadKDString("存在待处理状态下相同信用代码的注册资料变更单，请联系采购方。", "SrmCommonValidator_46", "scm-common", new Object[0]));
						isSucced = false;
					}
				}
			}
			if(validateIssuerfi(name)){
				sb.append(ResManager.loadKDString("存在已提交状态下相同名称的发放RFI单，请联系采购方。", "SrmCommonValidator_47", "scm-common", new Object[0]));
				isSucced = false;
			}
		}
		return isSucced;
	}

	/**
	 * Blank input is rejected. A number with more than one '-' is rejected before PhoneValidator
	 * is tried, so "0755-1234-5678" fails while "0755-12345678" reaches the validator. Any
	 * KDBizException raised by check() is turned into false.
	 */
	private static boolean isPhoneValid(String number) {
		if (StringUtils.isNotBlank(number)) {
			// 字符串中只能包含一个中划线
			int charnum = 0;
			for (int i = 0; i < number.length(); i++) {
				if (number.charAt(i) == '-') {
					charnum++;
				}
			}
			if (charnum > 1) {
				return false;
			}
			try {
				PhoneValidator phoneValidator = new PhoneValidator(number, true);
				phoneValidator.check();
				return true;
			} catch (KDBizException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * One stream pass groups rows by the isdefault flag and, as a side effect, records each
	 * trimmed account number as a key in bankCountFilter. An empty or null collection adds no
	 * message.
	 */
	private static boolean validateBank(DynamicObjectCollection bankRows, StringBuilder sb, boolean isSuccess) {
		boolean flag = isSuccess;
		if (bankRows != null && bankRows.size() > 0) {
			Map<String, String> bankCountFilter = new HashMap<>();
			Map<Boolean, Long> defaultMap = bankRows.stream().collect(
					Collectors.groupingBy(
							info -> {
								if (!bankCountFilter.containsKey(info.getString("account").trim()) ) {
									bankCountFilter.put(info.getString("account").trim(), "0");
								}
								return info.getBoolean("isdefault");
							},
							Collectors.counting()));
			// More than one default row fails. When there is no default row, the FALSE group must
			// exist in a non-empty collection, so that branch always reports a missing default.
			Long defaultValue = defaultMap.get(Boolean.TRUE);
			if (defaultValue != null) {
				if (defaultValue > 1l) {
					sb.append(ResManager.loadKDString("财务信息页签-->银行信息  只能设置一个默认银行", "SrmCommonValidator_28", "scm-common", new Object[0])).append("\n");
					flag = false;
				}
			} else {
				if (defaultMap.get(Boolean.FALSE) != null) {
					sb.append(ResManager.loadKDString("财务信息页签-->银行信息  必须设置一个默认银行", "SrmCommonValidator_18", "scm-common", new Object[0])).append("\n");
					flag = false;
				}
			}
			// Fewer distinct trimmed accounts than rows means a repeat. For example, accounts "A",
			// "A " and "B" give keys {A, B}; 2 differs from 3, so the check fails.
			if (bankCountFilter.size() != bankRows.size()) {
				sb.append(ResManager.loadKDString("财务信息页签-->银行信息  银行账号不能重复", "SrmCommonValidator_34", "scm-common", new Object[0])).append("\n");
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Only rows with both an expiry date and an issue date are checked. The issue date must be
	 * strictly before the expiry date, so equal dates fail. A present inspection date must lie
	 * strictly between the two. The 1-based row number i counts every row, including skipped ones.
	 */
	private static boolean validateAptitude(DynamicObjectCollection aptitudeRows, StringBuilder sb, boolean isSuccess) {
		boolean flag = isSuccess;
		if (aptitudeRows != null && aptitudeRows.size() > 0) {
			Iterator<DynamicObject> iterator = aptitudeRows.iterator();
			DynamicObject row;
			int i = 1;
			while (iterator.hasNext()) {
				row = iterator.next();
				Date dateto = row.getDate("dateto");
				if (dateto != null) {
					Date issuedate = row.getDate("issuedate");
					Date checkdate = row.getDate("checkdate");
					String aptitudename = row.getString("aptitudename");
					if (issuedate != null) {
						if (!issuedate.before(dateto)) {
							sb.append(MessageFormat.format(ResManager.loadKDString("资质信息页签-->资质信息-->第{0}行{1}：签发日期不能晚于有效日期",
									"SrmCommonValidator_13", "scm-common", new Object[0]), i, aptitudename)).append("\n");
							flag = false;
						}
						if (checkdate != null && (!checkdate.after(issuedate) || !checkdate.before(dateto))) {
							sb.append(MessageFormat.format(ResManager.loadKDString("资质信息页签-->资质信息-->第{0}行{1}：最近年检日期必须在签发日期和有效日期之间",
									"SrmCommonValidator_14", "scm-common", new Object[0]), i, aptitudename)).append("\n");
							flag = false;
						}
					}
				}
				i++;
			}
		}
		return flag;
	}

	/**
	 * Returns id, phone and email of enabled users whose queryKey value is in queryValues and
	 * whose usertype matches 3 or 1, ordered by id. The caller receives an open DataSet and must
	 * close it.
	 */
	private static DataSet queryBosUser(String queryKey, List<String> queryValues) {
		//查询用户类型为1或3的可用用户
		DataSet dataSet = QueryServiceHelper.queryDataSet("SrmCommonValidator", "bos_user", "id,phone,email",
				new QFilter[]{new QFilter(queryKey, "in", queryValues).and(new QFilter("enable", "=", "1"))
						.and(new QFilter("usertype", "match", "3")
								.or(new QFilter("usertype", "match", "1")))}, "id");
		return dataSet;
	}

	/**
	 * Upper bound on provinces per supply-scope row, used by supRegValidator.
	 */
	private static final int ENTRY_MAX_PROVINCE_NUM = 34;

	/**
	 * type picks which rule applies to each row: "senddate", "arrivaldate" or "testdate"; any
	 * other value passes every row. Empty or null rows return only succed=true, with no "message"
	 * key.
	 */
	public static Map<String, Object> sampleDateValidator(DynamicObjectCollection rows, String type) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		StringBuilder sb = new StringBuilder();
		boolean isSucced = true;
		if (rows == null || rows.size() == 0) {
			return resultMap;
		} else {
			int i = 1;
			Calendar calendar = Calendar.getInstance();
			Date now = TimeServiceHelper.now();
			for (DynamicObject row : rows) {
				Date senddate = row.getDate("senddate");
				Date arrivaldate = row.getDate("arrivaldate");
				if (senddate == null) {
					// Rows without a send date are skipped; the row counter still counts them.
					++i;
					continue;
				} else {
					// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so this is
					// 23:59:59 today. A send date must be later than that, so noon today fails and
					// any time tomorrow passes.
					calendar.setTime(now);
					calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 23, 59, 59);
					if (type.equals("senddate") && calendar.getTime().after(senddate)) {
						sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行要求送样时间必须大于今天。",
								"SrmCommonValidator_24", "scm-common", new Object[0]), i)).append('\n');
						isSucced = false;
					}
					if (arrivaldate != null) {
						// The arrival date may equal the send date, but a later arrival fails.
						if (type.equals("arrivaldate") && arrivaldate.after(senddate)) {
							sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行确认到货时间必须小于或等于要求送样时间。",
									"SrmCommonValidator_25", "scm-common", new Object[0]), i)).append('\n');
							isSucced = false;
						}
						// The test date must not be before the arrival date; equal dates pass.
						if (type.equals("testdate") && row.getDate("testdate") != null && row.getDate("testdate").before(arrivaldate)) {
							sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行样品测试时间必须大于或等于确认到货时间。",
									"SrmCommonValidator_26", "scm-common", new Object[0]), i)).append('\n');
							isSucced = false;
						}
					}
					// This check needs no arrival date, so a test date before the send date fails
					// even when arrivaldate is null.
					if (type.equals("testdate") && row.getDate("testdate") != null && row.getDate("testdate").before(senddate)) {
						sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行样品测试时间必须大于或等于样品送样时间。",
								"SrmCommonValidator_27", "scm-common", new Object[0]), i)).append('\n');
						isSucced = false;
					}
				}
				++i;
			}

			resultMap.put("succed", isSucced);
			resultMap.put("message", sb);
			return resultMap;
		}
	}

	/**
	* @Description: 清空值为null的整行的分录
	* @param model 模型看
	* @param entry 分录属性名
	* @param keyField 关键字段属性名
	* @Return: void
	**/
	public static void emptyEntryRowByKeyFild(IDataModel model, String entry, String keyField) {
		// Rows are removed through the iterator, so the loop can continue over the same
		// collection. Only rows whose key field StringUtils.isBlank reports as blank are dropped.
		// The change applies to the model's own entry collection.
		DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(entry);
		Iterator<DynamicObject> iterator = rows.iterator();
		DynamicObject row = null;
		Object obj = null;
		while(iterator.hasNext()) {
			row = iterator.next();
			obj = row.get(keyField);
			if(StringUtils.isBlank(obj)) {
				iterator.remove();
			}
		}
	}

	private static boolean validateIssuerfi(String name) {
		// Loads every srm_issuerfi bill with billstatus "B" and compares suppliername in memory by
		// exact equality. name must be non-null, which holds because the caller runs this only
		// after the name check passed.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_issuerfi",
				"id,billstatus,suppliername",
				new QFilter[]{
						new QFilter("billstatus", "=", "B")});
		for(DynamicObject dynamicObject : dynamicObjects){
			if(name.equals(dynamicObject.getString("suppliername"))){
				return true;
			}
		}
		return false;
	}

	/**
	 * 验证企业名称，信用代码
	 * @param name 企业名称
	 * @param creditno 信用代码
	 * @return 字段名与是否存在待处理的相同新值的变更单
	 */
	private static Map<String, Boolean> validateSupchange(String name, String creditno) {
		// Selecting entryentity fields returns one row per change entry of each adm_supchange bill
		// with billstatus "C" and cfmstatus "A". A key appears in the map only if at least one
		// entry names that field. creditno and name are non-null here for the same reason as in
		// validateIssuerfi.
		Map<String, Boolean> map = new HashMap<>(1024);
		QFilter qf = new QFilter("billstatus", "=", "C")
				.and(new QFilter("cfmstatus", "=", "A"));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("adm_supchange", "id,billstatus,cfmstatus,entryentity.fieldname,entryentity.newvalue", new QFilter[]{qf});
		for(DynamicObject dynamicObject : dynamicObjects){
			// Each key stores whether any entry's new value equals the given name or credit code.
			// A later entry for the same field does not clear an earlier match.
			if("name".equals(dynamicObject.getString("entryentity.fieldname"))){
				map.merge("name", name.equals(dynamicObject.getString("entryentity.newvalue")), Boolean::logicalOr);
			}
			else if("societycreditcode".equals(dynamicObject.getString("entryentity.fieldname")) ){
				map.merge("societycreditcode", creditno.equals(dynamicObject.getString("entryentity.newvalue")), Boolean::logicalOr);
			}
		}
		return map;
	}

}
