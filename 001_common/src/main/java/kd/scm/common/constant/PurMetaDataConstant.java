/*
 * Maps named Java constants to the string keys of purchasing-side forms, bills, reports and
 * base-data entities, plus an application id and two digit strings. Every member is a public
 * static final String set from a literal, so each is a compile-time constant: callers get the
 * value copied into their own class files, and a String switch may use these names as case labels.
 * Nothing here holds state or needs a call order; the class is only read.
 */
package kd.scm.common.constant;

/**
 * Holds only static constants and no methods, so no code needs an instance of it; refer to the
 * fields through the class name.
 */
public class PurMetaDataConstant {
	/**
	 * Unlike the entity keys below it carries no pur_ prefix, so a prefix test such as
	 * startsWith("pur_") is false for it.
	 */
	public static final String PUR_APPID = "eae607fb000143ac";
	
	/**
	 * Keys from here through PUR_BATRETURN are lower case and begin with pur_, and most are the
	 * constant name after PUR_ in lower case, e.g. PUR_RECEIPT_RETURN gives pur_receipt_return.
	 * Lookups made with these constants go by the string value, not by the Java name, so a changed
	 * value changes what every caller looks up.
	 */
	public static final String PUR_PLAN = "pur_plan";							//采购申请
	public static final String PUR_APPLY = "pur_apply";							//采购申请v3
	public static final String PUR_QUOTAORDER = "pur_quotaorder";				//年度指标
	public static final String PUR_SETMATERIAL = "pur_setmaterial";				//组套主材
	public static final String PUR_CONTRACT = "pur_contract";					//年度采购合同
	public static final String PUR_CONCHANGE = "pur_conchange";					//采购合同变更
	public static final String PUR_ORDER = "pur_order";							//采购订单
	public static final String PUR_ORDCHANGE = "pur_ordchange";					//订单变更
	public static final String PUR_RECEIVE = "pur_receive";						//送货单
	public static final String PUR_RECEIPT = "pur_receipt";						//收货单
	public static final String PUR_RECEIPT_RETURN = "pur_receipt_return";		//收货退货单
	public static final String PUR_INSTOCK = "pur_instock";						//退料入库单
	public static final String PUR_INSTOCK_INITIAL = "pur_instock_initial";		//期初入库单
	public static final String PUR_REQUEST  = "pur_request";					//委外申请单
	public static final String PUR_RETURN = "pur_return";						//委外退货单
	public static final String PUR_RETURN_INITIAL = "pur_return_initial";		//委外期初退货单
	public static final String PUR_CHECK = "pur_check";							//对账单
	public static final String PUR_INVOICE = "pur_invoice";						//供应商发票
	public static final String PUR_PAY = "pur_pay";								//付款单
	/**
	 * Its value lines up with ScpMetaDataConstant.SCP_PAY_APPLY once the prefix is swapped:
	 * replacing scp_ in scp_payapply with pur_ gives pur_payapply.
	 */
	public static final String PUR_PAYAPPLY = "pur_payapply";
	public static final String PUR_INQUIRY = "pur_inquiry";						//询价单
	public static final String PUR_QUOTE = "pur_quote";							//报价单
	public static final String PUR_COMPARE = "pur_compare";						//比价单
	public static final String PUR_NOTICE =  "pur_notice";						//中标通知单
	public static final String PUR_GRADE = "pur_grade";							//初评
	public static final String PUR_SUPGRADE = "pur_supgrade";					//供应商评审
	public static final String PUR_TEMPLATE = "pur_template";					//评审模板
	public static final String PUR_INDEX = "pur_index";							//评审指标
	public static final String PUR_SCHEME = "pur_scheme";						//评审方案
	public static final String PUR_EVALUATE = "pur_evaluate";					//评审模型
	public static final String PUR_SCORE = "pur_score";							//评审结果
	public static final String PUR_ADJUST = "pur_adjust";						//调价单(价格调整)
	public static final String PUR_ITEM = "pur_item";							//供应商寻源项
	public static final String PUR_SUPPLIER = "pur_supplier";					//供应商
	public static final String PUR_PRESUPPLIER = "pur_presupplier";				//潜在供应商
	public static final String PUR_PAYCOND = "pur_paycond";						//采购付款条件
	public static final String PUR_WAREHOUSE = "pur_warehouse";					//采购仓库
	public static final String PUR_LOT = "pur_lot";								//批号
	public static final String PUR_BIZPERSON = "pur_bizperson";					//业务员
	public static final String PUR_MAIN = "pur_main";							//供应链设置
	public static final String PUR_BIDBILL = "pur_bidbill";						//寻源单据类型
	public static final String PUR_BIDHALL = "pur_bidhall";						//竞价大厅
	public static final String PUR_TENDER = "pur_tender";						//招/投标管理
	public static final String PUR_TENDERRPT = "pur_tenderrpt";					//投标成本分析表
	public static final String PUR_INVENTORY = "pur_inventory";					//VMI库存表
	public static final String PUR_CONSUMPT = "pur_consumpt";					//VMI消耗处理单
	public static final String PUR_REPLENISH = "pur_replenish";					//VMI补货单
	public static final String PUR_SETTLE = "pur_settle";						//VMI结算单
	public static final String PUR_ECADMIT = "pur_ecadmit";						//寻源准入设置
	public static final String PUR_ECAPI = "pur_ecapi";							//采购工作台设置
	public static final String PUR_RPTCONTRACT = "pur_rptcontract";				//采购合同执行表
	public static final String PUR_RPTORDER = "pur_rptorder";					//采购执行跟踪表
	public static final String PUR_RPTPURTOTAL = "pur_rptpurtotal";				//采购统计表
	public static final String PUR_RPTDELIVER = "pur_rptdeliver";				//准时交货率统计表
	public static final String PUR_RPTPRICE = "pur_rptprice";					//采购价格分析表
	public static final String PUR_RPTABC = "pur_rptabc";						//ABC分析表
	public static final String PUR_RPTQUALITY = "pur_rptquality";				//采购质量分析表
	public static final String PUR_RPTEXPECT = "pur_rptexpect";					//期望交货日跟踪表
	
