/*
 * Maps named constants to the string keys of supplier-side forms, bills, reports, logs and
 * user-permission entities, most of them paired with a same-named pur_ key in PurMetaDataConstant.
 * Every field is a public static final String set from a literal, so callers inline the value at
 * compile time and may use it as a String switch label. The class keeps no state and has no
 * methods.
 */
package kd.scm.common.constant;

/**
 * Only static constants; fields are read through the class name and no instance is needed.
 */
public class ScpMetaDataConstant {

	/**
	 * Application id with no scp_ prefix; it differs from PurMetaDataConstant.PUR_APPID, so the
	 * supplier and purchasing sides each have their own id constant.
	 */
	public static final String SCP_APPID = "eae607fb000152ac";
	
	public static final String SCP_APPLY = "scp_apply";							//采购申请
	public static final String SCP_CONTRACT	= "scp_contract";					//年度采购合同
	public static final String SCP_CONCHANGE = "scp_conchange";					//采购合同变更
	public static final String SCP_ORDER = "scp_order";							//采购订单
	public static final String SCP_ORDCHANGE = "scp_ordchange";					//订单变更
	public static final String SCP_RECEIVE = "scp_receive";						//送货单
	public static final String SCP_RECEIPT = "scp_receipt";						//收货单
	public static final String SCP_INSTOCK = "scp_instock";						//退料入库单
	public static final String SCP_REQUEST = "scp_request";						//委外申请单
	public static final String SCP_RETURN = "scp_return";						//委外退货单
	public static final String SCP_SALOUTSTOCK				= "scp_saloutstock";			//销售出库单
	public static final String SCP_SALRETURN				= "scp_salreturn";				//销售退货单
	public static final String SCP_RETURN_RECEIPT = "scp_return_receipt";       //退货通知单
    public static final String SCP_BATCHECK = "scp_batcheck";                   //批量校验日志
    
	
	public static final String SCP_CHECK = "scp_check";							//供应商对账单
	public static final String SCP_INVOICE = "scp_invoice";						//供应商发票
	public static final String SCP_PAY = "scp_pay";								//付款单
	public static final String SCP_PAY_APPLY = "scp_payapply";								//供应商请款单
	
	
	public static final String SCP_INQUIRY = "scp_inquiry";						//询价单
	public static final String SCP_QUOTE = "scp_quote";							//报价单
	public static final String SCP_COMPARE = "scp_compare";						//比价单
	/**
	 * The value uses the quo_ prefix, so swapping prefixes does not map it to PUR_NOTICE:
	 * replacing pur_ in pur_notice with scp_ gives scp_notice, which is not this key. SCP_MESSAGE
	 * below uses quo_ as well.
	 */
	public static final String SCP_NOTICE =  "quo_notice";						//中标通知单
	public static final String SCP_BIDBILL = "scp_bidbill";						//寻源单据类型
	public static final String SCP_BIDHALL = "scp_bidhall";						//竞价大厅
	public static final String SCP_TENDER = "scp_tender";						//招/投标管理
	public static final String SCP_INVENTORY = "scp_inventory";					//VMI库存表
	public static final String SCP_CONSUMPT = "scp_consumpt";					//VMI消耗处理单
	public static final String SCP_MESSAGE = "quo_message";						//消息通知设置
	public static final String SCP_SCORE = "scp_score";							//评审结果
	public static final String SCP_PRICE = "scp_price";							//寻源价格维护单
	public static final String SCP_DISCOUNT = "scp_discount";					//折扣维护单
	public static final String SCP_ADJUST = "scp_adjust";						//调价单(价格调整)
	/**
	 * Shares its trailing comment with PurMetaDataConstant.PUR_ITEM, but the values differ beyond
	 * the prefix (scp_source against pur_item), so no prefix swap links them.
	 */
	public static final String SCP_SOURCE = "scp_source";						//供应商寻源项
	public static final String SCP_SUPPLIER = "scp_supplier";					//供应商
	public static final String SCP_PRESUPPLIER = "scp_presupplier";				//潜在供应商
	/**
	 * Seven user, role and permission keys, through SCP_DATAPERM, none with a pur_ counterpart
	 * among PurMetaDataConstant's values.
	 */
	public static final String SCP_USER 	= "scp_user";
	public static final String SCP_ROLE		= "scp_role";
	public static final String SCP_ROLEPERM = "scp_roleperm";
	public static final String SCP_USERROLE = "scp_userrole";
	public static final String SCP_USERPERM = "scp_userperm";
	public static final String SCP_FIELDPERM="scp_fieldperm";
	public static final String SCP_DATAPERM = "scp_dataperm";
	
	public static final String SCP_MAIN = "scp_main";							//供应链设置
	public static final String SCP_REPLENISH = "scp_replenish";					//VMI补货单
	public static final String SCP_SETTLE = "scp_settle";						//VMI结算单
	
	public static final String SCP_RPTCONTRACT 				= "scp_rptcontract";			//采购合同执行表
	public static final String SCP_RPTORDER    				= "scp_rptorder";				//采购执行跟踪表
	public static final String SCP_RPTPURTOTAL 				= "scp_rptpurtotal";			//采购统计表
	public static final String SCP_RPTDELIVER  				= "scp_rptdeliver";				//准时交货率统计表
	public static final String SCP_RPTPRICE    				= "scp_rptprice";				//采购价格分析表
	public static final String SCP_RPTABC      				= "scp_rptabc";					//ABC分析表
	public static final String SCP_RPTQUALITY  				= "scp_rptquality";				//采购质量分析表
	public static final String SCP_RPTEXPECT  				= "scp_rptexpect";				//期望交货日跟踪表
	public static final String SCP_OUTTRAN     				= "scp_outtran";				//外采发货单
	public static final String SCP_OUTSTOCK   				= "scp_outstock";				//外采送货单
	public static final String SCP_OUTRETURN  				= "scp_outreturn";				//外采退货单
	public static final String SCP_OUTINVENTORY				= "scp_outinventory";           //外采库存表
	public static final String SCP_RPTOUTORDER 				= "scp_rptoutorder";            //外采执行跟踪表	
	
	public static final String SCP_BEGINCHECK				= "scp_begincheck";				//期初寻源对账
	
	/**
	 * Log keys keep the word order of the names but drop their inner underscores; for example,
	 * SCP_INV_LOGINFO is scp_invloginfo.
	 */
	public static final String SCP_LOGQUERY 			= "scp_logquery";				//日志查询
	public static final String SCP_LOGINFO				= "scp_loginfo";				//寻源协同日志
	public static final String SCP_INV_LOGQUERY 		= "scp_invlogquery";			//VMI日志查询
	public static final String SCP_INV_LOGINFO			= "scp_invloginfo";				//VMI寻源协同日志
	
	/**
	 * The value is scp_chkscheme, not scp_checkscheme, and matches
	 * PurMetaDataConstant.PUR_CHKSCHEME once the prefix is swapped.
	 */
	public static final String SCP_CHECKSCHEME				= "scp_chkscheme" ;				//核对方案
	
	public static final String SCP_BIZPERSON		    = "scp_bizperson" ;				//业务员
	
	public static final String SCP_PROBLEMNOTICE = "scp_problemnotice";					//问题通知单
	public static final String SCP_CLAIM = "scp_claim";					//索赔单
	
}