	/**
	 * The four log keys drop the underscore that the constant names keep: PUR_LOG_INFO is
	 * pur_loginfo and PUR_INV_LOG_QUERY is pur_invlogquery, so these values can't be rebuilt from
	 * the constant names.
	 */
	public static final String PUR_LOG_INFO = "pur_loginfo";					//采购-供应协同日志
	public static final String PUR_LOG_QUERY = "pur_logquery";					//采购-供应协同日志查询
	public static final String PUR_INV_LOG_INFO = "pur_invloginfo";				//采购-供应协同日志VMI
	public static final String PUR_INV_LOG_QUERY = "pur_invlogquery";			//采购-供应协同日志查询
	
	public static final String PUR_OUTTRAN = "pur_outtran";						//外采发货单
	public static final String PUR_OUTSTOCK = "pur_outstock";					//外采送货单
	public static final String PUR_OUTRETURN = "pur_outreturn";					//外采退货单
	public static final String PUR_OUTINVENTORY = "pur_outinventory";			//外采库存表
	public static final String PUR_RPTOUTORDER = "pur_rptoutorder";				//外采执行跟踪表
	
	public static final String PUR_PRICEQUERY = "pur_pricequery";				//采购价格查询
	public static final String PUR_DISCOUNTQUERY = "pur_discountquery";			//工贸协议查询
	public static final String PUR_COMPARETOOL = "pur_comparetool";				//比价工具
	public static final String PUR_ADJUSTTOOL = "pur_adjusttool";				//调价工具
	
	public static final String PUR_SALOUTSTOCK				= "pur_saloutstock";			//销售出库单
	public static final String PUR_SALRETURN				= "pur_salreturn";				//销售退货单
	
	/**
	 * The value has an underscore the name lacks (pur_botp_list); it pairs with CHECk_BOTP_LIST
	 * below, whose value begins with check_ rather than pur_.
	 */
	public static final String PUR_BOTPLIST = "pur_botp_list";
	
	public static final String PUR_BEGINCHECK = "pur_begincheck";							//期初寻源对账

	public static final String PUR_CHKSCHEME = "pur_chkscheme";
	
	public static final String PUR_DIFFTREAT	= "pur_difftreat";
	
	public static final String PUR_COMPANYREGISTER = "pur_companyregister";				//企业登记表
	public static final String PUR_CHECKRELEATION = "pur_checkrelation";						//集团内核对
	public static final String PUR_ORDERCHECK			  = "pur_ordercheck";						//采购核对
	public static final String PUR_ORDERCHECKBEGIN = "pur_ordercheckbegin";					//采购期初核对
	public static final String PUR_ORDERCHECKPUSH = "pur_ordercheckpush";					//采购核对下推结算
	public static final String PUR_INVOICEREQUEST = "pur_invoicerequest";						//供应商请款单
	public static final String PUR_THIRDCHECKORDER  = "pur_thirdcheckorder";				  //第三方核对单
	public static final String PUR_THIRDDATA  = "pur_thirddata";            //第三方数据
	public static final String PUR_BATRETURN = "pur_batreturn";					//批量退货单
	
	/**
	 * First of the keys without the pur_ prefix: base-data and platform entities under bd_ and
	 * bos_, which a pur_ prefix test does not match.
	 */
	public static final String PUR_BD_SUPPLIER = "bd_supplier";//供应商基础资料
	public static final String PUR_SUPUSER = "pur_supuser";
	public static final String BOS_USER = "bos_user";
	public static final String BOS_ORG = "bos_org"; 
	
	/**
	 * Same value as PUR_BD_SUPPLIER above, so both constants name the identical key and equals()
	 * is true between them; a new value given to one must also go to the other, or the two split
	 * apart.
	 */
	public static final String BD_SUPPLIER = "bd_supplier";
	public static final String BD_BIZPARTNER = "bd_bizpartner";
	public static final String BD_MATERIALGROUP = "bd_materialgroup";
	public static final String BD_SUPPLIERGROUP = "bd_suppliergroup";
	
	/**
	 * Spelled with a lower-case k; use the name as written. Its check_ prefix sets it apart from
	 * every other key in this class.
	 */
	public static final String CHECk_BOTP_LIST = "check_botp_list";
	
	/**
	 * Checking, invoicing, delivery-plan and claim keys placed after the base-data block; they
	 * return to the pur_ prefix.
	 */
	public static final String PUR_CHECKCENTER = "pur_checkcenter";                    //采购对账中心
	public static final String PUR_INVOICEPUSH = "pur_invoicepush";                    //开票下推寻源
	public static final String PUR_GETCHECKDATA = "pur_getcheckdata";                  //获取费用账单下推结算对账
	public static final String PUR_DELIVERYSCHEDULE = "pur_deliveryschedule"; 		   //交货计划
	public static final String PUR_PROBLEMNOTICE = "pur_problemnotice";					//问题通知单
	public static final String PUR_CLAIM = "pur_claim";					//索赔单

    
    /**
     * SENDTYPE and SENDADDRESS are digit strings rather than form keys and have no pur_ prefix; as
     * Strings they are compared with equals(), and at 18 digits each would need a long, not an
     * int, if parsed.
     */
    public static final String SENDTYPE = "181558126800014336";
    public static final String SENDADDRESS = "181558005416854528";
	

}
