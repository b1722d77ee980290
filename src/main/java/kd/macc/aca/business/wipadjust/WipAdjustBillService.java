/*
 * Keeps work-in-process adjustment bills (aca_wipadjustbill) in step with two downstream records:
 * cost adjustment bills built by the inventory costing service, and calculation result bills
 * (aca_calcresult) that share the bill's org, cost account, cost center, period and cost object.
 * The two push methods collect inventory dimensions through getCostRecordInfo, turn each nonzero
 * entry into a negated parameter map, call buildCostAdjustBill inside a transaction and write the
 * returned ids back onto the entries. toCalcResult adds a bill's quantities and amounts into
 * matching or new result bills, saves them, then reloads them to roll process-costing sub rows
 * into a finalResult row. updateCalcResultBill subtracts the same figures again, while
 * unauditCostAdjustBill, deleteCostAudit and updateWipAdjustInfo undo a push. Rows on both sides
 * are matched through '@'-joined string keys, so the key builders must keep the same field order.
 */
package kd.macc.aca.business.wipadjust;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.CalBillPushHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipAdjustBillService {
   private static final Log logger = LogFactory.getLog(WipAdjustBillService.class);
   
   /* 
    * 下推 生成成本调整单
    */
   public Map<String, String> pushWipAdjustBill(Set<Long> orgIds, List<Long> ids) {
	   // The returned map ends with at most one key: "fail" when the costing service returns null,
	   // otherwise "success" with either the plain success text or a count of rows that got no
	   // adjustment bill. It stays empty when no entry has a nonzero amount, so an empty map means
	   // nothing was pushed.
	   Map<String, String> map = new HashMap<>(16);
       //根据传入的在产品调整单Id查询数据
	   QFilter filter = new QFilter("id", "in", ids);
	   // The write-back fields subadjustid and subadjustbillno are loaded here so they can be set
	   // on these same objects and saved at the end.
	   String selectProps = "id,billno,billstatus,org,costcenter,costaccount,bookdate,period,currency,costobject,"
				+ "matauxpty,material,unit,entryentity,entryentity.seq,entryentity.element,entryentity.subelement,entryentity.adjustamt,entryentity.outsourcetype,"
				+ "entryentity.subadjustid,entryentity.subadjustbillno";
	   DynamicObject[] sourceBills = BusinessDataServiceHelper.load("aca_wipadjustbill", selectProps,new QFilter[] { filter });
	   // Filled by getCostRecordInfo: cost object id to the business entry id of its newest
	   // completed output row, and "costAccountId@businessEntryId" to the inventory dimensions
	   // read from the cost record.
	   Map<Long, Long> costObjAndSourceBillMap = new HashMap<>(16);
	   Map<String, Map<String, Object>> costObjAndRecordMap = new HashMap<>();	
	   //根据在产品成本调整记录查找其他对应信息
	   getCostRecordInfo(costObjAndSourceBillMap,costObjAndRecordMap, sourceBills,orgIds);//核算维度
	   // Only entries with a nonzero adjustment amount become parameter maps, and each map carries
	   // its source bill and entry ids.
	   Set<Map<String, Object>> params = getCostAdjustParam(sourceBills, costObjAndSourceBillMap,costObjAndRecordMap);
	   CalBillPushHelper.updateParamsUnit(params);
	   // With no parameters the remote service is not called, nothing is saved and the empty map
	   // is returned.
	   if (params.size() > 0) {
		   // The remote call, the write-back of ids and the save of the source bills all run under
		   // one required transaction scope.
		   try (TXHandle h = TX.required()) {
			     // The service answers with a map keyed "<sourceBillId>_B_<createType>", each
			     // value holding at least the created bill's "id" and "billno"; for example source
			     // bill 1001 with outsource type "A" is looked up as "1001_B_WW-A1".
			     Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
							"fi", "cal", "CalStandardCostDiffBillService","buildCostAdjustBill",new Object[] {params});
			   // A null answer returns before any entry is touched or saved, so the source bills
			   // keep their old links.
			   if(result == null) {
				     map.put("fail", ResManager.loadKDString("对接存货核算系统失败。", "WipAdjustBillService_0", "macc-aca-business",new Object[0]));
					 logger.error("对接存货核算系统失败，返回null");
					 return map;
			   }
				logger.info("对接存货系统，返回结果：" + SerializationUtils.toJsonString(result));
				Set<DynamicObject> failFinishDiffs = new HashSet<>();
				Set<DynamicObject> failEntryRows = new HashSet<>();
				// Must equal the "difftype" value put into each parameter map by
				// getCostAdjustParam, otherwise no key would match.
				String diffType = "B";//生成调整单类型:产品调整
				Map<String, Object> adjustInfo = new HashMap<>(16);
				for (DynamicObject sourceBill : sourceBills) {
					String sourcebill = sourceBill.getString("id");
					DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
					for (DynamicObject wipEntry : entryentity) {
						// Entries with a null or zero amount were never sent, so they are skipped
						// here and are not counted as failures.
						BigDecimal adjustamt = (wipEntry.get("adjustamt") == null) ? BigDecimal.ZERO : (BigDecimal) wipEntry.get("adjustamt");
						if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						// Uses the same mapping as the parameter builder so the key lines up;
						// every entry of one bill with the same create type reads the same result
						// and gets the same adjustment id and number.
						String createType = getCreateType(wipEntry.getString("outsourcetype"));//贸易类型 WW-A1
						String keyBillid = sourcebill + "_" + diffType + "_" + createType;			
				        adjustInfo = result.get(keyBillid);
						// A missing key marks both the bill and the entry as failed, but the loop
						// goes on so the other entries are still linked.
						if (adjustInfo == null) {
							failFinishDiffs.add(sourceBill);
							failEntryRows.add(wipEntry);
							continue;
						}
						wipEntry.set("subadjustid", adjustInfo.get("id"));
						wipEntry.set("subadjustbillno", adjustInfo.get("billno"));
					}
				}
				String msg = ResManager.loadKDString("下推成功。", "WipAdjustBillService_1", "macc-aca-business",new Object[0]);
				// Counts are of distinct bills and distinct entry rows; for example two bills with
				// three unmatched rows in total give 2 and 3. The text still goes under the
				// "success" key.
				if (!failFinishDiffs.isEmpty()) {
					logger.info(msg);
					msg = String.format(ResManager.loadKDString("对接存货核算系统结束。%1$s张单据共%2$s行分录没有收到返回的成本调整单内码。","WipAdjustBillService_4", "macc-aca-business", new Object[0]),failFinishDiffs.size(), failEntryRows.size());
				} 
				map.put("success", msg);
				// Saves every loaded bill, matched or not, inside the transaction opened above.
				SaveServiceHelper.update(sourceBills);
		   }	
	   }
	   return map;
   }
   /* 
    * 下推 生成成本调整单(子项)
    */
   public Map<String, String> pushWipSubItemAdjustBill(Set<Long> orgIds, List<Long> ids) {
	   // Works like pushWipAdjustBill but reads the sub-item entry (subitementry) and its sitem*
	   // fields, and writes the returned id and number into sitemadjustid and sitemadjustbillno;
	   // the result keys have the same "<billId>_B_<createType>" shape.
	   Map<String, String> map = new HashMap<String, String>(16);
       //根据传入的在产品调整单Id查询数据
	   QFilter filter = new QFilter("id", "in", ids);
	   String selectProps = "id,billno,billstatus,org,costcenter,costaccount,bookdate,period,currency,costobject,"
				+ "matauxpty,material,unit,subitementry,subitementry.seq,subitementry.sitemelement,subitementry.sitemsubelement,subitementry.sitemadjamt,"
				+ "subitementry.sitemoutsourcetype,subitementry.sitemadjustid,subitementry.sitemadjustbillno";
	   // The sub-item write-back fields are part of the selection so the same objects can be
	   // updated and saved.
	   DynamicObject[] sourceBills = BusinessDataServiceHelper.load("aca_wipadjustbill", selectProps,new QFilter[] { filter });
	   Map<Long, Long> costObjAndSourceBillMap = new HashMap<Long, Long>(16);
	   Map<String, Map<String, Object>> costObjAndRecordMap = new HashMap<String, Map<String, Object>>(16);	
	   //根据在产品成本调整记录查找其他对应信息
	   getCostRecordInfo(costObjAndSourceBillMap,costObjAndRecordMap, sourceBills,orgIds);//核算维度
	   // Built from sitemadjamt, negated like the main entries, with the sub-item element and sub
	   // element as cost element fields.
	   Set<Map<String, Object>> params = getCostAdjustParamSub(sourceBills, costObjAndSourceBillMap,costObjAndRecordMap);
	   CalBillPushHelper.updateParamsUnit(params);
	   if (params.size() > 0) {
		   try (TXHandle h = TX.required()) {
			     Map<String, Map<String, Object>>  result = (Map<String, Map<String, Object>> ) DispatchServiceHelper.invokeBizService(
							"fi", "cal", "CalStandardCostDiffBillService","buildCostAdjustBill",new Object[] {params});
			   // As in the main push, a null answer returns a "fail" message and nothing is saved.
			   if(result == null) {
				     map.put("fail", ResManager.loadKDString("对接存货核算系统失败。", "WipAdjustBillService_0", "macc-aca-business",new Object[0]));
					 logger.error("对接存货核算系统失败，返回null");
					 return map;
			   }
				logger.info("对接存货系统，返回结果：" + SerializationUtils.toJsonString(result));
				Set<DynamicObject> failFinishDiffs = new HashSet<>();
				Set<DynamicObject> failEntryRows = new HashSet<>();
				String diffType = "B";//生成调整单类型:产品调整
				Map<String, Object> adjustInfo = new HashMap<String, Object>(16);
				for (DynamicObject sourceBill : sourceBills) {
					String sourcebill = sourceBill.getString("id");
					DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("subitementry");
					for (DynamicObject wipEntry : entryentity) {
						// A null or zero sub-item amount was not sent, so it is not looked up or
						// counted.
						BigDecimal adjustamt = (wipEntry.get("sitemadjamt") == null) ? BigDecimal.ZERO : (BigDecimal) wipEntry.get("sitemadjamt");
						if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						// Create type comes from the sub-item outsource type, with the same
						// mapping used when the parameters were built.
						String createType = getCreateType(wipEntry.getString("sitemoutsourcetype"));
						String keyBillid = sourcebill + "_" + diffType + "_" + createType;			
				        adjustInfo = result.get(keyBillid);
						// Unmatched sub-item rows are counted by bill and by row, and the loop
						// continues with the next row.
						if (adjustInfo == null) {
							failFinishDiffs.add(sourceBill);
							failEntryRows.add(wipEntry);
							continue;
						}
						wipEntry.set("sitemadjustid", adjustInfo.get("id"));
						wipEntry.set("sitemadjustbillno", adjustInfo.get("billno"));
					}
				}
				String msg = ResManager.loadKDString("下推成功。", "WipAdjustBillService_1", "macc-aca-business",new Object[0]);
				if (!failFinishDiffs.isEmpty()) {
					logger.info(msg);
					msg = String.format(ResManager.loadKDString("对接存货核算系统结束。%1$s张单据共%2$s行分录没有收到返回的成本调整单内码。","WipAdjustBillService_4", "macc-aca-business", new Object[0]),failFinishDiffs.size(), failEntryRows.size());
				} 
				map.put("success", msg);
				// All loaded bills are saved in the transaction, carrying whatever links were set
				// above.
				SaveServiceHelper.update(sourceBills);
		   }	
	   }
	   return map;
   }
   
   /**
    * Fills the two maps passed in by the push methods. It first reads completed output bills
    * (cad_factnedoutputbill, appnum "aca") booked up to the end of each cost account's period for
    * the bills' orgs, cost centers and cost objects, newest first, and keeps one source business
    * entry per cost object. It then reads cost records (cal_costrecord_subentity) for those
    * entries and keeps the newest record per "costAccount@entry" key with warehouse, owner, lot
    * and inventory bill identity.
    */
   private void getCostRecordInfo(Map<Long, Long> costObjAndSourceBillMap,Map<String, Map<String, Object>> costObjAndRecordMap,DynamicObject[] sourceBills,
			Set<Long> orgIds) {
	        Set<Long> costObjectIds = new HashSet<>(16);
			Set<Long> periodIds = new HashSet<>(16);
			Set<Long> costCenterIds = new HashSet<>(16);
			Set<Long> costAccountIds = new HashSet<>(16);
			Map<Long, Long> costAccountAndPeriod = new HashMap<>(16);
			for (DynamicObject sourceBill : sourceBills) {
				Long costAccountId = sourceBill.getLong("costaccount.id");
				Long periodId = sourceBill.getLong("period.id");
				costObjectIds.add(sourceBill.getLong("costobject.id"));
				periodIds.add(periodId);
				costCenterIds.add(sourceBill.getLong("costcenter.id"));
				costAccountIds.add(costAccountId);
				// Only the first bill's period is kept per cost account; two bills on account 2
				// with periods P1 and P2 both use P1's end date.
				costAccountAndPeriod.putIfAbsent(costAccountId, periodId);				
			}
			//核算维度:成本对象--单据-业务主键-行id
			QFilter pfilter = new QFilter("id", "in", periodIds);
			// Only the period end date is used below, as the upper bound for the output bill book
			// date.
			DynamicObjectCollection periodObjs = QueryServiceHelper.query("bd_period", "id, begindate, enddate",  new QFilter[] { pfilter });
			Map<Long, DynamicObject> periodMap = new HashMap<>(16);
			periodObjs.forEach(e -> periodMap.putIfAbsent(e.getLong("id"), e));
			QFilter qfFacAll = null;
			// One clause is built per cost account and the clauses are OR-ed; they share the org,
			// cost center and cost object conditions and differ only in the period end date.
			for (Long costAccountId : costAccountIds) {
				Long periodId = costAccountAndPeriod.get(costAccountId);
				QFilter qfFac = new QFilter("org", "in", orgIds);
				qfFac.and(new QFilter("costcenter", "in", costCenterIds));
				DynamicObject periodTemp = periodMap.get(periodId);
				// An account whose period was not found adds no clause at all.
				if (periodTemp == null) {
					continue;
				}
				qfFac.and("bookdate", "<=", periodTemp.getDate("enddate"));
				qfFac.and(new QFilter("entryentity.costobject", "in", costObjectIds));
				qfFac.and(new QFilter("appnum", "=", "aca"));
				// The first clause becomes the root of the OR chain; each later clause is attached
				// to it.
				if (qfFacAll == null) {
					qfFacAll = qfFac;
					continue;
				}
				qfFacAll.or(qfFac);			
			}
			String selectFields = "org,bookdate,auditdate,nsrcauditdate,costcenter,entryentity.costobject AS costobject,entryentity.qty AS qty,"
					+ "warehouse,location,wareinorg,sourcebill,sourcebillentry,batch as lot,entryentity.costobject.srcbillnumber AS srcbillnum,"
					+ "entryentity.costobject.srcbillrow AS srcbillrow";
			// Sorted by book date, then source audit date, then quantity, all descending, so the
			// first row met for a cost object is the newest and, on ties, the largest.
			DataSet factedOut = QueryServiceHelper.queryDataSet(
					"kd.macc.aca.business.wipadjust.WipAdjustBillService.pushWipAdjustBill_1", "cad_factnedoutputbill",
					selectFields, new QFilter[] { qfFacAll }, null).orderBy(
							new String[] { "bookdate desc", "nsrcauditdate desc", "qty desc" });
			
			Set<Long> bizbillIds = new HashSet<>(16);
			while (factedOut.hasNext()) {
				Row row = factedOut.next();
				Long costObjectid = row.getLong("costobject");
				Long sourcebillentry = row.getLong("sourcebillentry");
				// Later rows for a cost object already mapped are ignored, so their business
				// entries are not queried for cost records.
				if (costObjAndSourceBillMap.containsKey(costObjectid)) {
					continue;
				}
				bizbillIds.add(sourcebillentry);
				costObjAndSourceBillMap.putIfAbsent(costObjectid, sourcebillentry);
			}
			// Closed once the cost-object map is built, before the second query runs.
			factedOut.close();
			//获取成本核算明细表对象数据：cal_costrecord_subentity
			String fields = "id,entry.id entryid,billno,entry.seq entryseq,calorg, storageorgunit, bookdate, costaccount, entry.warehouse AS warehouse, entry.location AS location, entry.assist AS assist,entry.lot AS lot,"
					+ "entry.configuredcode AS configuredcode,entry.tracknumber AS tracknumber, entry.invtype AS invtype, entry.invstatus AS invstatus,entry.ownertype AS ownertype, entry.owner AS owner,"
					+ "entry.project AS project,entry.bizbillentryid AS bizbillentryid";
			QFilter qfRecord = new QFilter("calorg", "in", orgIds);
			qfRecord.and(new QFilter("entry.bizbillentryid", "in", bizbillIds));
			// Cost records with data type 'A' are left out of the lookup.
			qfRecord.and("datatype", "!=", Character.valueOf('A'));			
			DataSet costRecord = QueryServiceHelper
					.queryDataSet(
							"kd.macc.aca.common.helper.WipAdjustHelper.pushCalStandardCostDiffBill_2",
							"cal_costrecord_subentity", fields, new QFilter[] { qfRecord }, null).orderBy(new String[] { "bookdate desc" });
			// Sorted by book date descending so putIfAbsent below keeps the newest record for each
			// key.
			String dataKey = "";
			while (costRecord.hasNext()) {
				Row row = costRecord.next();
				Long bizBillentryId = row.getLong("bizbillentryid");
				Long costAccountId = row.getLong("costaccount");
				// Key shape matches the one getCostAdjustParam builds from the bill's cost account
				// and mapped entry, for example account 2 and entry 9001 give "2@9001".
				dataKey = String.format("%s@%s", costAccountId, bizBillentryId);
				Map<String, Object> srcInfo = new HashMap<>(16);
				srcInfo.put("storageorgunit", row.get("storageorgunit"));
				srcInfo.put("warehouse", row.get("warehouse"));
				srcInfo.put("location", row.get("location"));
				srcInfo.put("invtype", row.get("invtype"));
				srcInfo.put("invstatus", row.get("invstatus"));
				srcInfo.put("ownertype", row.get("ownertype"));
				srcInfo.put("owner", row.get("owner"));
				srcInfo.put("project", row.get("project"));
				srcInfo.put("configuredcode", row.get("configuredcode"));
				srcInfo.put("tracknumber", row.get("tracknumber"));//序列号
				srcInfo.put("lot", row.get("lot"));//批号
				srcInfo.put("assist", row.get("assist"));//辅助属性
				// Inventory bill identity is taken from the cost record itself, and the entity
				// name is fixed to the cost record entity.
				srcInfo.put("invbillnum", row.get("billno"));//入库单编号
				srcInfo.put("inventryseq", row.get("entryseq"));
				srcInfo.put("invbillentryid", row.get("entryid"));//入库单分录内码
				srcInfo.put("invbillid", row.get("id"));
				srcInfo.put("invbizentityobject", "cal_costrecord_subentity");
				// putIfAbsent keeps the first, newest record for each key; older records with the
				// same key are dropped.
				costObjAndRecordMap.putIfAbsent(dataKey, srcInfo);
			}
			costRecord.close();
		}
	/*
	 *加载入库单编号。标识等信息
	 */
	private void loadInvBillNos(Map<Long, Map<String, Object>> invbillInfo) {
		// Collects the inventory entry ids present in the info maps, skipping maps without one,
		// and hands them to setInvInfo, which overwrites the number, sequence and entity fields.
		Set<Long> srcEntryIds = new HashSet<>();
		for (Map.Entry<Long, Map<String, Object>> entry : invbillInfo.entrySet()) {
			Long entryId = (Long) entry.getValue().get("invbillentryid");
			if (entryId != null) {
				srcEntryIds.add(entryId);
			}
		}
		setInvInfo(srcEntryIds, invbillInfo);	}
   
	/**
	 * Looks the entry ids up in both the outsourcing completion in-bill (im_mdc_omcmplinbill) and
	 * the manufacturing in-bill (im_mdc_mftmanuinbill), tagging each row with its entity name as a
	 * constant column, then writes bill number, entry sequence and entity name back into every
	 * info map.
	 */
	private void setInvInfo(Set<Long> srcEntryIds, Map<Long, Map<String, Object>> invbillInfo) {
		Map<Long, String> billNos = new HashMap<>(16);
		Map<Long, Integer> entrySeqs = new HashMap<>(16);
		Map<String, String> invBizObjects = new HashMap<>(16);
		QFilter idQf = new QFilter("billentry.id", "in", srcEntryIds);
		DataSet dataSetOmc = QueryServiceHelper.queryDataSet(getClass().getName() + ".setInvInfo", "im_mdc_omcmplinbill", 
				"id, billno, billentry.id entryid, billentry.seq seq," + "'im_mdc_omcmplinbill' invbizentityobject",
				new QFilter[] { idQf }, null);
		DataSet dataSetMft = QueryServiceHelper.queryDataSet(getClass().getName() + ".setInvInfo", "im_mdc_mftmanuinbill", 
				"id, billno, billentry.id entryid, billentry.seq seq," + "'im_mdc_mftmanuinbill' invbizentityobject",
				new QFilter[] { idQf }, null);
		// Union needs the same column order on both sides, so the second set is re-selected with
		// the first set's field names before joining.
		DataSet dataSetInv = dataSetOmc.union(dataSetMft.select(dataSetOmc.getRowMeta().getFieldNames()));
		while (dataSetInv.hasNext()) {
			Row row = dataSetInv.next();
			Long billId = row.getLong("id");
			Long entryId = row.getLong("entryid");
			String billNo = row.getString("billno");
			Integer seq = row.getInteger("seq");
			String invbizentityobject = row.getString("invbizentityobject");
			// Entity names are keyed by bill and entry together, for example bill 500 entry 501
			// gives "500@501".
			String invbizentityobjectKey = String.format("%s@%s", billId, entryId);
			billNos.put(billId, billNo);
			entrySeqs.put(entryId, seq);
			invBizObjects.put(invbizentityobjectKey, invbizentityobject);
		}
		for (Map.Entry<Long, Map<String, Object>> entry : invbillInfo.entrySet()) {
			Long billId = (Long) entry.getValue().get("invbillid");
			Long entryId = (Long) entry.getValue().get("invbillentryid");
			String invbizentityobjectKey = String.format("%s@%s", billId, entryId);
			// Every info map is overwritten; a bill or entry not found in either in-bill leaves
			// null in these fields.
			entry.getValue().put("invbillnum", billNos.get(billId));
			entry.getValue().put("inventryseq", entrySeqs.get(entryId));
			entry.getValue().put("invbizentityobject", invBizObjects.get(invbizentityobjectKey));
		}
	}
	
	/**
	 * 根据在产品调整单数据 生成计算结果单数据
	 * 
	 * @param idList
	 */
	public void toCalcResult(List<Long> idList) {
		// 获取在产品调整单数据
		MainEntityType billType = EntityMetadataCache
				.getDataEntityType("aca_wipadjustbill");
		// Loads full bills through the entity metadata rather than a field list, since the later
		// steps read fields such as adjusttype, adjustqty, pccostcenter, processentryid and the
		// sub entries.
		DynamicObject[] res = BusinessDataServiceHelper.load(idList.toArray(),
				billType);
		// 需要更新的结果数据
		Set<DynamicObject> calcResultUpdateList = new HashSet<>(idList.size());
		// 新增的结果数据
		List<DynamicObject> calcResultAddList = new ArrayList<>();
		// 根据在产品调整单获取所有组织、核算成本、核算成本中心、成本对象相同的结果数据
		Map<String, DynamicObject> calcResultMap = getCalcResultMapInfo(res);
		// Holds result bills created during this call by key, so a second bill with the same key
		// is added into the new object instead of creating another one.
		Map<String, DynamicObject> newCalcResultMap = new HashMap<>(
				idList.size());

		// 遍历在产品调整单
		for (DynamicObject bizBill : res) {
			// 更新结果数据
			setCalcResultInfo(bizBill, calcResultUpdateList, calcResultAddList,
					calcResultMap, newCalcResultMap);
		}
		// The first bill's adjust type decides for the whole batch; for end adjustments the
		// cumulative completed figures are reduced and unit costs recomputed before saving.
		if (res.length > 0 && "END".equals(res[0].getString("adjusttype"))) {
			for (DynamicObject dyn : calcResultAddList) {
				dealSumComplete(dyn);
			}
			for (DynamicObject dyn : calcResultUpdateList) {
				dealSumComplete(dyn);
			}
		}
		// Existing result bills are saved once each, since the update collection is a set.
		if (!CadEmptyUtils.isEmpty(calcResultUpdateList)) {
			// 批量保存更新的结果数据
			SaveServiceHelper
					.save(calcResultUpdateList.toArray(new DynamicObject[0]));
		}
		// New result bills are saved after the updated ones, each created at most once per key.
		if (!CadEmptyUtils.isEmpty(calcResultAddList)) {
			// 批量保存新增的结果数据
			SaveServiceHelper
					.save(calcResultAddList.toArray(new DynamicObject[0]));
		}

		// 再次查询结果数据
		calcResultMap = getCalcResultMapInfo(res);
		// 处理流程化的调整单数据
		dealProcessInfo(res, calcResultMap);
	}

	/*
	 * 处理流程化的调整单数据
	 */
	private void dealProcessInfo(DynamicObject[] res,
			Map<String, DynamicObject> calcResultMap) {
		// 获取启用了流程化的核算成本
		Set<Long> costAccounts = new HashSet<>(calcResultMap.size());
		// Gathers the cost account of every result bill so process costing can be checked for all
		// of them in one call.
		for (Map.Entry<String, DynamicObject> entry : calcResultMap.entrySet()) {
			if ("0@0@0@0@0".equals(entry.getKey())) {
				costAccounts.add(entry.getValue().getLong("costaccount"));
			} else {
				costAccounts.add(entry.getValue().getLong("costaccount.id"));
			}
		}
		// Only accounts returned here take part in the process-row step; results on other accounts
		// are left as saved above.
		Set<Long> enableProcessCostAccount = ProcessCostHelper
				.getEnableProcessCostOrProdAllocCostAccount(costAccounts);
		// 遍历在产品调整单，获取流程化的在产品调整单数据
		Map<String, List<DynamicObject>> wipAdjustBillMap = new HashMap<>(
				res.length);
		// Groups bills of process-enabled accounts by the same
		// org@account@center@period@costobject key used for the result map, so each result finds
		// its bills directly.
		for (DynamicObject bill : res) {
			if (enableProcessCostAccount
					.contains(bill.getLong("costaccount.id"))) {
				wipAdjustBillMap
						.computeIfAbsent(getKeyStr(bill),
								k -> new ArrayList<>(10))
						.add(bill);
			}
		}

		// 遍历计算结果数据map 判断计算结果数据是否需要 更新流程化分录内容
		Set<DynamicObject> saveSet = new HashSet<>(calcResultMap.size());
		// A null return means the result had nothing to change and is not saved again.
		for (DynamicObject calcResult : calcResultMap.values()) {
			DynamicObject dynamicObject = setCalcResultProcessInfo(calcResult,
					wipAdjustBillMap, enableProcessCostAccount);
			if (dynamicObject != null) {
				saveSet.add(dynamicObject);
			}
		}
		// 批量保存计算结果
		if (!CadEmptyUtils.isEmpty(saveSet)) {
			// Saves only the results whose process rows were changed.
			SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
		}
	}

	/*
	 * 根据在产品调整单 更新计算结果单流程化 分录内容
	 */
	private DynamicObject setCalcResultProcessInfo(DynamicObject calcResult,
			Map<String, List<DynamicObject>> wipAdjustBillMap,
			Set<Long> enableProcessCostAccount) {
		// Returns null to mean "nothing to save": no result, no grouped bills or no
		// process-enabled account.
		if (calcResult == null || CadEmptyUtils.isEmpty(wipAdjustBillMap)
				|| CadEmptyUtils.isEmpty(enableProcessCostAccount)) {
			return null;
		}

		// 判断核算成本是否启用流程化
		if (!enableProcessCostAccount.contains(calcResult
				.getLong("costaccount.id"))) {
			// The result's own account must be process-enabled, even if the batch has other
			// enabled accounts.
			return null;
		}

		// 获取计算结果单匹配调整单的key
		long orgId = calcResult.getLong("org.id");
		// 核算成本
		long costAccountId = calcResult.getLong("costaccount.id");
		// 成本对象
		long costObjectId = calcResult.getLong("costobject.id");
		// 核算成本中心
		long costCenterId = calcResult.getLong("costcenter.id");
		// Same key as the bill grouping in dealProcessInfo:
		// org@account@center@period@costobject.
		String key = getKeyStr(calcResult);
		// 获取当前计算结果单匹配到的所有在产品调整单
		List<DynamicObject> wipAdjustBills = wipAdjustBillMap.get(key);
		// A result with no bills under its key is left unchanged.
		if (CadEmptyUtils.isEmpty(wipAdjustBills)) {
			return null;
		}

		// 计算结果流程化分录
		DynamicObjectCollection processEntryEntity = calcResult
				.getDynamicObjectCollection("processentry");

		// 流程化分录行 按维度key存放
		Map<String, DynamicObject> processEntryMap = new HashMap<>(
				processEntryEntity.size());
		// 流程化分录的子分录行 按分录key、加工中心、工序存放
		Map<String, Map<String, DynamicObject>> processSubEntryMap = new HashMap<>(
				processEntryEntity.size());

		// The finalResult process row is set aside; every other process row is indexed by its
		// dimension key.
		DynamicObject finalResultEntry = null;

		if (!CadEmptyUtils.isEmpty(processEntryEntity)) {
			for (DynamicObject entry : processEntryEntity) {
				// Keys look like "1@2@3@5@11@12@30@33": org, account, center, cost object,
				// element, sub element, sub material, key column.
				if ("finalResult".equals(entry.getString("pctype"))) {
					// 最终行
					finalResultEntry = entry;
				} else {
					// 按 核算维度 成本要素 二级要素 子项物料 关键件 放入到Map中
					processEntryMap.put(getCalcResultProcessEntryKey(orgId,
							costAccountId, costCenterId, entry), entry);
				}
			}
		}

		// Sub rows are indexed under their parent row key and then by "rowKey@center@process", so
		// a bill can find the exact row for its process center and process.
		for (DynamicObject processEntry : processEntryMap.values()) {
			String processEntryKey = getCalcResultProcessEntryKey(orgId,
					costAccountId, costCenterId, processEntry);
			DynamicObjectCollection processSubEntry = processEntry
					.getDynamicObjectCollection("processsubentry");

			for (DynamicObject subEntry : processSubEntry) {
				// 组成Key
				String processSubEntryKey = processEntryKey + "@"
						+ subEntry.getLong("pcscostcenter.id") + "@"
						+ subEntry.getLong("pcsprocessentryid.id");

				processSubEntryMap
						.computeIfAbsent(processEntryKey,
								k -> new HashMap<>(10))
						.put(processSubEntryKey, subEntry);
			}
		}

		// 如果不存在汇总行则新建
		if (finalResultEntry == null) {
			// A result with no finalResult process row gets one here, linked to the result's cost
			// object.
			finalResultEntry = processEntryEntity.addNew();
			// 加工工序 处理中心 二级要素 物料存一级 辅助属性 版本 关键件 不需要赋默认值 0 Long 型 默认不赋值就是0L
			finalResultEntry.set("pctype", "finalResult");
			// 关联成本对象 需要赋值 此处复制成本对象id
			finalResultEntry.set("pcrelacostobject",
					calcResult.get("costobject.id"));
		}

		// 新增的流程化分录行
		Set<DynamicObject> calcResultProcessEntry = new HashSet<>(
				wipAdjustBills.size());
		// 新增的流程化子分录行
		Set<DynamicObject> calcResultSubProcessEntry = new HashSet<>(
				wipAdjustBills.size());
		// 处理流程化调整单分录数据 更新到计算结果流程化 分录中
		for (DynamicObject wipAdjustBill : wipAdjustBills) {
			// Each bill adds its amounts into existing or new process rows and records new rows in
			// the two sets passed along.
			setCalcResultProcessEntryInfo(calcResult, wipAdjustBill,
					processEntryMap, processSubEntryMap,
					calcResultProcessEntry, calcResultSubProcessEntry);
		}

		// 把当前行和子分录行的设置 都处理完毕后 处理汇总分录的值
		setCalcResultProcessSumEntry(calcResult, calcResultProcessEntry,
				calcResultSubProcessEntry, wipAdjustBills);
		// Returned so dealProcessInfo adds it to the save set.
		return calcResult;
	}

	/*
	 * 根据处理结果更新 计算结果流程化分录汇总行
	 */
	private void setCalcResultProcessSumEntry(DynamicObject calcResult,
			Set<DynamicObject> calcResultProcessEntry,
			Set<DynamicObject> calcResultSubProcessEntry,
			List<DynamicObject> wipAdjustBills) {
		// 取出计算结果的流程化分录 判断是否有汇总行 没有则新增一个
		DynamicObjectCollection processEntry = calcResult
				.getDynamicObjectCollection("processentry");
		// Without any process rows there is nothing to total, so the final row is left as it is.
		if (CadEmptyUtils.isEmpty(processEntry)) {
			return;
		}
		// 获取最终行 没有则新建
		DynamicObject finalEntry = null;
		// Uses the first finalResult row found; a new one is added when none exists.
		for (DynamicObject entry : processEntry) {
			if ("finalResult".equals(entry.getString("pctype"))) {
				// 汇总行
				finalEntry = entry;
				break;
			}
		}
		if (finalEntry == null) {
			finalEntry = processEntry.addNew();
			finalEntry.set("pctype", "finalResult");
		}

		// 取出最终行下的工序分录行数据
		Map<String, DynamicObject> subEntryMap = new HashMap<>(
				processEntry.size());
		// Final sub rows are indexed by "center@process", for example center 7 and process 8 give
		// "7@8".
		DynamicObjectCollection finalSubEntryEntity = finalEntry
				.getDynamicObjectCollection("processsubentry");
		if (!CadEmptyUtils.isEmpty(finalSubEntryEntity)) {
			for (DynamicObject dynamicObject : finalSubEntryEntity) {
				// 新增的行存的是id 已有的行存的是基础资料
				long processCenterId = 0;
				long processEntryId = 0;
				if (calcResultSubProcessEntry.contains(dynamicObject)) {
					processCenterId = dynamicObject.getLong("pcscostcenter");
					processEntryId = dynamicObject.getLong("pcsprocessentryid");
				} else {
					processCenterId = dynamicObject
							.getLong("pcscostcenter.id");
					processEntryId = dynamicObject
							.getLong("pcsprocessentryid.id");
				}
				subEntryMap
						.put(processCenterId + "@" + processEntryId, dynamicObject);
			}
		}
		// 汇总之前 初始化汇总行数据 数量不能为null 金额清零后由明细行重新汇总
		for (DynamicObject value : subEntryMap.values()) {
			if (value.get("pcsstartadjqty") == null) {
				value.set("pcsstartadjqty", BigDecimal.ZERO);
			}
			value.set("pcsstartadjamt", BigDecimal.ZERO);

			if (value.get("pcsendadjqty") == null) {
				value.set("pcsendadjqty", BigDecimal.ZERO);
			}
			value.set("pcsendadjamt", BigDecimal.ZERO);
		}
		// The final sub row with the same center and process is the sum of the amounts of every
		// detail sub row, old and new. Quantities are added afterwards from the bill headers.
		for (DynamicObject entry : processEntry) {
			// The finalResult row is skipped so totals are only built from detail rows.
			if ("finalResult".equals(entry.getString("pctype"))) {
				// 汇总行
				continue;
			}
			DynamicObjectCollection processSubEntry = entry
					.getDynamicObjectCollection("processsubentry");
			if (CadEmptyUtils.isEmpty(processSubEntry)) {
				continue;
			}
			for (DynamicObject subEntry : processSubEntry) {
				// 新增的行存的是id 已有的行存的是基础资料
				long processCenterId = 0;
				long processEntryId = 0;
				// The same center and process are read through the id path or the raw field,
				// depending on whether the sub row was created in this call.
				if (calcResultSubProcessEntry.contains(subEntry)) {
					processCenterId = subEntry.getLong("pcscostcenter");
					processEntryId = subEntry.getLong("pcsprocessentryid");
				} else {
					processCenterId = subEntry.getLong("pcscostcenter.id");
					processEntryId = subEntry.getLong("pcsprocessentryid.id");
				}
				// 组成Key
				String subEntryKey = processCenterId + "@" + processEntryId;
				// 获取汇总行
				DynamicObject finalSubEntry = null;
				// A center and process pair with no final sub row yet gets a new one, registered
				// so later detail rows add into it.
				if ((finalSubEntry = subEntryMap.get(subEntryKey)) == null) {
					// 汇总行没有该加工中心工序的数据行，需要新增行
					finalSubEntry = finalSubEntryEntity.addNew();
					finalSubEntry.set("pcscostcenter", processCenterId);
					finalSubEntry.set("pcsprocessentryid", processEntryId);
					// 把最终行的 加工中心 工序放入Map中 方便以后取值
					subEntryMap.put(subEntryKey, finalSubEntry);
				}
				// Amounts add up across detail rows; for example two rows for "7@8" with end
				// amounts 30 and -10 leave the final sub row at 20.
				setFinalSubEntryInfo(finalSubEntry, subEntry);
			}
		}
		// 流程化分录金额处理完毕 根据调整单处理汇总行数量
		setProcessSumEntryQty(finalSubEntryEntity, subEntryMap,
				wipAdjustBills);
	}

	/*
	 * 根据在产品调整单 更新汇总行数量 因为金额在 setFinalSubEntryInfo 处理
	 */
	private void setProcessSumEntryQty(
			DynamicObjectCollection finalSubEntryEntity,
			Map<String, DynamicObject> subEntryMap,
			List<DynamicObject> wipAdjustBills) {
		// Returns when there is no final sub collection, no index or no bill; quantities then stay
		// as reset above.
		if (CadEmptyUtils.isEmpty(finalSubEntryEntity)
				|| CadEmptyUtils.isEmpty(subEntryMap)
				|| CadEmptyUtils.isEmpty(wipAdjustBills)) {
			return;
		}

		// Each bill's header quantity is added to the final sub row of its own process center and
		// process.
		for (DynamicObject wipAdjustBill : wipAdjustBills) {
			// 调整单的加工中心和加工工序
			long pccostCenterId = wipAdjustBill.getLong("pccostcenter.id");
			long processentryId = wipAdjustBill.getLong("processentryid.id");
			String processKey = pccostCenterId + "@" + processentryId;
			DynamicObject finalSubEntry = null;
			// A bill whose center and process have no final sub row gets a new one with raw ids.
			if ((finalSubEntry = subEntryMap.get(processKey)) == null) {
				finalSubEntry = finalSubEntryEntity.addNew();
				finalSubEntry.set("pcscostcenter",
						wipAdjustBill.getLong("pccostcenter.id"));
				finalSubEntry
						.set("pcsprocessentryid",
								wipAdjustBill.getLong("processentryid.id"));
				subEntryMap.put(processKey, finalSubEntry);
			}

			String adjustType = wipAdjustBill.getString("adjusttype");
			// End bills add to the end quantity, all other types to the start quantity; for
			// example final 5 and bill quantity 3 give 8.
			if ("END".equals(adjustType)) {
				// 金额在前面处理了 这里只处理数量就好了
				finalSubEntry
						.set("pcsendadjqty",
								getBigDecimal(finalSubEntry, "pcsendadjqty")
										.add(getBigDecimal(wipAdjustBill, "adjustqty")));
			} else {
				// 金额在前面处理了 这里只处理数量就好了
				finalSubEntry
						.set("pcsstartadjqty",
								getBigDecimal(finalSubEntry, "pcsstartadjqty")
										.add(getBigDecimal(wipAdjustBill, "adjustqty")));
			}
		}
	}

	/*
	 * 根据 流程化子分录为计算结果单汇总行进行赋值
	 */
	private void setFinalSubEntryInfo(DynamicObject finalSubEntry,
			DynamicObject subEntry) {
		// 汇总行只累加金额
		finalSubEntry
				.set("pcsstartadjamt",
						getBigDecimal(finalSubEntry, "pcsstartadjamt").add(
								getBigDecimal(subEntry, "pcsstartadjamt")));
		finalSubEntry.set("pcsendadjamt",
				getBigDecimal(finalSubEntry, "pcsendadjamt").add(
						getBigDecimal(subEntry, "pcsendadjamt")));
	}

	/**
	 * Reads a decimal field and gives zero for null, so the sums above never add null.
	 */
	private BigDecimal getBigDecimal(DynamicObject dynamicObject,
			String fieldName) {
		BigDecimal bigDecimal = dynamicObject.getBigDecimal(fieldName);
		return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
	}

	/*
	 * 根据 在产品调整单分录 设置计算结果单 流程化分录行
	 */
	private void setCalcResultProcessEntryInfo(DynamicObject calcResult,
			DynamicObject wipAdjustBill,
			Map<String, DynamicObject> adjustProcessEntryMap,
			Map<String, Map<String, DynamicObject>> adjustProcessSubEntryMap,
			Set<DynamicObject> calcResultProcessEntry,
			Set<DynamicObject> calcResultSubProcessEntry) {
		// End bills write into the end amount and quantity fields; every other adjust type writes
		// into the start fields.
		boolean isEnd = "END".equals(wipAdjustBill.getString("adjusttype"));

		DynamicObjectCollection entryEntity = wipAdjustBill
				.getDynamicObjectCollection("entryentity");
		// A bill without entries, or no row index, adds nothing.
		if (entryEntity == null || adjustProcessEntryMap == null) {
			return;
		}
		// 获取计算结果单流程化分录的key
		String costObjectKey = wipAdjustBill.getDynamicObject("org").getLong(
				"id")
				+ "@"
				+ wipAdjustBill.getDynamicObject("costaccount").getLong("id")
				+ "@"
				+ wipAdjustBill.getDynamicObject("costcenter").getLong("id")
				+ "@"
				+ wipAdjustBill.getDynamicObject("costobject").getLong("id");
		// 加工中心 工序
		String processInfo = wipAdjustBill.getLong("pccostcenter.id") + "@"
				+ wipAdjustBill.getLong("processentryid.id");
		// Entries without sub rows add one amount per element pair; entries with sub rows add
		// quantity and amount per sub material.
		for (DynamicObject entry : entryEntity) {
			DynamicObjectCollection subEntryEntity = entry
					.getDynamicObjectCollection("subentryentity");
			// 构造成本要素key
			String elementKey = entry.getLong("element.id") + "@"
					+ entry.getLong("subelement.id");
			// Without sub rows the material and key-column parts of the key are "0@0", for example
			// "1@2@3@5@11@12@0@0".
			if (CadEmptyUtils.isEmpty(subEntryEntity)) {
				String materialKey = costObjectKey + "@" + elementKey
						+ "@0@0";

				// 分录key + 加工中心工序 定位子分录行
				String processKey = materialKey + "@" + processInfo;
				DynamicObject processEntry = null;
				DynamicObject processSubEntry = null;
				Map<String, DynamicObject> subEntryByKey = adjustProcessSubEntryMap
						.get(materialKey);
				// Three cases: the sub row for this center and process exists; only the process
				// row exists and gets a new sub row; or neither exists and both are created and
				// indexed.
				if (subEntryByKey != null
						&& subEntryByKey.containsKey(processKey)) {
					// 子分录行已存在 直接取
					processSubEntry = subEntryByKey.get(processKey);
					// An existing sub row is reused and its amount increased below.
					processEntry = adjustProcessEntryMap.get(materialKey);
				} else if (adjustProcessEntryMap != null
						&& (processEntry = adjustProcessEntryMap
								.get(materialKey)) != null) {
					// 存在流程化分录行 只是没有子分录行
					processSubEntry = processEntry.getDynamicObjectCollection(
							"processsubentry").addNew();
					// 新增的子分录 放入集合等待处理中心和加工工序的合计
					calcResultSubProcessEntry.add(processSubEntry);
					// New sub rows hold raw ids for center and process, which is why the totalling
					// step reads them without the id path.
					setProcessSubEntryInfo(processSubEntry, wipAdjustBill,
							entry, null);
					adjustProcessSubEntryMap
							.computeIfAbsent(materialKey,
									key -> new HashMap<>(10)).put(processKey,
									processSubEntry);
				} else {
					// Both the process row and its sub row are new and are added to the sets used
					// by the totalling step.
					processEntry = calcResult.getDynamicObjectCollection(
							"processentry").addNew();
					processSubEntry = processEntry.getDynamicObjectCollection(
							"processsubentry").addNew();
					calcResultProcessEntry.add(processEntry);
					calcResultSubProcessEntry.add(processSubEntry);

					setProcessEntryInfo(processEntry, wipAdjustBill, entry,
							null);
					setProcessSubEntryInfo(processSubEntry, wipAdjustBill,
							entry, null);
					// Registering the new rows means a later entry with the same key adds into
					// them instead of creating duplicates.
					adjustProcessEntryMap.put(materialKey, processEntry);
					adjustProcessSubEntryMap
							.computeIfAbsent(materialKey,
									key -> new HashMap<>(10)).put(processKey,
									processSubEntry);
				}

				// Null amounts count as zero.
				BigDecimal adjustAmount = entry.getBigDecimal("adjustamt");
				adjustAmount = adjustAmount == null ? BigDecimal.ZERO
						: adjustAmount;

				String amountField = null;
				if (isEnd) {
					amountField = "pcsendadjamt";
				} else {
					amountField = "pcsstartadjamt";
				}
				BigDecimal amount = processSubEntry
						.getBigDecimal(amountField);
				// 期初期末赋值
				amount = amount == null ? BigDecimal.ZERO : amount;
				// The adjustment is added to what the sub row already holds; for example 40 plus
				// 15 gives 55.
				processSubEntry.set(amountField, amount.add(adjustAmount));
				continue;
			}

			// Each sub row of the entry is keyed by its sub material and key column.
			for (DynamicObject subEntry : subEntryEntity) {
				// 物料拼成的 key
				String subMaterialKey = costObjectKey + "@" + elementKey + "@"
						+ subEntry.getLong("submaterial.id") + "@"
						+ subEntry.getLong("calckeycol.id");

				// 分录key + 加工中心工序 定位子分录行
				String processKey = subMaterialKey + "@" + processInfo;
				DynamicObject processEntry = null;
				DynamicObject processSubEntry = null;

				Map<String, DynamicObject> subEntryByKey = adjustProcessSubEntryMap
						.get(subMaterialKey);
				if (subEntryByKey != null
						&& subEntryByKey.containsKey(processKey)) {
					// 子分录行已存在 直接取
					processSubEntry = subEntryByKey.get(processKey);
					processEntry = adjustProcessEntryMap.get(subMaterialKey);
				} else if (adjustProcessEntryMap != null
						&& (processEntry = adjustProcessEntryMap
								.get(subMaterialKey)) != null) {
					// 存在流程化分录行 只是没有子分录行
					processSubEntry = processEntry.getDynamicObjectCollection(
							"processsubentry").addNew();
					// 新增的子分录 放入集合等待处理中心和加工工序的合计
					calcResultSubProcessEntry.add(processSubEntry);
					setProcessSubEntryInfo(processSubEntry, wipAdjustBill,
							entry, subEntry);
					adjustProcessSubEntryMap
							.computeIfAbsent(subMaterialKey,
									key -> new HashMap<>(10)).put(processKey,
									processSubEntry);
				} else {
					processEntry = calcResult.getDynamicObjectCollection(
							"processentry").addNew();
					processSubEntry = processEntry.getDynamicObjectCollection(
							"processsubentry").addNew();
					calcResultProcessEntry.add(processEntry);
					calcResultSubProcessEntry.add(processSubEntry);

					setProcessEntryInfo(processEntry, wipAdjustBill, entry,
							subEntry);
					setProcessSubEntryInfo(processSubEntry, wipAdjustBill,
							entry, subEntry);
					adjustProcessEntryMap.put(subMaterialKey, processEntry);
					adjustProcessSubEntryMap
							.computeIfAbsent(subMaterialKey,
									key -> new HashMap<>(10)).put(processKey,
									processSubEntry);
				}

				// Quantity and amount of the sub row count as zero when null.
				BigDecimal adjustQty = subEntry.getBigDecimal("submatadjqty");
				adjustQty = adjustQty == null ? BigDecimal.ZERO : adjustQty;

				BigDecimal adjustAmount = subEntry.getBigDecimal("submatadjamt");
				adjustAmount = adjustAmount == null ? BigDecimal.ZERO
						: adjustAmount;

				String qtyField = null;
				String amountField = null;
				if (isEnd) {
					qtyField = "pcsendadjqty";
					amountField = "pcsendadjamt";
				} else {
					qtyField = "pcsstartadjqty";
					amountField = "pcsstartadjamt";
				}
				BigDecimal qty = processSubEntry.getBigDecimal(qtyField);
				// 期初期末赋值
				qty = qty == null ? BigDecimal.ZERO : qty;
				BigDecimal amount = processSubEntry
						.getBigDecimal(amountField);
				// 期初期末赋值
				amount = amount == null ? BigDecimal.ZERO : amount;
				// Both quantity and amount are added; for example end quantity 2 plus 1 gives 3,
				// and amount 40 plus 15 gives 55.
				processSubEntry.set(qtyField, qty.add(adjustQty));
				processSubEntry.set(amountField, amount.add(adjustAmount));

				// 处理成本项目
				setProcessSubItemRow(processSubEntry, isEnd, entry, subEntry);
			}
		}
	}

	/**
	 * Merges the bill sub row's cost item JSON into the process sub row's JSON, adding amounts per
	 * sub element. Only elements whose type is a material type are handled; otherwise, or when
	 * either JSON is empty, the process row is left as it is.
	 */
	private void setProcessSubItemRow(DynamicObject processEntry,
			boolean isEnd, DynamicObject wipEntry, DynamicObject wipSubEntry) {
		DynamicObject element = wipEntry.getDynamicObject("element");
		if (element == null || processEntry == null || wipSubEntry == null) {
			return;
		}
		// 只处理材料类的成本要素
		if (!WipAdjustConstants.MAT_SUBELE_TYPES.contains(element
				.getString("type"))) {
			return;
		}
		// 流程化子分录成本项目 与 在产品调整单成本项目
		String pcsSubItemJson = processEntry.getString("pcssubitemjson_tag");
		String wipJson = wipSubEntry.getString("subitemjson_tag");
		// An empty JSON on either side stops the merge, so items from the bill are not copied into
		// a process row that has none yet.
		if (CadEmptyUtils.isEmpty(pcsSubItemJson)
				|| CadEmptyUtils.isEmpty(wipJson)) {
			return;
		}
		List<WipAdjustSubItem> calcItems = JSON.parseArray(pcsSubItemJson,
				WipAdjustSubItem.class);

		Map<Long, WipAdjustSubItem> calcEntryRowMap;
		if (CadEmptyUtils.isEmpty(calcItems)) {
			calcEntryRowMap = new HashMap<>(16);
		} else {
			calcEntryRowMap = new HashMap<>(calcItems.size());
		}

		// Existing items are indexed by sub element; items without one are dropped from the index
		// and so from the rewritten JSON.
		for (WipAdjustSubItem calcItem : calcItems) {
			Long subElement = calcItem.getSsubelement();
			if (!CadEmptyUtils.isEmpty(subElement)) {
				calcEntryRowMap.put(subElement, calcItem);
			}
		}

		List<WipAdjustSubItem> wipAdjustSubItems = JSON.parseArray(wipJson,
				WipAdjustSubItem.class);

		// Amounts add per sub element; for example existing 10 plus bill 5 gives 15, and a sub
		// element not yet present is added with the bill's amount.
		for (WipAdjustSubItem wipAdjustSubItem : wipAdjustSubItems) {
			// 获取子要素
			Long subElement = wipAdjustSubItem.getSsubelement();
			// 根据子要素 获取对应子分录行
			WipAdjustSubItem calcSubItem = calcEntryRowMap.get(subElement);
			if (calcSubItem == null) {
				// 子分录不存在 则新建
				calcSubItem = new WipAdjustSubItem();
				// 把成本项目和子要素存入
				calcSubItem.setSelement(wipAdjustSubItem.getSelement());
				calcSubItem.setSsubelement(wipAdjustSubItem.getSsubelement());
				calcEntryRowMap.put(subElement, calcSubItem);
			}
			BigDecimal adjustAmount = BigDecimalUtil.getOrZero(wipAdjustSubItem
					.getSadjustamt());
			// A null amount is set to zero first so the addition below never meets null.
			if (calcSubItem.getSadjustamt() == null) {
				// 初始化 防止 null
				calcSubItem.setSadjustamt(BigDecimal.ZERO);
			}

			calcSubItem.setSadjustamt(BigDecimalUtil.getOrZero(calcSubItem
					.getSadjustamt().add(adjustAmount)));
		}

		// The JSON is rewritten from the merged map, so the item order may differ from the
		// original.
		if (!CadEmptyUtils.isEmpty(calcEntryRowMap)) {
			pcsSubItemJson = JSON.toJSONString(calcEntryRowMap.values());
			processEntry.set("pcssubitemjson_tag", pcsSubItemJson);
		}
	}

	/**
	 * Fills a newly added process row from a bill entry and optional sub row: type "detail", the
	 * bill's cost object, outsource type, element and sub element, plus sub material, aux
	 * property, version and key column when a sub row is given. The fee type is "materialFee" when
	 * a sub material is set and "mfgFee" otherwise.
	 */
	private void setProcessEntryInfo(DynamicObject processEntry,
			DynamicObject wipAdjustBill, DynamicObject entry,
			DynamicObject subEntry) {
		// 成本对象
		String type = "detail";
		long costObjectId = wipAdjustBill.getLong("costobject.id");
		// 委外类型
		String outSourceType = entry.getString("outsourcetype");
		// 成本要素
		long elementId = entry.getLong("element.id");
		// 子要素
		long subElement = entry.getLong("subelement.id");

		long subMaterialId = 0;
		Object auxpty = null;
		long subMaterialVersionId = 0;
		long keyColId = 0;

		if (subEntry != null) {
			// 子项物料
			subMaterialId = subEntry.getLong("submaterial.id");
			// 辅助属性
			auxpty = subEntry.get("auxpty");
			// 版本
			subMaterialVersionId = subEntry.getLong("version.id");
			// 关键件
			keyColId = subEntry.getLong("calckeycol.id");
		}

		String feeType = null;

		// With no sub row the sub material stays 0, so the row becomes a manufacturing fee row.
		if (!CadEmptyUtils.isEmpty(subMaterialId)) {
			feeType = "materialFee";
		} else {
			feeType = "mfgFee";
		}

		// 赋值
		processEntry.set("pctype", type);
		processEntry.set("pcrelacostobject", costObjectId);
		processEntry.set("pcfeetype", feeType);
		processEntry.set("pcoutsourcetype", outSourceType);
		processEntry.set("pcelement", elementId);
		processEntry.set("pcsubelement", subElement);
		processEntry.set("pcsubmaterial", subMaterialId);
		processEntry.set("pcsubauxpty", auxpty);
		processEntry.set("pcsubmatversion", subMaterialVersionId);
		processEntry.set("pccalckeycol", keyColId);
		return;
	}

	/**
	 * Sets the bill's process center and process as raw ids on a new sub row; amounts and
	 * quantities are added by the caller.
	 */
	private void setProcessSubEntryInfo(DynamicObject processSubEntry,
			DynamicObject wipAdjustBill, DynamicObject entry,
			DynamicObject subEntry) {

		// 加工中心
		long processCostCenterId = wipAdjustBill.getLong("pccostcenter.id");
		// 工序
		long processEntryId = wipAdjustBill.getLong("processentryid.id");
		processSubEntry.set("pcscostcenter", processCostCenterId);
		processSubEntry.set("pcsprocessentryid", processEntryId);
	}

	/**
	 * Builds org@account@center@costobject@element@subelement@submaterial@keycol, reading each
	 * value through the id path, so it fits rows loaded from the store; getWipAdjustSubEntryKey
	 * builds the same order from a bill.
	 */
	private String getCalcResultProcessEntryKey(long orgId, long costAccountId,
			long costCenterId, DynamicObject dynamicObject) {
		return orgId + "@" + costAccountId + "@" + costCenterId + "@"
				+ dynamicObject.getLong("pcrelacostobject.id") + "@"
				+ dynamicObject.getLong("pcelement.id") + "@"
				+ dynamicObject.getLong("pcsubelement.id") + "@"
				+ dynamicObject.getLong("pcsubmaterial.id") + "@"
				+ dynamicObject.getLong("pccalckeycol.id");
	}

	/**
	 * For end adjustments the end adjustment quantity and amount are taken off the month and year
	 * cumulative completed figures of every result row, then unit costs and use ratios are
	 * recomputed.
	 */
	private void dealSumComplete(DynamicObject dyn) {
		// 累计生产完工数量/金额扣减期末调整数量/金额
		DynamicObjectCollection calcResultEntryEntitys = dyn
				.getDynamicObjectCollection("entryentity");
		// A result created in this call holds the currency as a raw id, a loaded one as an object,
		// so both shapes are read.
		Long currencyId = dyn.get("currency") instanceof DynamicObject ? dyn.getLong("currency.id") : dyn.getLong("currency");
		// For example sumcomqty 10 with endadjqty 2 becomes 8, and sumcomamount 100 with endadjamt
		// 20 becomes 80.
		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			// 本月累计生产完工数量-=期末调整数量
			setSubtractCol(calcResultEntryEntity, "endadjqty", "sumcomqty",
					null);
			// 本月累计生产完工金额-=期末调整金额
			setSubtractCol(calcResultEntryEntity, "endadjamt", "sumcomamount",
					null);
			// 年度累计生产完工数量-=期末调整数量
			setSubtractCol(calcResultEntryEntity, "endadjqty", "yearsumcomqty",
					null);
			// 年度累计生产完工金额-=期末调整金额
			setSubtractCol(calcResultEntryEntity, "endadjamt",
					"yearsumcomamount", null);
		}
		recalSumComplete(calcResultEntryEntitys, currencyId);
	}

	/**
	 * Recomputes unit cost (amount divided by quantity, rounded half up to the currency's price
	 * precision) for every row, and the use ratio (row quantity divided by final-row quantity, 10
	 * places) for every non-final row, for both month and year totals.
	 */
	private void recalSumComplete(DynamicObjectCollection calcResultEntryEntitys,
			Long currencyId) {
		Map<Long, Integer> currencyPrecMap = Maps.newHashMapWithExpectedSize(16);
		if (currencyId != null && !currencyPrecMap.containsKey(currencyId)) {
			// A currency that cannot be found gives precision 0, so unit costs are then rounded to
			// whole units.
			DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(currencyId);
			if (dyo != null) {
				currencyPrecMap.put(currencyId, dyo.getInt("priceprecision"));
			} else {
				currencyPrecMap.put(currencyId, 0);
			}
		}
		int priceprecision = 0;
		if (currencyId != null && currencyPrecMap.containsKey(currencyId)) {
			priceprecision = currencyPrecMap.get(currencyId);
		}
		// 最终结果行的累计生产完工数量
		BigDecimal proSumQty = BigDecimal.ZERO;
		// 最终结果行的年度累计生产完工数量
		BigDecimal proYearSumQty = BigDecimal.ZERO;
		// Final-row quantities default to zero; if several finalResult rows exist, the last one
		// read is used.
		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			if ("finalResult".equals(calcResultEntryEntity.get("type"))) {
				proSumQty = BigDecimalUtil.getOrZero(calcResultEntryEntity
						.getBigDecimal("sumcomqty"));
				proYearSumQty = BigDecimalUtil.getOrZero(calcResultEntryEntity
						.getBigDecimal("yearsumcomqty"));
			}

		}

		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			// 累计生产完工单位成本=累计生产完工金额/累计生产完工数量
			BigDecimal sumcomqty = BigDecimalUtil.getOrZero(calcResultEntryEntity
					.getBigDecimal("sumcomqty"));
			BigDecimal yearsumcomqty = BigDecimalUtil.getOrZero(calcResultEntryEntity
					.getBigDecimal("yearsumcomqty"));
			// Zero quantity gives unit cost zero instead of dividing; for example amount 100.00,
			// quantity 3 and precision 2 give 33.33.
			calcResultEntryEntity.set(
					"sumcomunitcost",
					sumcomqty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
					: BigDecimalUtil.getOrZero(calcResultEntryEntity
					.getBigDecimal("sumcomamount"))
					.divide(sumcomqty, priceprecision,
					BigDecimal.ROUND_HALF_UP));
			calcResultEntryEntity
			.set("yearsumcomunitcost",
			yearsumcomqty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
			: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomamount"))
			.divide(yearsumcomqty, priceprecision,BigDecimal.ROUND_HALF_UP));

			// Use is this row's quantity over the final row's; for example 2 over 8 gives
			// 0.2500000000, and a final quantity of zero gives 0.
			if (!"finalResult".equals(calcResultEntryEntity.get("type"))) {
				calcResultEntryEntity
						.set("sumcomuse",
								proSumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
										: BigDecimalUtil
												.getOrZero(calcResultEntryEntity
														.getBigDecimal("sumcomqty"))
												.divide(proSumQty, 10,
														BigDecimal.ROUND_HALF_UP));
				calcResultEntryEntity
						.set("yearsumcomuse",
				proYearSumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
				: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomqty"))
				.divide(proYearSumQty, 10,BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	/**
	 * Subtracts a value from the target field: the given value when not null, otherwise the source
	 * field. For example target 50 and source 20 give 30; a result out of the allowed range is
	 * stored as zero.
	 */
	private void setSubtractCol(DynamicObject dyn, String sourceCol,
			String targetCol, BigDecimal srcVal) {
		BigDecimal targetVal = BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(targetCol));
		BigDecimal sourceVal = srcVal == null ? BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(sourceCol)) : srcVal;
		BigDecimal subtractVal = targetVal.subtract(sourceVal);
		if (BigDecimalUtil.isOutOfRange(subtractVal)) {
			subtractVal = BigDecimal.ZERO;
		}
		dyn.set(targetCol, subtractVal);
	}

	/**
	 * Adds the given value, or the source field when the value is null, to the target field; for
	 * example 30 plus 20 gives 50, and an out-of-range sum is stored as zero.
	 */
	private void setAddCol(DynamicObject dyn, String sourceCol,
			String targetCol, BigDecimal srcVal) {
		BigDecimal targetVal = BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(targetCol));
		BigDecimal sourceVal = srcVal == null ? BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(sourceCol)) : srcVal;
		BigDecimal addVal = targetVal.add(sourceVal);
		if (BigDecimalUtil.isOutOfRange(addVal)) {
			addVal = BigDecimal.ZERO;
		}
		dyn.set(targetCol, addVal);
	}

	/**
	 * Adds the source field to the target field with nulls read as zero and no range check.
	 */
	private void setAddCol(DynamicObject dyn, String sourceCol,
			String targetCol) {
		BigDecimal targetVal = BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(targetCol));
		BigDecimal sourceVal = BigDecimalUtil.getOrZero(dyn
				.getBigDecimal(sourceCol));
		dyn.set(targetCol, targetVal.add(sourceVal));
	}

	/**
	 * 反审核成本调整单
	 * 
	 * @param dataEntities
	 *            在产品调整单的数据
	 * @return failWipIds 失败的在产品调整单内码
	 */
	public Set<Long> unauditCostAdjustBill(List<ExtendedDataEntity> dataEntities) {
		// Wip bill ids whose linked cost adjustment bills are still audited after the unaudit run;
		// empty when all were unaudited or none were linked.
		Set<Long> srcFailWipIds = new HashSet<Long>(16);
		Set<Long> adjustBillIdSet = new HashSet<Long>(16);
		Map<Long, Long> wipAdjustMap = new HashMap<Long, Long>(16);
		// Links come from both the main entries and the sub-item entries; an id of 0 means no
		// link.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entryEntity = bill
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				Long adjustBill = entry.getLong("subadjustid");
				if (adjustBill != 0) {
					adjustBillIdSet.add(adjustBill);
					// When two bills point at the same adjustment id, the bill read last is the
					// one reported.
					wipAdjustMap.put(adjustBill, bill.getLong("id"));
				}
			}
			// 子项
			DynamicObjectCollection subitementry = bill
					.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				Long adjustBill = entry.getLong("sitemadjustid");
				if (adjustBill != 0) {
					adjustBillIdSet.add(adjustBill);
					wipAdjustMap.put(adjustBill, bill.getLong("id"));
				}
			}
		}
		// Loads the linked adjustment bills; ids that no longer exist simply do not appear.
		DynamicObjectCollection adjustBills = WipAdjustHelper
				.getCostAdjustBills(adjustBillIdSet);
		if (adjustBills.size() > 0) {
			// 成本调整单
			Set<Long> allCostAdjustIds = new HashSet<Long>();
			Set<Long> costAdjustIds = new HashSet<Long>(16);
			for (DynamicObject obj : adjustBills) {
				Long costAdjustId = obj.getLong("id");
				allCostAdjustIds.add(costAdjustId);
				// Only bills in status "C", the audited status named in the log text below, are
				// sent to unaudit.
				if (StringUtils.equals("C", obj.getString("billstatus"))) {
					costAdjustIds.add(costAdjustId);
				}
			}
			// Nothing audited means nothing to undo and no failure is reported.
			if (costAdjustIds.isEmpty()) {
				if (!allCostAdjustIds.isEmpty()) {
					logger.info(String.format("找到了关联的%s张成本调整单，均不是已审核状态，无需反审核。", allCostAdjustIds.size()));
				}
				return srcFailWipIds;
			}
			// 反审核成本调整单
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");// 去除权限控制
			option.setVariableValue("unwriteoff", "true");// 取消核销关系
			// Runs the platform "unaudit" operation on the audited adjustment bills with the two
			// option variables set above.
			OperationResult unauditResult = OperationServiceHelper
					.executeOperate("unaudit", "cal_costadjust_subentity",
							costAdjustIds.toArray(), option);
			logger.info(String.format("反审核成本调整单%s张，成功%s张",
					costAdjustIds.size(), unauditResult.getSuccessPkIds()
							.size()));

			// Status is read again after the operation; every bill still in "C" marks its wip bill
			// as failed.
			QFilter adjustidQF = new QFilter("id", "in", allCostAdjustIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getName() + ".unAuditCostAdjustBill",
					"cal_costadjust_subentity", "id,billno,billstatus",
					new QFilter[] { adjustidQF }, null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					if (StringUtils.equals("C", row.getString("billstatus"))) {
						Long costAdjustId = row.getLong("id");
						srcFailWipIds.add(wipAdjustMap.get(costAdjustId));
					}
				}
			}
		}
		return srcFailWipIds;
	}

	/**
	 * 删除成本调整单
	 * 
	 * @param dataEntities
	 *            在产品调整单的数据
	 * @return failWipIds 失败的在产品调整单内码
	 */
	public Set<Long> deleteCostAudit(DynamicObject[] dataEntities) {
		// Wip bill ids whose linked cost adjustment bills still exist after deletion.
		Set<Long> failWipIds = new HashSet<Long>(16);
		Set<Long> costAdjustIds = new HashSet<Long>();
		Map<Long, Long> adjustIdAndWipId = new HashMap<Long, Long>(16);
		for (DynamicObject bill : dataEntities) {
			DynamicObjectCollection entryEntity = bill
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				Long adjustBill = entry.getLong("subadjustid");
				// Null and 0 ids mean no link and are skipped.
				if (adjustBill != null && Long.compare(0, adjustBill) != 0) {
					costAdjustIds.add(adjustBill);
					adjustIdAndWipId.put(adjustBill, bill.getLong("id"));
				}
			}

			// 子项
			DynamicObjectCollection subitementry = bill
					.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				Long adjustBill = entry.getLong("sitemadjustid");
				if (adjustBill != null && Long.compare(0, adjustBill) != 0) {
					costAdjustIds.add(adjustBill);
					adjustIdAndWipId.put(adjustBill, bill.getLong("id"));
				}
			}
		}
		// Returns before deleting when no entry or sub-item entry carries a link.
		if (costAdjustIds.isEmpty()) {
			logger.info("没有找到需要同步删除的成本调整单");
			return failWipIds;
		}
		// 删除成本调整单
		DeleteServiceHelper.delete(
				EntityMetadataCache
						.getDataEntityType("cal_costadjust_subentity"),
				costAdjustIds.toArray());
		// Any id still found after the delete counts as a failure; for example 5 ids with 1 still
		// present log 4 deleted and 1 failed.
		int failAdjustCount = 0;
		// 验证删除情况
		QFilter adjustidQF = new QFilter("id", "in", costAdjustIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName() + ".deleteCostAudit",
				"cal_costadjust_subentity", "id,billno,billstatus",
				new QFilter[] { adjustidQF }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long costAdjustId = row.getLong("id");
				Long wipId = adjustIdAndWipId.get(costAdjustId);
				failWipIds.add(wipId);
				failAdjustCount++;
			}
		}
		logger.info(String.format("成功删除成本调整单%s张，失败%s张", costAdjustIds.size()
				- failAdjustCount, failAdjustCount));
		return failWipIds;
	}

	/**
	 * 删除在产品调整单 同步计算结果 将调整单内的信息 从对应的计算结果中扣回
	 * 
	 * @param dataEntities
	 *            在产品调整单集合
	 * @param adjustType
	 *            在产品调整单类型 期初期末
	 */
	public void updateCalcResultBill(DynamicObject[] dataEntities,
			String adjustType) {
		// Reverses toCalcResult for deleted bills: bills are grouped by the result key, matching
		// result bills are loaded, and each bill's amounts and quantities are subtracted from the
		// detail rows, the finalResult row and, for process-enabled accounts, the process rows,
		// before the results are saved.
		Set<Long> costAccountIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> costCenterIds = new HashSet<>(16);
		Set<Long> costobjectIds = new HashSet<>(16);
		Set<String> keySet = new HashSet<>(16);
		Map<String, List<DynamicObject>> calcResultWithAdjustMap = new HashMap<>(
				dataEntities.length);

		for (DynamicObject bizBill : dataEntities) {
			Long orgId = bizBill.getLong("org.id");
			Long costAccountId = bizBill.getLong("costaccount.id");
			Long periodId = bizBill.getLong("period.id");
			Long costobjectId = bizBill.getLong("costobject.id");
			Long costCenterId = bizBill.getLong("costcenter.id");
			costAccountIds.add(costAccountId);
			periodIds.add(periodId);
			orgIds.add(orgId);
			costCenterIds.add(costCenterId);
			costobjectIds.add(costobjectId);
			// 按组织 核算成本 成本中心 期间 成本对象 分组调整单
			String keyStr = getKeyStr(bizBill);
			// The exact keys are kept because the IN filters below can also match other
			// combinations of the same values.
			keySet.add(keyStr);

			calcResultWithAdjustMap
					.computeIfAbsent(keyStr, k -> new ArrayList<>(10))
					.add(bizBill);
		}
		// Each filter is an independent IN list; for example orgs {1,2} and cost objects {5,6}
		// also match org 1 with cost object 6, which the key check below removes.
		QFilter[] filters = {
				new QFilter("org", "in", orgIds),
				new QFilter("period", "in", periodIds),
				new QFilter("costaccount", "in", costAccountIds),
				new QFilter("costobject", "in", costobjectIds),
				new QFilter("costcenter", "in", costCenterIds)};

		String selectFields = "id,org,costcenter,costaccount,period,costobject,currency,"
				+ "entryentity,entryentity.endadjqty,entryentity.endadjamt,entryentity.startadjqty,entryentity.startadjamt,"
				+ "entryentity.type,entryentity.outsourcetype,entryentity.relaproducttype,"
				+ "entryentity.sumcomqty,"
				+ "entryentity.sumcomuse,"
				+ "entryentity.sumcomunitcost,"
				+ "entryentity.sumcomamount,"
				+ "entryentity.yearsumcomqty,"
				+ "entryentity.yearsumcomuse,"
				+ "entryentity.yearsumcomunitcost,"
				+ "entryentity.yearsumcomamount,"
				+ "subdetail.selement,"
				+ "subdetail.ssubelement,"
				+ "subdetail.spdstartadjamt,"
				+ "subdetail.spdendadjamt,"
				+ "subdetail.spdsumcomamt,"
				+ "subdetail.spdyearcomamt,"
				+ "entryentity.subelement,entryentity.submaterial,entryentity.submatversion,entryentity.subauxpty,entryentity.calckeycol,"
				+ "processentry.pctype,processentry.pcrelacostobject,processentry.pcfeetype,"
				+ "processentry.pcoutsourcetype,processentry.pcelement,processentry.pcsubelement,"
				+ "processentry.pcsubmaterial,processentry.pcsubauxpty,processentry.pcsubmatversion,"
				+ "processentry.pccalckeycol,processentry.processsubentry,"
				+ "processsubentry.pcscostcenter,processsubentry.pcsprocessentryid,processsubentry.pcsstartqty,processsubentry.pcsstartamt,"
				+ "processsubentry.pcsstartadjqty,processsubentry.pcsstartadjamt,processsubentry.pcsendadjqty,processsubentry.pcsendadjamt,"
				+ "processsubentry.pcssubitemjson,processsubentry.pcssubitemjson_tag";

		// The selection includes cumulative, sub-detail and process fields because all of them are
		// adjusted and saved back.
		DynamicObject[] bills = BusinessDataServiceHelper.load("aca_calcresult",
				selectFields, filters);

		List<DynamicObject> calcResultList = new ArrayList<>(bills.length);

		for (DynamicObject dy : bills) {
			if (dy != null) {
				String keyStr = getKeyStr(dy);
				// Only results whose key equals a bill key are kept.
				if (keySet.contains(keyStr)) {
					calcResultList.add(dy);
				}
			}
		}

		// With no matching result bill there is nothing to reverse and nothing is saved.
		if (CadEmptyUtils.isEmpty(calcResultList)) {
			return;
		}

		Set<Long> allCostAccount = new HashSet<>(calcResultList.size());
		for (DynamicObject dynamicObject : calcResultList) {
			allCostAccount.add(dynamicObject.getLong("costaccount.id"));
		}

		// Process-enabled accounts decide below whether quantities are reversed on the detail
		// final row or on the process final row.
		Set<Long> enableProcessCostAccount = ProcessCostHelper
				.getEnableProcessCostOrProdAllocCostAccount(allCostAccount);

		for (DynamicObject calcResult : calcResultList) {
			long costAccountId = calcResult.getLong("costaccount.id");
			long costObjectId = calcResult.getLong("costobject.id");
			String keyStr = getKeyStr(calcResult);
			// 获取当前计算结果单对应的调整单
			List<DynamicObject> wipAdjustBills = calcResultWithAdjustMap
					.get(keyStr);
			// 如果不存在调整单 则跳过
			if (CadEmptyUtils.isEmpty(wipAdjustBills)) {
				// A result with no bill under its key is skipped, though it is still saved with
				// the others at the end.
				continue;
			}
			DynamicObjectCollection entryEntity = calcResult
					.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(entryEntity)) {
				continue;
			}

			// 计算结果单分录 按维度key存放
			Map<String, DynamicObject> calcEntryMap = new HashMap<>(
					entryEntity.size());
			// 计算结果单子分录 按分录key 再按成本项目区分
			Map<String, Map<String, DynamicObject>> calcSubEntryMap = new HashMap<>(
					entryEntity.size());

			// The first finalResult row takes the totals; without one the final-row updates are
			// skipped by their null checks.
			DynamicObject finalRow = null;
			// 寻找最终行
			for (DynamicObject dynamicObject : entryEntity) {
				if ("finalResult".equals(dynamicObject.getString("type"))) {
					finalRow = dynamicObject;
					break;
				}
			}
			DynamicObjectCollection subDetailCollection = null;
			if (finalRow != null) {
				subDetailCollection = finalRow
						.getDynamicObjectCollection("subdetail");
			}

			// Only main product rows, relaproducttype "C", are indexed for matching.
			for (DynamicObject entry : entryEntity) {
				// 跳过非产品的数据行
				if (!"C".equals(entry.getString("relaproducttype"))) {
					continue;
				}
				// Loaded rows hold base-data objects, so the key is read through the id path.
				String calcEntryKeyStr = getCalcEntryKeyStr(entry, false);
				calcEntryMap.put(calcEntryKeyStr, entry);

				// 构造子分录的map
				DynamicObjectCollection subEntryEntity = entry
						.getDynamicObjectCollection("subdetail");
				for (DynamicObject subEntry : subEntryEntity) {
					String calcSubEntryKey = getCalcSubEntryKey(subEntry);
					calcSubEntryMap
							.computeIfAbsent(calcEntryKeyStr,
									k -> new HashMap<>(subEntryEntity.size()))
							.put(calcSubEntryKey, subEntry);
				}
			}

			for (DynamicObject wipAdjustBill : wipAdjustBills) {
				DynamicObjectCollection adjustEntryEntity = wipAdjustBill
						.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : adjustEntryEntity) {
					// 基础成本项目行
					DynamicObjectCollection adjustSubEntryEntity = entry
							.getDynamicObjectCollection("subentryentity");
					// Entries with sub rows are reversed per sub row; others are reversed as one
					// amount.
					if (!CadEmptyUtils.isEmpty(adjustSubEntryEntity)) {
						for (DynamicObject subEntry : adjustSubEntryEntity) {
							// 获取 子分录 对应计算结果的key
							String bizEntryKeyStr = getBizEntryKeyStr(entry,
									subEntry);
							// Keys look like "12@A@30@31@32@33", with zeros for the material parts
							// when there is no sub row, for example "12@A@0@0@0@0".
							DynamicObject calcEntry = calcEntryMap
									.get(bizEntryKeyStr);
							// A bill row with no matching result row is skipped without error.
							if (CadEmptyUtils.isEmpty(calcEntry)) {
								continue;
							}

							// 扣回计算结果单分录
							setAdjustPriceAndQtyBySubEntry(calcEntry,
									subEntry, adjustType);
							// 扣回最终行
							setFinalAdjustPriceBySubEntry(finalRow, subEntry,
									adjustType);
						}
					} else {
						String bizEntryKeyStr = getBizEntryKeyStr(entry, null);
						// 子分录不存在
						DynamicObject calcEntry = calcEntryMap
								.get(bizEntryKeyStr);
						if (CadEmptyUtils.isEmpty(calcEntry)) {
							continue;
						}

						// Only the amount is reversed for entries without sub rows; the row has no
						// quantity of its own.
						setAdjustPriceAndQtyByEntry(calcEntry, entry,
								adjustType);

						setFinalAdjustPriceByEntry(finalRow, entry, adjustType);
					}
				}

				// 如果是启用了流程化且成本对象启用了流程成本，则不在此处理最终行的数量，
				// 在下方流程化分录中处理
				if (!enableProcessCostAccount.contains(costAccountId)
						|| !ProcessCostHelper
								.costObjectEnableProcessCost(costObjectId)) {
					setFinalAdjustQty(finalRow, adjustType,
							wipAdjustBill.getBigDecimal("adjustqty"));
				}
			}

			// 期末调整 重算累计完工单位成本和耗用
			if ("END".equalsIgnoreCase(adjustType)) {
				// Unit costs and use ratios are recomputed from the reversed cumulative figures.
				Long currencyId = calcResult.getLong("currency.id");
				recalSumComplete(entryEntity, currencyId);
			}

			if (enableProcessCostAccount.contains(costAccountId)) {
				// 获取计算结果流程化分录
				DynamicObjectCollection processEntryEntity = calcResult
						.getDynamicObjectCollection("processentry");
				// Without process rows this result is finished; continue moves on to the next
				// result bill.
				if (CadEmptyUtils.isEmpty(processEntryEntity)) {
					continue;
				}
				long orgId = calcResult.getLong("org.id");
				long costCenterId = calcResult.getLong("costcenter.id");
				Map<String, DynamicObject> processEntryMap = new HashMap<>(
						processEntryEntity.size());
				DynamicObject processFinalRow = null;
				Map<String, DynamicObject> processFinalRowMap = new HashMap<>(
						processEntryEntity.size());
				// 获取流程化分录
				for (DynamicObject entry : processEntryEntity) {
					// The finalResult process row is indexed separately by center@process; detail
					// process sub rows are indexed by full row key plus center and process.
					if ("finalResult".equals(entry.getString("pctype"))) {
						// 汇总行
						processFinalRow = entry;
					} else {
						// 生成单据key 用于后面匹配
						String calcResultProcessEntryKey = getCalcResultProcessEntryKey(
								orgId, costAccountId, costCenterId, entry);
						// 分录行key 加上子分录的 加工中心 和 加工工序的id 定位数据行
						DynamicObjectCollection processSubEntryEntity = entry
								.getDynamicObjectCollection("processsubentry");
						for (DynamicObject subEntry : processSubEntryEntity) {
							// For example row key "1@2@3@5@11@12@30@33" with center 7 and process
							// 8 gives "1@2@3@5@11@12@30@33@7@8".
							String key = calcResultProcessEntryKey + "@"
									+ subEntry.getLong("pcscostcenter.id") + "@"
									+ subEntry.getLong("pcsprocessentryid.id");
							processEntryMap.put(key, subEntry);
						}
					}
				}
				// 获取汇总行数据
				if (processFinalRow != null) {
					DynamicObjectCollection processSubEntryEntity = processFinalRow
							.getDynamicObjectCollection("processsubentry");
					for (DynamicObject subEntry : processSubEntryEntity) {
						String key = subEntry.getLong("pcscostcenter.id") + "@"
								+ subEntry.getLong("pcsprocessentryid.id");
						processFinalRowMap.put(key, subEntry);
					}
				}

				// Every bill reverses the process sub rows of its own process center and process.
				for (DynamicObject wipAdjustBill : wipAdjustBills) {
					// 加工中心和加工工序
					long processCostCenter = wipAdjustBill
							.getLong("pccostcenter.id");
					long processEntryId = wipAdjustBill
							.getLong("processentryid.id");
					DynamicObjectCollection adjustEntryEntity = wipAdjustBill
							.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : adjustEntryEntity) {
						DynamicObjectCollection adjustSubEntryEntity = entry
								.getDynamicObjectCollection("subentryentity");
						if (!CadEmptyUtils.isEmpty(adjustSubEntryEntity)) {
							for (DynamicObject subEntry : adjustSubEntryEntity) {
								// 获取 子分录 对应计算结果的key
								String subEntryKey = getWipAdjustSubEntryKey(
										wipAdjustBill, entry, subEntry)
										+ "@"
										+ processCostCenter
										+ "@"
										+ processEntryId;
								// The bill key uses the same field order as the result row key, so
								// a bill entry finds the row it was added to.
								DynamicObject calcEntry = processEntryMap
										.get(subEntryKey);
								if (CadEmptyUtils.isEmpty(calcEntry)) {
									continue;
								}

								// 更新计算结果流程化数据--流程化分录行
								setProcessAdjustPriceAndQtyBySubEntry(
										calcEntry, subEntry, adjustType, false);
								// 如果有汇总行 就更新汇总行
								if (processFinalRow != null) {
									// 加工中心 加工工序
									String key = processCostCenter + "@"
											+ processEntryId;

									// On the final row only amounts are reversed from sub rows;
									// its quantity is reversed from the bill header below.
									setProcessAdjustPriceAndQtyBySubEntry(
											processFinalRowMap.get(key),
											subEntry, adjustType, true);
								}

							}
						} else {
							// 行
							String subEntryKey = getWipAdjustSubEntryKey(
									wipAdjustBill, entry, null)
									+ "@"
									+ processCostCenter
									+ "@"
									+ processEntryId;
							DynamicObject calcEntry = processEntryMap
									.get(subEntryKey);
							if (CadEmptyUtils.isEmpty(calcEntry)) {
								continue;
							}

							// Entries without sub rows reverse only their amount, on the detail
							// sub row and on the final sub row.
							setProcessAdjustPriceAndQtyByEntry(calcEntry,
									entry, adjustType);

							if (processFinalRow != null) {
								String key = processCostCenter + "@"
										+ processEntryId;
								setProcessAdjustPriceAndQtyByEntry(
										processFinalRowMap.get(key), entry,
										adjustType);
							}
						}
					}
					// The bill's header quantity is taken off the final sub row of its center and
					// process.
					if (processFinalRow != null) {
						String key = processCostCenter + "@" + processEntryId;
						setProcessAdjustQty(processFinalRowMap.get(key),
								wipAdjustBill, adjustType);
					}
				}
			}
		}
		// All matched results are saved, including those that found no matching bill rows.
		SaveServiceHelper.update(calcResultList.toArray(new DynamicObject[0]));
	}

	/**
	 * Reverses a sub row amount on the detail final row: for end adjustments it is subtracted from
	 * endadjamt and added back to the month and year cumulative amounts; for other types it is
	 * subtracted from startadjamt. For example endadjamt 50, sumcomamount 200 and amount 20 give
	 * 30 and 220.
	 */
	private void setFinalAdjustPriceBySubEntry(DynamicObject calcEntry,
			DynamicObject subEntry, String adjustType) {
		if (calcEntry == null || subEntry == null
				|| CadEmptyUtils.isEmpty(adjustType)) {
			return;
		}

		BigDecimal subMatAdjAmt = BigDecimalUtil.getOrZero(subEntry
				.getBigDecimal("submatadjamt"));
		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("endadjamt"));
			calcEntry.set("endadjamt", endAdjAmt.subtract(subMatAdjAmt));
			// 本月累计完工金额+期末调整金额
			endAdjAmt = subMatAdjAmt;
			BigDecimal sumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("sumcomamount"));
			BigDecimal yearSumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("yearsumcomamount"));
			calcEntry.set("sumcomamount", endAdjAmt.add(sumComAmount));
			calcEntry.set("yearsumcomamount", endAdjAmt.add(yearSumComAmount));
		} else {
			// 期初调整
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("startadjamt"));
			calcEntry.set("startadjamt", startAdjAmt.subtract(subMatAdjAmt));
		}
	}

	/**
	 * Same reversal as above, using the entry's adjustamt instead of a sub row amount.
	 */
	private void setFinalAdjustPriceByEntry(DynamicObject calcEntry,
			DynamicObject entry, String adjustType) {
		if (calcEntry == null || entry == null
				|| CadEmptyUtils.isEmpty(adjustType)) {
			return;
		}

		BigDecimal adjAmt = BigDecimalUtil.getOrZero(entry
				.getBigDecimal("adjustamt"));
		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("endadjamt"));
			calcEntry.set("endadjamt", endAdjAmt.subtract(adjAmt));
			// 本月累计完工金额+期末调整金额
			endAdjAmt = adjAmt;
			BigDecimal sumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("sumcomamount"));
			BigDecimal yearSumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("yearsumcomamount"));
			calcEntry.set("sumcomamount", endAdjAmt.add(sumComAmount));
			calcEntry.set("yearsumcomamount", endAdjAmt.add(yearSumComAmount));
		} else {
			// 期初调整
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("startadjamt"));
			calcEntry.set("startadjamt", startAdjAmt.subtract(adjAmt));

		}
	}

	/**
	 * Reverses the bill's header quantity on the detail final row; returns when the row, the
	 * quantity or the type is missing.
	 */
	private void setFinalAdjustQty(DynamicObject finalRow, String adjustType,
			BigDecimal adjustQty) {
		if (finalRow == null || CadEmptyUtils.isEmpty(adjustQty)
				|| CadEmptyUtils.isEmpty(adjustType)) {
			return;
		}
		if ("END".equalsIgnoreCase(adjustType)) {
			BigDecimal endAdjQty = BigDecimalUtil.getOrZero(finalRow
					.get("endadjqty"));
			finalRow.set("endadjqty", endAdjQty.subtract(adjustQty));

			// 期末调整 需要修改本月累计完工量 和 年度累计完工量
			BigDecimal sumComQty = BigDecimalUtil.getOrZero(finalRow
					.get("sumcomqty"));
			BigDecimal yearSumComQty = BigDecimalUtil.getOrZero(finalRow
					.get("yearsumcomqty"));
			// End quantities are added back to the cumulative quantities; for example endadjqty 5,
			// sumcomqty 40 and quantity 2 give 3 and 42.
			finalRow.set("sumcomqty", adjustQty.add(sumComQty));
			finalRow.set("yearsumcomqty", adjustQty.add(yearSumComQty));
		} else {
			BigDecimal startAdjQty = BigDecimalUtil.getOrZero(finalRow
					.get("startadjqty"));
			finalRow.set("startadjqty", startAdjQty.subtract(adjustQty));
		}
	}

	/**
	 * Subtracts the bill's header quantity from the process final sub row, end or start field by
	 * type.
	 */
	private void setProcessAdjustQty(DynamicObject processSubFinalRow,
			DynamicObject wipAdjustBill, String adjustType) {
		if (processSubFinalRow == null || wipAdjustBill == null) {
			return;
		}
		// 流程化汇总行数量扣回
		BigDecimal adjustQty = wipAdjustBill.getBigDecimal("adjustqty");
		if ("END".equalsIgnoreCase(adjustType)) {
			BigDecimal endAdjQty = BigDecimalUtil.getOrZero(processSubFinalRow
					.get("pcsendadjqty"));
			processSubFinalRow.set("pcsendadjqty",
					endAdjQty.subtract(adjustQty));
		} else {
			BigDecimal startAdjQty = BigDecimalUtil
					.getOrZero(processSubFinalRow.get("pcsstartadjqty"));
			processSubFinalRow.set("pcsstartadjqty",
					startAdjQty.subtract(adjustQty));
		}
	}

	/**
	 * Builds org@account@center@costobject@element@subelement@submaterial@keycol from a bill
	 * entry, with 0 for the last two when there is no sub row.
	 */
	private String getWipAdjustSubEntryKey(DynamicObject wipAdjustBill,
			DynamicObject entry, DynamicObject subEntry) {
		// 生成单据key 用于后面匹配
		// 组织核算维度
		long orgId = wipAdjustBill.getLong("org.id");
		// 核算成本
		long costAccountId = wipAdjustBill.getLong("costaccount.id");
		// 核算成本中心
		long costCenterId = wipAdjustBill.getLong("costcenter.id");
		// 成本对象
		long costObjectId = wipAdjustBill.getLong("costobject.id");
		// 成本要素
		long elementId = entry.getLong("element.id");
		// 子要素
		long subElementId = entry.getLong("subelement.id");
		// 子项物料
		long subMaterialId = 0;
		long keyCol = 0;
		if (subEntry != null) {
			subMaterialId = subEntry.getLong("submaterial.id");
			keyCol = subEntry.getLong("calckeycol.id");
		}
		return String.format("%s@%s@%s@%s@%s@%s@%s@%s", orgId, costAccountId,
				costCenterId, costObjectId, elementId, subElementId,
				subMaterialId, keyCol);
	}

	/*
	 * 根据 在产品调整单子分录更新 计算结果单流程化数据
	 */
	private void setProcessAdjustPriceAndQtyBySubEntry(DynamicObject calcEntry,
			DynamicObject subEntry, String adjustType, boolean isFinal) {
		// Reverses a sub row on a process row: quantity and amount come off the end or start
		// fields, and the cost item JSON amounts come off per sub element.
		if (calcEntry == null || subEntry == null) {
			return;
		}
		// 汇总行不扣回数量
		BigDecimal subMatAdjQty = BigDecimal.ZERO;
		// For the final row the quantity is left alone here because setProcessAdjustQty takes it
		// off from the bill header.
		if (!isFinal) {
			subMatAdjQty = BigDecimalUtil.getOrZero(subEntry
					.getBigDecimal("submatadjqty"));
		}
		BigDecimal subMatAdjAmt = BigDecimalUtil.getOrZero(subEntry
				.getBigDecimal("submatadjamt"));
		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjQty = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsendadjqty"));
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsendadjamt"));
			calcEntry.set("pcsendadjqty", endAdjQty.subtract(subMatAdjQty));
			calcEntry.set("pcsendadjamt", endAdjAmt.subtract(subMatAdjAmt));
		} else {
			// 期初调整
			BigDecimal startAdjQty = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsstartadjqty"));
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsstartadjamt"));
			calcEntry.set("pcsstartadjqty", startAdjQty.subtract(subMatAdjQty));
			calcEntry.set("pcsstartadjamt", startAdjAmt.subtract(subMatAdjAmt));
		}

		// 获取流程化分录成本项目拼接json
		String calcJson = calcEntry.getString("pcssubitemjson_tag");
		// 成本项目json
		String wipJson = subEntry.getString("subitemjson_tag");

		// Without JSON on both sides only the fields above are reversed.
		if (calcJson == null || wipJson == null) {
			return;
		}

		List<WipAdjustSubItem> calcSubItems = JSON.parseArray(calcJson,
				WipAdjustSubItem.class);
		// 成本项目json
		List<WipAdjustSubItem> wipSubItems = JSON.parseArray(wipJson,
				WipAdjustSubItem.class);

		if (CadEmptyUtils.isEmpty(calcSubItems)
				|| CadEmptyUtils.isEmpty(wipSubItems)) {
			return;
		}
		Map<Long, WipAdjustSubItem> calcSubItemMap = new HashMap<>(
				calcSubItems.size());
		for (WipAdjustSubItem calcSubItem : calcSubItems) {
			Long subElement = calcSubItem.getSsubelement();
			if (!CadEmptyUtils.isEmpty(subElement)) {
				calcSubItemMap.put(subElement, calcSubItem);
			}
		}
		// For example an item at 15 with bill amount 5 becomes 10; a sub element missing on the
		// process row is added with -5.
		for (WipAdjustSubItem wipSubItem : wipSubItems) {
			WipAdjustSubItem calcSubItem = calcSubItemMap.get(wipSubItem
					.getSsubelement());
			if (calcSubItem == null) {
				calcSubItem = new WipAdjustSubItem();
				// 把成本项目和子要素存入
				calcSubItem.setSelement(wipSubItem.getSelement());
				calcSubItem.setSsubelement(wipSubItem.getSsubelement());
				calcSubItemMap.put(wipSubItem.getSsubelement(), calcSubItem);
			}
			BigDecimal adjustAmount = BigDecimalUtil.getOrZero(wipSubItem
					.getSadjustamt());

			calcSubItem.setSadjustamt(BigDecimalUtil.getOrZero(calcSubItem
					.getSadjustamt()).subtract(adjustAmount));
		}

		// The JSON is rebuilt from the merged map and stored on the process row.
		calcJson = JSON.toJSONString(calcSubItemMap.values());
		calcEntry.set("pcssubitemjson_tag", calcJson);
		return;
	}

	/*
	 * 根据 在产品调整单分录更新 计算结果单流程化数据 数量不做处理
	 */
	private void setProcessAdjustPriceAndQtyByEntry(DynamicObject calcEntry,
			DynamicObject entry, String adjustType) {

		// Takes the entry amount off the end or start amount of a process row; quantities are not
		// touched.
		if (calcEntry == null || entry == null) {
			return;
		}

		BigDecimal adjAmt = BigDecimalUtil.getOrZero(entry
				.getBigDecimal("adjustamt"));
		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsendadjamt"));
			calcEntry.set("pcsendadjamt", endAdjAmt.subtract(adjAmt));
		} else {
			// 期初调整
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("pcsstartadjamt"));
			calcEntry.set("pcsstartadjamt", startAdjAmt.subtract(adjAmt));
		}
		return;

	}

	/**
	 * Reverses a sub row on a detail row: for end adjustments quantity and amount come off the end
	 * fields and are added back to the month and year cumulative fields, for other types they come
	 * off the start fields; then the sub-detail items are reduced per sub element.
	 */
	private void setAdjustPriceAndQtyBySubEntry(DynamicObject calcEntry,
			DynamicObject subEntry, String adjustType) {
		if (calcEntry == null || subEntry == null) {
			return;
		}
		BigDecimal subMatAdjQty = BigDecimalUtil.getOrZero(subEntry
				.getBigDecimal("submatadjqty"));
		BigDecimal subMatAdjAmt = BigDecimalUtil.getOrZero(subEntry
				.getBigDecimal("submatadjamt"));
		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjQty = BigDecimalUtil.getOrZero(calcEntry
					.get("endadjqty"));
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("endadjamt"));
			// For example endadjqty 5 with sub quantity 2 becomes 3, and sumcomqty 40 becomes 42.
			calcEntry.set("endadjqty", endAdjQty.subtract(subMatAdjQty));
			// 本月累计完工量+期末调整数量
			endAdjQty = subMatAdjQty;
			calcEntry.set("endadjamt", endAdjAmt.subtract(subMatAdjAmt));
			// 本月累计完工金额+期末调整金额
			endAdjAmt = subMatAdjAmt;

			BigDecimal sumComQty = BigDecimalUtil.getOrZero(calcEntry
					.get("sumcomqty"));
			BigDecimal sumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("sumcomamount"));
			BigDecimal yearSumComQty = BigDecimalUtil.getOrZero(calcEntry
					.get("yearsumcomqty"));
			BigDecimal yearSumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("yearsumcomamount"));
			calcEntry.set("sumcomqty", endAdjQty.add(sumComQty));
			calcEntry.set("sumcomamount", endAdjAmt.add(sumComAmount));
			calcEntry.set("yearsumcomqty", endAdjQty.add(yearSumComQty));
			calcEntry.set("yearsumcomamount", endAdjAmt.add(yearSumComAmount));
		} else {
			// 期初调整
			BigDecimal startAdjQty = BigDecimalUtil.getOrZero(calcEntry
					.get("startadjqty"));
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("startadjamt"));
			calcEntry.set("startadjqty", startAdjQty.subtract(subMatAdjQty));
			calcEntry.set("startadjamt", startAdjAmt.subtract(subMatAdjAmt));

		}

		// 更新计算结果子分录的成本项目
		String wipJson = subEntry.getString("subitemjson_tag");
		List<WipAdjustSubItem> wipAdjustSubItems = null;
		if (!CadEmptyUtils.isEmpty(wipJson)) {
			wipAdjustSubItems = JSON.parseArray(wipJson, WipAdjustSubItem.class);
		}
		// 计算结果分录的成本项目子分录
		DynamicObjectCollection subDetailCollection = calcEntry
				.getDynamicObjectCollection("subdetail");
		// Without sub-detail rows or bill cost item JSON only the row fields above are reversed.
		if (subDetailCollection == null || wipAdjustSubItems == null) {
			return;
		}
		// 缓存一下子分录数据 为后面匹配调整单成本项目准备
		Map<Long, DynamicObject> subItemMap = new HashMap<>(
				subDetailCollection.size());

		for (DynamicObject dynamicObject : subDetailCollection) {
			// 子要素
			Long subElement = dynamicObject.getLong("ssubelement.id");

			if (!CadEmptyUtils.isEmpty(subElement)) {
				subItemMap.put(subElement, dynamicObject);
			}
		}

		// Only sub elements that already have a sub-detail row are reversed; others are skipped.
		for (WipAdjustSubItem wipAdjustSubItem : wipAdjustSubItems) {
			DynamicObject dynamicObject = subItemMap.get(wipAdjustSubItem
					.getSsubelement());
			if (dynamicObject == null) {
				continue;
			}
			BigDecimal adjAmt = BigDecimalUtil.getOrZero(wipAdjustSubItem
					.getSadjustamt());

			if ("END".equals(adjustType)) {
				dynamicObject
						.set("spdendadjamt",
								BigDecimalUtil.getOrZero(
										dynamicObject
												.getBigDecimal("spdendadjamt"))
										.subtract(adjAmt));
				// End amounts are added back to the cumulative sub-detail amounts; for example
				// spdsumcomamt 80 with 20 gives 100.
				setAddCol(dynamicObject, "spdendadjamt", "spdsumcomamt",
						adjAmt);
				setAddCol(dynamicObject, "spdendadjamt", "spdyearcomamt",
						adjAmt);
			} else {
				// 期初
				dynamicObject.set(
						"spdstartadjamt",
						BigDecimalUtil.getOrZero(
								dynamicObject.getBigDecimal("spdstartadjamt"))
								.subtract(adjAmt));
			}
		}
		return;
	}

	/**
	 * Reverses the entry amount on a detail row, adding it back to the cumulative amounts for end
	 * adjustments.
	 */
	private void setAdjustPriceAndQtyByEntry(DynamicObject calcEntry,
			DynamicObject entry, String adjustType) {
		if (calcEntry == null || entry == null) {
			return;
		}

		BigDecimal adjAmt = BigDecimalUtil.getOrZero(entry
				.getBigDecimal("adjustamt"));

		if ("END".equalsIgnoreCase(adjustType)) {
			// 期末处理
			BigDecimal endAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("endadjamt"));
			calcEntry.set("endadjamt", endAdjAmt.subtract(adjAmt));
			// 本月累计完工金额+期末调整金额
			endAdjAmt = adjAmt;
			BigDecimal sumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("sumcomamount"));
			BigDecimal yearSumComAmount = BigDecimalUtil.getOrZero(calcEntry
					.get("yearsumcomamount"));
			calcEntry.set("sumcomamount", endAdjAmt.add(sumComAmount));
			calcEntry.set("yearsumcomamount", endAdjAmt.add(yearSumComAmount));
		} else {
			// 期初调整
			BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(calcEntry
					.get("startadjamt"));
			calcEntry.set("startadjamt", startAdjAmt.subtract(adjAmt));
		}
	}

	/**
	 * Key used for result sub-detail rows, element and sub element, for example "11@40".
	 */
	private String getCalcSubEntryKey(DynamicObject subEntry) {

		return subEntry.getLong("selement.id") + "@"
				+ subEntry.getLong("ssubelement.id");
	}

	/*
	 * 清空在产品调整单关联的成本调整单信息
	 */
	public void updateWipAdjustInfo(DynamicObject[] dataEntities) {
		// Clears the adjustment id and number on every main and sub-item entry, then saves, so a
		// later push starts from unlinked rows.
		for (DynamicObject wipBill : dataEntities) {
			DynamicObjectCollection entryEntity = wipBill
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				entry.set("subadjustid", null);
				entry.set("subadjustbillno", "");
			}
			// 子项
			DynamicObjectCollection subitementry = wipBill
					.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				entry.set("sitemadjustid", null);
				entry.set("sitemadjustbillno", "");
			}
		}
		SaveServiceHelper.update(dataEntities);
	}

	/*
	 * 组装成本调整单参数
	 */
	private Set<Map<String, Object>> getCostAdjustParam(
			DynamicObject[] sourceBills,
			Map<Long, Long> costObjAndSourceBillMap,
			Map<String, Map<String, Object>> costObjAndRecordMap) {
		// One parameter map per nonzero entry; each map carries the bill header, inventory
		// dimensions when found, and source bill and entry identity.
		Set<Map<String, Object>> params = new HashSet<>(16);
		Map<Long, Map<String, Tuple2<String, IDataEntityProperty>>> keycolMap = new HashMap<>(
				10);
		for (DynamicObject sourceBill : sourceBills) {
			Long orgId = sourceBill.getLong("org.id");
			Long costObjectId = sourceBill.getLong("costobject.id");
			long costCenterId = sourceBill.getLong("costcenter.id");
			DynamicObject costAccount = sourceBill
					.getDynamicObject("costaccount");
			Long costaccountId = costAccount.getLong("id");
			// Cost objects with no output row give a null entry id and a key like "2@null", which
			// finds no record, so only header values are sent.
			Long bizBillentryId = costObjAndSourceBillMap.get(costObjectId);
			String dataKey = String.format("%s@%s", costaccountId,
					bizBillentryId);
			Map<String, Object> recordMap = costObjAndRecordMap.get(dataKey);
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = keycolMap
					.get(costaccountId);
			if (keycolFieldMap == null) {
				keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(
						orgId, costaccountId, false);
				// These four fields are filled from the cost record, so they are removed before
				// setExtFields copies fields from the cost object and would overwrite them.
				keycolFieldMap.remove("configuredcode");
				keycolFieldMap.remove("tracknumber");
				keycolFieldMap.remove("project");
				keycolFieldMap.remove("lot");
			}
			DynamicObjectCollection entryentity = sourceBill
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				Map<String, Object> param = new HashMap<>(16);
				// 调整金额取反
				BigDecimal adjustamt = entry.get("adjustamt") == null ? BigDecimal.ZERO
						: entry.getBigDecimal("adjustamt").negate();
				if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				param.put("calorg", orgId);
				param.put("ecostcenter", costCenterId);
				param.put("costaccount", costaccountId);
				Object bookdate = sourceBill.get("bookdate");
				param.put("bizdate", bookdate);
				param.put("bookdate", bookdate);
				// Each adjustment bill is requested in status "C" with business type "A".
				param.put("billstatus", "C");
				param.put("biztype", "A");
				param.put("billtype", WipAdjustConstants.BILLTYPE);
				param.put("currency", sourceBill.get("currency.id"));
				param.put("period", sourceBill.get("period.id"));
				String createType = getCreateType(entry
						.getString("outsourcetype"));
				param.put("createtype", createType);
				param.put("difftype", "B");
				param.put("remark", ResManager.loadKDString(
						"来源于在产品成本调整单下推生成", "WipAdjustBillService_3",
						"macc-aca-business", new Object[0]));
				param.put("material", sourceBill.get("material.id"));
				param.put("mversion",
						sourceBill.get("costobject.bomversion.id"));
				param.put("assist", sourceBill.get("matauxpty.id"));
				param.put("baseunit", sourceBill.get("unit.id"));
				// Owner defaults to the bill's org and is replaced below when a cost record was
				// found.
				param.put("ownertype", "bos_org");
				param.put("owner", orgId);
				if (recordMap != null) {
					param.put("configuredcode", recordMap.get("configuredcode"));
					param.put("tracknumber", recordMap.get("tracknumber"));
					param.put("storageorgunit", recordMap.get("storageorgunit"));
					param.put("warehouse", recordMap.get("warehouse"));
					param.put("location", recordMap.get("location"));
					param.put("invtype", recordMap.get("invtype"));
					param.put("invstatus", recordMap.get("invstatus"));
					param.put("ownertype", recordMap.get("ownertype"));
					param.put("owner", recordMap.get("owner"));
					param.put("project", recordMap.get("project"));
					param.put("assist", recordMap.get("assist"));
					param.put("lot", recordMap.get("lot"));
					// Extension fields from the cost object are only added when a cost record was
					// found.
					setExtFields(keycolFieldMap, param, sourceBill);
					// Inventory bill identity is only sent when the record map carries a bill
					// number key.
					if (recordMap.containsKey("invbillnum")) {
						param.put("invbillnum", recordMap.get("invbillnum"));
						param.put("inventryseq", recordMap.get("inventryseq"));
						param.put("invbillentryid",
								recordMap.get("invbillentryid"));
						param.put("invbillid", recordMap.get("invbillid"));
						param.put("invbizentityobject",
								recordMap.get("invbizentityobject"));
					}
				}
				// Source identity lets the created adjustment bill point back to this bill and
				// entry.
				param.put("srcbillnum", sourceBill.get("billno"));
				param.put("srcentryseq", entry.getLong("seq"));
				param.put("srcbillid", sourceBill.get("id"));
				param.put("srcbillentryid", entry.getLong("id"));
				param.put("srcbizentityobject", "aca_wipadjustbill");
				param.put("costelement", entry.get("element.id"));
				param.put("costsubelement", entry.get("subelement.id"));
				param.put("sub_material", sourceBill.get("material.id"));
				param.put("sub_adjustamt", adjustamt);
				param.put("adjustamt", adjustamt);
				param.put("srcsys", "B");
				// Stored in a set of maps; two entries produce different maps because their entry
				// ids differ.
				params.add(param);
			}
		}
		return params;
	}

	/*
	 * 组装成本调整单参数(子项)
	 */
	private Set<Map<String, Object>> getCostAdjustParamSub(
			DynamicObject[] sourceBills,
			Map<Long, Long> costObjAndSourceBillMap,
			Map<String, Map<String, Object>> costObjAndRecordMap) {
		// Same as getCostAdjustParam but built from sub-item rows, negating sitemadjamt and taking
		// element, sub element and outsource type from the sitem* fields.
		Set<Map<String, Object>> params = new HashSet<>(16);
		Map<Long, Map<String, Tuple2<String, IDataEntityProperty>>> keycolMap = new HashMap<>(
				10);
		for (DynamicObject sourceBill : sourceBills) {
			Long orgId = sourceBill.getLong("org.id");
			Long costObjectId = sourceBill.getLong("costobject.id");
			long costCenterId = sourceBill.getLong("costcenter.id");
			DynamicObject costAccount = sourceBill
					.getDynamicObject("costaccount");
			Long costaccountId = costAccount.getLong("id");
			Long bizBillentryId = costObjAndSourceBillMap.get(costObjectId);
			String dataKey = String.format("%s@%s", costaccountId,
					bizBillentryId);
			Map<String, Object> recordMap = costObjAndRecordMap.get(dataKey);
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = keycolMap
					.get(costaccountId);
			// Same removals as the main builder, so the cost record values are not overwritten by
			// cost object fields.
			if (keycolFieldMap == null) {
				keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(
						orgId, costaccountId, false);
				keycolFieldMap.remove("configuredcode");
				keycolFieldMap.remove("tracknumber");
				keycolFieldMap.remove("project");
				keycolFieldMap.remove("lot");
			}
			DynamicObjectCollection entryentity = sourceBill
					.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : entryentity) {
				Map<String, Object> param = new HashMap<>(16);
				// 调整金额取反
				BigDecimal adjustamt = entry.get("sitemadjamt") == null ? BigDecimal.ZERO
						: entry.getBigDecimal("sitemadjamt").negate();
				if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				param.put("calorg", orgId);
				param.put("ecostcenter", costCenterId);
				param.put("costaccount", costaccountId);
				Object bookdate = sourceBill.get("bookdate");
				param.put("bizdate", bookdate);
				param.put("bookdate", bookdate);
				param.put("billstatus", "C");
				param.put("biztype", "A");
				param.put("billtype", WipAdjustConstants.BILLTYPE);
				param.put("currency", sourceBill.get("currency.id"));
				param.put("period", sourceBill.get("period.id"));
				String createType = getCreateType(entry
						.getString("sitemoutsourcetype"));
				param.put("createtype", createType);
				param.put("difftype", "B");
				param.put("remark", ResManager.loadKDString(
						"来源于在产品成本调整单下推生成", "WipAdjustBillService_3",
						"macc-aca-business", new Object[0]));
				param.put("material", sourceBill.get("material.id"));
				param.put("mversion",
						sourceBill.get("costobject.bomversion.id"));
				param.put("assist", sourceBill.get("matauxpty.id"));
				param.put("baseunit", sourceBill.get("unit.id"));
				param.put("ownertype", "bos_org");
				param.put("owner", orgId);
				// Inventory dimensions are copied only when the cost record lookup found a match.
				if (recordMap != null) {
					param.put("configuredcode", recordMap.get("configuredcode"));
					param.put("tracknumber", recordMap.get("tracknumber"));
					param.put("storageorgunit", recordMap.get("storageorgunit"));
					param.put("warehouse", recordMap.get("warehouse"));
					param.put("location", recordMap.get("location"));
					param.put("invtype", recordMap.get("invtype"));
					param.put("invstatus", recordMap.get("invstatus"));
					param.put("ownertype", recordMap.get("ownertype"));
					param.put("owner", recordMap.get("owner"));
					param.put("project", recordMap.get("project"));
					param.put("assist", recordMap.get("assist"));
					param.put("lot", recordMap.get("lot"));
					setExtFields(keycolFieldMap, param, sourceBill);
					if (recordMap.containsKey("invbillnum")) {
						param.put("invbillnum", recordMap.get("invbillnum"));
						param.put("inventryseq", recordMap.get("inventryseq"));
						param.put("invbillentryid",
								recordMap.get("invbillentryid"));
						param.put("invbillid", recordMap.get("invbillid"));
						param.put("invbizentityobject",
								recordMap.get("invbizentityobject"));
					}
				}
				param.put("srcbillnum", sourceBill.get("billno"));
				param.put("srcentryseq", entry.getLong("seq"));
				param.put("srcbillid", sourceBill.get("id"));
				param.put("srcbillentryid", entry.getLong("id"));
				param.put("srcbizentityobject", "aca_wipadjustbill");
				param.put("costelement", entry.get("sitemelement.id"));
				param.put("costsubelement", entry.get("sitemsubelement.id"));
				param.put("sub_material", sourceBill.get("material.id"));
				param.put("sub_adjustamt", adjustamt);
				param.put("adjustamt", adjustamt);
				param.put("srcsys", "B");
				params.add(param);
			}
		}
		return params;
	}

	/*
	 * 从成本对象取核算维度扩展字段
	 */
	private void setExtFields(
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap,
			Map<String, Object> param, DynamicObject sourceBill) {
		// Copies each key-column field from the cost object: base-data fields through their id
		// path, "productnum" from the cost object's producenum, and any other field by its mapped
		// name.
		try {
			for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap
					.entrySet()) {
				if (keyEntry.getValue().t2 instanceof BasedataProp) {
					param.put(keyEntry.getKey(), sourceBill.get("costobject."
							+ keyEntry.getValue().t1 + ".id"));
					continue;
				}
				if ("productnum".equals(keyEntry.getKey())) {
					param.put(keyEntry.getKey(),
							sourceBill.get("costobject.producenum"));
					continue;
				}
				param.put(keyEntry.getKey(),
						sourceBill.get("costobject." + keyEntry.getValue().t1));
			}
		} catch (Exception ex) {
			logger.error("获取成本对象的扩展字段报错", ex);
		}
	}

	/*
	 * 委外类型转换为生成类型
	 */
	private String getCreateType(String outsourcetype) {
		// Maps outsource types to create types: "A" to "WW-A1", "B" to "WW-A2", "C" to "WW-A3",
		// "D" to "WW-A4", blank or null to "D1", and any other value is passed on unchanged.
		String createType;
		if (StringUtils.isNotBlank(outsourcetype)) {
			createType = outsourcetype;
			switch (createType) {
			case "A":
				createType = "WW-A1";
				break;
			case "B":
				createType = "WW-A2";
				break;
			case "C":
				createType = "WW-A3";
				break;
			case "D":
				createType = "WW-A4";
				break;
			default:
				break;
			}
		} else {
			createType = "D1";
		}
		return createType;
	}

	/*
	 * 根据在产品调整单获取对应的计算结果单
	 */
	private Map<String, DynamicObject> getCalcResultMapInfo(
			DynamicObject[] res) {
		// Loads result bills matching the bills' orgs, periods, accounts, cost objects and cost
		// centers, keyed by getKeyStr; the first loaded bill wins for a key. The map can hold keys
		// for value combinations that belong to no bill.
		Map<String, DynamicObject> map = new HashMap<>(16);
		Set<Long> costAccountIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> costCenterIds = new HashSet<>(16);
		Set<Long> costobjectIds = new HashSet<>(16);
		for (DynamicObject bizBill : res) {
			Long orgId = bizBill.getLong("org.id");
			Long costAccountId = bizBill.getLong("costaccount.id");
			Long periodId = bizBill.getLong("period.id");
			Long costobjectId = bizBill.getLong("costobject.id");
			Long costCenterId = bizBill.getLong("costcenter.id");
			costAccountIds.add(costAccountId);
			periodIds.add(periodId);
			orgIds.add(orgId);
			costCenterIds.add(costCenterId);
			costobjectIds.add(costobjectId);
		}
		QFilter[] filters = {
				new QFilter("org", "in", orgIds),
				new QFilter("period", "in", periodIds),
				new QFilter("costaccount", "in", costAccountIds),
				new QFilter("costobject", "in", costobjectIds),
				new QFilter("costcenter", "in", costCenterIds)};
		String selectFields = "id,billno,org,costobject,costaccount,period,costcenter,bizdate,currency,billstatus,  entryentity,"
				+ "entryentity.type,entryentity.relacostobject,entryentity.relaproducttype,entryentity.material,entryentity.auxpty,"
				+ "entryentity.outsourcetype,entryentity.matversion,entryentity.calckeycol,entryentity.feetype,entryentity.submaterial,"
				+ "entryentity.submatversion,entryentity.subauxpty,entryentity.element,entryentity.subelement,"
				+ "entryentity.endadjqty,entryentity.endadjamt,entryentity.startadjqty,entryentity.startadjamt,"
				+ "entryentity.sumcomqty,entryentity.sumcomuse,entryentity.sumcomunitcost,entryentity.sumcomamount,"
				+ "entryentity.yearsumcomqty,entryentity.yearsumcomuse,entryentity.yearsumcomunitcost,entryentity.yearsumcomamount,"
				+ "entryentity.pdstartqty,entryentity.pdcurrqty,entryentity.pdsumqty,entryentity.yearpdsumqty,entryentity.pdendqty,"
				+ "entryentity.currcomqty,entryentity.currcomuse,entryentity.currcomunitcost,"
				+ "subdetail.selement,subdetail.ssubelement,subdetail.spdstartadjamt,subdetail.spdendadjamt,subdetail.spdsumcomamt,subdetail.spdyearcomamt,"
				+ "processentry.pctype,processentry.pcrelacostobject,processentry.pcfeetype,processentry.pcoutsourcetype,"
				+ "processentry.pcelement,processentry.pcsubelement,processentry.pcsubmaterial,processentry.pcsubauxpty,"
				+ "processentry.pcsubmatversion,processentry.pccalckeycol,"
				+ "processsubentry.pcscostcenter,processsubentry.pcsprocessentryid,processsubentry.pcsstartadjqty,processsubentry.pcsstartadjamt,"
				+ "processsubentry.pcsendadjqty,processsubentry.pcsendadjamt,processsubentry.pcssubitemjson,processsubentry.pcssubitemjson_tag";
		DynamicObject[] bills = BusinessDataServiceHelper.load("aca_calcresult",
				selectFields, filters);
		for (DynamicObject dy : bills) {
			if (dy != null) {
				String keyStr = getKeyStr(dy);
				map.putIfAbsent(keyStr, dy);
			}
		}
		return map;
	}

	/**
	 * Key order is org, account, center, period, cost object; for example 1, 2, 3, 4, 5 gives
	 * "1@2@3@4@5". Bills and results must both use it to match.
	 */
	private String getKeyStr(DynamicObject dy) {
		Long orgId = dy.getLong("org.id");
		Long costAccountId = dy.getLong("costaccount.id");
		Long periodId = dy.getLong("period.id");
		Long costobjectId = dy.getLong("costobject.id");
		Long costCenterId = dy.getLong("costcenter.id");
		return String.format("%s@%s@%s@%s@%s", orgId, costAccountId,
				costCenterId, periodId, costobjectId);
	}

	/**
	 * Key for a bill entry: sub element, outsource type, then sub material, version, aux property
	 * and key column from the sub row, or zeros without one.
	 */
	private String getBizEntryKeyStr(DynamicObject bizEntry,
			DynamicObject subBizEntry) {
		Long subelement = bizEntry.getLong("subelement.id");
		String outCostType = bizEntry.getString("outsourcetype");
		Long submaterial = 0L;
		Long submatversion = 0L;
		Long subauxpty = 0L;
		Long calckeycol = 0L;
		if (subBizEntry != null) {
			submaterial = subBizEntry.getLong("submaterial.id");
			submatversion = subBizEntry.getLong("version.id");
			subauxpty = subBizEntry.getLong("auxpty.id");
			calckeycol = subBizEntry.getLong("calckeycol.id");
		}
		return String.format("%s@%s@%s@%s@%s@%s", subelement, outCostType,
				submaterial, submatversion, subauxpty, calckeycol);
	}

	/**
	 * Result rows created in this call hold raw ids and are read without the id path; loaded rows
	 * are read through it. Both give the same shape as getBizEntryKeyStr.
	 */
	private String getCalcEntryKeyStr(DynamicObject calcResultEntryEntity,
			boolean isNew) {
		Long subelement = calcResultEntryEntity.getLong("subelement.id");
		String outCostType = calcResultEntryEntity.getString("outsourcetype");
		Long submaterial = null;
		Long submatversion = null;
		Long subauxpty = null;
		Long calckeycol = null;
		// 本次新建的计算结果单 分录中存的是id 已保存的存的是基础资料
		if (isNew) {
			submaterial = calcResultEntryEntity.getLong("submaterial");
			submatversion = calcResultEntryEntity.getLong("submatversion");
			subauxpty = calcResultEntryEntity.getLong("subauxpty");
			calckeycol = calcResultEntryEntity.getLong("calckeycol");
		} else {
			submaterial = calcResultEntryEntity.getLong("submaterial.id");
			submatversion = calcResultEntryEntity.getLong("submatversion.id");
			subauxpty = calcResultEntryEntity.getLong("subauxpty.id");
			calckeycol = calcResultEntryEntity.getLong("calckeycol.id");
		}
		return String.format("%s@%s@%s@%s@%s@%s", subelement, outCostType,
				submaterial, submatversion, subauxpty, calckeycol);
	}

	/**
	 * Adds one bill into its result bill: an existing loaded result is updated, one created
	 * earlier in this call is reused, otherwise a new result is built with detail rows and a
	 * finalResult row. Amounts go into end or start fields by the bill's adjust type.
	 */
	private void setCalcResultInfo(DynamicObject bizBill,
			Set<DynamicObject> calcResultUpdateList,
			List<DynamicObject> calcResultAddList,
			Map<String, DynamicObject> calcResultMap,
			Map<String, DynamicObject> newCalcResultMap) {
		String adjustType = bizBill.getString("adjusttype");// 期初期末
		String keyStr = getKeyStr(bizBill);

		DynamicObject calcResult = calcResultMap.get(keyStr);
		// 查找本次已新建的计算结果单
		boolean isNew = false;
		// A result created earlier in this call is reused so several bills with the same key end
		// up in one new result.
		if (calcResult == null) {
			calcResult = newCalcResultMap.get(keyStr);
			isNew = calcResult != null;
		}

		BigDecimal totalAmt = BigDecimal.ZERO;
		BigDecimal adjustamt = BigDecimal.ZERO;

		// New result: header copied from the bill, one detail row per material sub row or per
		// plain entry, then a final row with the summed amount.
		if (calcResult == null) {
			// 新的结果数据
			calcResult = BusinessDataServiceHelper
					.newDynamicObject("aca_calcresult");
			setCalcResultHeader(calcResult, bizBill);
			DynamicObject costObj = bizBill.getDynamicObject("costobject");
			DynamicObjectCollection entryEntity = calcResult
					.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection bizEntrys = bizBill
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject bizEntry : bizEntrys) {
				adjustamt = bizEntry.getBigDecimal("adjustamt");
				DynamicObject subElement = (DynamicObject) bizEntry
						.get("subelement");
				DynamicObjectCollection subBizEntrys = bizEntry
						.getDynamicObjectCollection("subentryentity");
				// Material-type sub elements with sub rows get one detail row per sub row,
				// carrying quantity, amount and cost item details; other entries get one
				// amount-only row.
				if (WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement
						.getString("type")) && !subBizEntrys.isEmpty()) {
					// 材料费
					for (DynamicObject subBizEntry : subBizEntrys) {
						DynamicObject detailRow = entryEntity.addNew();
						setDetailRow(detailRow, adjustType, subBizEntry,
								bizEntry, bizBill.getLong("costobject.id"));
						setSubItemRow(detailRow, adjustType, subBizEntry);
						setMaterialInfo(detailRow, costObj);
					}
				} else {
					DynamicObject detailRow = entryEntity.addNew();
					setDetailRow(detailRow, adjustType, null, bizEntry,
							bizBill.getLong("costobject.id"));
					setAdjInfo(detailRow, adjustType, adjustamt);
					setMaterialInfo(detailRow, costObj);
				}
				// The total is the sum of entry amounts and goes to the final row; for example
				// entries 30 and 20 give 50.
				totalAmt = totalAmt.add(adjustamt);
			}

			// 处理最终结果行
			DynamicObject finalResultEntry = entryEntity.addNew();
			finalResultEntry.set("type", "finalResult");
			finalResultEntry.set("relacostobject", bizBill.get("costobject.id"));
			finalResultEntry.set("relaproducttype", "C");
			setFinalResultAdjInfo(finalResultEntry, bizBill, adjustType,
					totalAmt);
			calcResultAddList.add(calcResult);
			// 记录新建的计算结果单 同一维度的后续调整单直接累加
			newCalcResultMap.putIfAbsent(keyStr, calcResult);
		} else {

			// 存在计算结果 更新计算结果
			DynamicObject costObj = bizBill.getDynamicObject("costobject");
			// Existing result: main product detail rows are indexed by key and the amounts added
			// into them, with new rows added for keys not yet present.
			DynamicObjectCollection calcResultEntryEntitys = calcResult
					.getDynamicObjectCollection("entryentity");

			Map<String, DynamicObject> calcEntryDetailMap = new HashMap<>();
			DynamicObject finalResultEntry = null;
			// 构建调整分录Map 方便行匹配定位
			for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
				// 只处理主产品的数据行
				if ("C".equals(calcResultEntryEntity.get("relaproducttype"))) {
					if ("finalResult".equals(calcResultEntryEntity.get("type"))) {
						// 最终结果行
						finalResultEntry = calcResultEntryEntity;
					} else {
						calcEntryDetailMap
								.putIfAbsent(
										getCalcEntryKeyStr(calcResultEntryEntity,
												isNew), calcResultEntryEntity);
					}
				}
			}
			// A result without a final row gets one, so totals always have a place to go.
			if (finalResultEntry == null) {
				logger.info("计算结果单未有最终结果分录行");
				finalResultEntry = calcResultEntryEntitys.addNew();
				finalResultEntry.set("type", "finalResult");
				finalResultEntry.set("relacostobject",
						bizBill.get("costobject.id"));
				finalResultEntry.set("relaproducttype", "C");
			}
			DynamicObjectCollection bizEntrys = bizBill
					.getDynamicObjectCollection("entryentity");

			for (DynamicObject bizEntry : bizEntrys) {
				adjustamt = bizEntry.getBigDecimal("adjustamt");
				totalAmt = totalAmt.add(adjustamt);
				DynamicObject subElement = (DynamicObject) bizEntry
						.get("subelement");
				DynamicObjectCollection subBizEntrys = bizEntry
						.getDynamicObjectCollection("subentryentity");
				if (WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement
						.getString("type")) && !subBizEntrys.isEmpty()) {
					// 材料费
					for (DynamicObject subBizEntry : subBizEntrys) {
						// 获取 子分录 对应计算结果的key
						String bizEntryKeyStr = getBizEntryKeyStr(bizEntry,
								subBizEntry);
						// 查看 子分录 是否存在
						DynamicObject calcResultEntry = calcEntryDetailMap
								.get(bizEntryKeyStr);
						// An existing row gets the sub row's quantity and amount added and its
						// cost items merged.
						if (calcResultEntry != null) {
							// 修改
							setAdjInfo(calcResultEntry, subBizEntry, adjustType);
							setSubItemRow(calcResultEntry, adjustType,
									subBizEntry);
							continue;
						}
						// 新增分录行
						DynamicObject detailRow = calcResultEntryEntitys
								.addNew();
						// Newly added rows are indexed so a later sub row with the same key adds
						// into them.
						calcEntryDetailMap.putIfAbsent(bizEntryKeyStr,
								detailRow);
						setDetailRow(detailRow, adjustType, subBizEntry,
								bizEntry, bizBill.getLong("costobject.id"));
						setMaterialInfo(detailRow, costObj);
						setSubItemRow(detailRow, adjustType, subBizEntry);
					}
				} else {
					// 更新
					String bizEntryKeyStr = getBizEntryKeyStr(bizEntry, null);
					// 查看 分录 是否存在
					DynamicObject calcResultEntry = calcEntryDetailMap
							.get(bizEntryKeyStr);
					// Plain entries matching an existing row only add their amount.
					if (calcResultEntry != null) {
						setAdjInfo(calcResultEntry, adjustType, adjustamt);
						continue;
					}

					// 新增分录行
					DynamicObject detailRow = calcResultEntryEntitys.addNew();
					calcEntryDetailMap.putIfAbsent(bizEntryKeyStr, detailRow);
					setDetailRow(detailRow, adjustType, null, bizEntry,
							bizBill.getLong("costobject.id"));
					setAdjInfo(detailRow, adjustType, adjustamt);
					setMaterialInfo(detailRow, costObj);
				}
			}
			// The bill's entry total is added to the final row, with the header quantity only for
			// bills without a process center and process.
			setFinalResultAdjInfo(finalResultEntry, bizBill, adjustType,
					totalAmt);
			// Results created earlier in this call are already in the add list, so they are kept
			// out of the update set.
			if (!newCalcResultMap.containsKey(keyStr)) {
				calcResultUpdateList.add(calcResult);
			}
		}

	}

	/*
	 * 设置<最终结果> 行的 调整金额 调整数量显示
	 */
	private void setFinalResultAdjInfo(DynamicObject finalResultEntry,
			DynamicObject bizBill, String adjustType, BigDecimal totalAmt) {
		// Header quantity is added only when the bill has neither a process center nor a process;
		// for example end quantity 5 with bill quantity 3 gives 8. The amount total is added in
		// all cases.
		if (bizBill == null) {
			return;
		}
		if (bizBill.getLong("pccostcenter.id") == 0
				&& bizBill.getLong("processentryid.id") == 0) {
			if ("END".equals(adjustType)) {
				// 期末调整
				BigDecimal endAdjQty = finalResultEntry
						.getBigDecimal("endadjqty");
				endAdjQty = endAdjQty == null ? BigDecimal.ZERO : endAdjQty;
				finalResultEntry.set("endadjqty", endAdjQty.add(bizBill
						.getBigDecimal("adjustqty")));
			} else {
				// 期初调整
				BigDecimal startAdjQty = finalResultEntry
						.getBigDecimal("startadjqty");
				startAdjQty = startAdjQty == null ? BigDecimal.ZERO
						: startAdjQty;
				finalResultEntry.set("startadjqty", startAdjQty.add(bizBill
						.getBigDecimal("adjustqty")));
			}
		}

		if ("END".equals(adjustType)) {
			// 期末调整
			BigDecimal endAdjAmt = finalResultEntry
					.getBigDecimal("endadjamt");
			endAdjAmt = endAdjAmt == null ? BigDecimal.ZERO : endAdjAmt;
			finalResultEntry.set("endadjamt", endAdjAmt.add(totalAmt));

		} else {
			// 期初调整
			BigDecimal startAdjAmt = finalResultEntry
					.getBigDecimal("startadjamt");
			startAdjAmt = startAdjAmt == null ? BigDecimal.ZERO : startAdjAmt;
			finalResultEntry.set("startadjamt", startAdjAmt.add(totalAmt));
		}
		return;
	}

	/**
	 * New result header takes the bill's dimensions, book date as business date and currency, a
	 * generated string billno and status "C".
	 */
	private void setCalcResultHeader(DynamicObject calcResult,
			DynamicObject bizBill) {

		calcResult.set("billno", ID.genStringId());
		calcResult.set("org", bizBill.get("org.id"));
		calcResult.set("costobject", bizBill.get("costobject.id"));
		calcResult.set("costaccount", bizBill.get("costaccount.id"));
		calcResult.set("costcenter", bizBill.get("costcenter.id"));
		calcResult.set("period", bizBill.get("period.id"));
		calcResult.set("bizdate", bizBill.get("bookdate"));
		calcResult.set("currency", bizBill.get("currency.id"));
		// 审核状态
		calcResult.set("billstatus", "C");
		return;
	}

	/**
	 * Sets the detail row's identity fields with fee type "mfgFee"; with a sub row the fee type
	 * becomes "materialFee", the sub material fields are copied and its quantity and amount are
	 * added.
	 */
	private void setDetailRow(DynamicObject detailRow, String adjustType,
			DynamicObject subBizEntry, DynamicObject bizEntry, Long costobjectId) {

		detailRow.set("type", "detail");
		detailRow.set("relacostobject", costobjectId);
		detailRow.set("element", bizEntry.get("element"));
		detailRow.set("subelement", bizEntry.get("subelement"));
		detailRow.set("outsourcetype", bizEntry.get("outsourcetype"));
		detailRow.set("relaproducttype", "C");
		detailRow.set("feetype", "mfgFee");

		if (subBizEntry == null) {
			return;
		}
		detailRow.set("feetype", "materialFee");

		detailRow.set("submaterial", subBizEntry.get("submaterial.id"));
		detailRow.set("submatversion", subBizEntry.get("version.id"));
		detailRow.set("subauxpty", subBizEntry.get("auxpty.id"));
		detailRow.set("calckeycol", subBizEntry.get("calckeycol.id"));

		setAdjInfo(detailRow, subBizEntry, adjustType);
		return;

	}

	/**
	 * Merges the sub row's cost item JSON into the detail row's sub-detail by sub element,
	 * creating missing rows. End amounts are added to spdendadjamt and subtracted from both
	 * cumulative sub-detail amounts; for example 20 on spdsumcomamt 100 leaves 80. Other types add
	 * to spdstartadjamt.
	 */
	private void setSubItemRow(DynamicObject detailRow, String adjustType,
			DynamicObject subBizEntry) {

		Map<Long, DynamicObject> subitemMap = Maps.newHashMapWithExpectedSize(10);
		String json = subBizEntry.getString("subitemjson_tag");
		if (!StringUtils.isEmpty(json)) {
			DynamicObjectCollection dynCols = detailRow
					.getDynamicObjectCollection("subdetail");
			for (DynamicObject dyn : dynCols) {
				Long ssubelement = dyn.getLong("ssubelement.id");
				if (!CadEmptyUtils.isEmpty(ssubelement)) {
					subitemMap.put(ssubelement, dyn);
				}
			}
			List<WipAdjustSubItem> subItems = JSON.parseArray(json,
					WipAdjustSubItem.class);
			for (WipAdjustSubItem subItem : subItems) {
				DynamicObject dyn = subitemMap.get(subItem.getSsubelement());
				if (dyn == null) {
					dyn = dynCols.addNew();
					dyn.set("selement", subItem.getSelement());
					dyn.set("ssubelement", subItem.getSsubelement());
				}
				BigDecimal adjAmt = BigDecimalUtil.getOrZero(subItem.getSadjustamt());
				if ("END".equals(adjustType)) {
					dyn.set("spdendadjamt",
							BigDecimalUtil.getOrZero(dyn.getBigDecimal("spdendadjamt"))
									.add(adjAmt));
					setSubtractCol(dyn, "spdendadjamt", "spdsumcomamt", adjAmt);
					setSubtractCol(dyn, "spdendadjamt", "spdyearcomamt", adjAmt);
				} else {
					dyn.set("spdstartadjamt",
							BigDecimalUtil.getOrZero(dyn.getBigDecimal("spdstartadjamt"))
									.add(adjAmt));
				}
			}
		}

		return;
	}

	/**
	 * Adds a sub row's quantity and amount to the end or start fields; with no sub row the fields
	 * and the sub-detail end or start amounts are set to zero instead.
	 */
	private void setAdjInfo(DynamicObject detailRow,
			DynamicObject subBizEntry, String adjustType) {
		if (subBizEntry == null) {
			if ("END".equals(adjustType)) {
				detailRow.set("endadjqty", BigDecimal.ZERO);
				detailRow.set("endadjamt", BigDecimal.ZERO);
			} else {
				detailRow.set("startadjqty", BigDecimal.ZERO);
				detailRow.set("startadjamt", BigDecimal.ZERO);
			}
			DynamicObjectCollection dynCols = detailRow
					.getDynamicObjectCollection("subdetail");
			for (DynamicObject dyn : dynCols) {
				if ("END".equals(adjustType)) {
					dyn.set("spdendadjamt", BigDecimal.ZERO);
				} else {
					dyn.set("spdstartadjamt", BigDecimal.ZERO);
				}
			}
			return;
		}
		if ("END".equals(adjustType)) {
			detailRow.set(
					"endadjqty",
					BigDecimalUtil
							.getOrZero(detailRow.getBigDecimal("endadjqty"))
							.add(BigDecimalUtil.getOrZero(subBizEntry
									.get("submatadjqty"))));
			detailRow.set(
					"endadjamt",
					BigDecimalUtil
							.getOrZero(detailRow.getBigDecimal("endadjamt"))
							.add(BigDecimalUtil.getOrZero(subBizEntry
									.get("submatadjamt"))));
		} else {
			detailRow.set(
					"startadjqty",
					BigDecimalUtil.getOrZero(
							detailRow.getBigDecimal("startadjqty")).add(
							BigDecimalUtil.getOrZero(subBizEntry
									.get("submatadjqty"))));
			detailRow.set(
					"startadjamt",
					BigDecimalUtil.getOrZero(
							detailRow.getBigDecimal("startadjamt")).add(
							BigDecimalUtil.getOrZero(subBizEntry
									.get("submatadjamt"))));
		}
		return;
	}

	/**
	 * Adds an amount, null read as zero, to endadjamt for end adjustments and to startadjamt
	 * otherwise; for example 40 plus 15 gives 55.
	 */
	private void setAdjInfo(DynamicObject detailRow, String adjustType, BigDecimal adjustamt) {

		if (adjustamt == null) {
			adjustamt = BigDecimal.ZERO;
		}

		if ("END".equals(adjustType)) {
			detailRow.set(
					"endadjamt",
					BigDecimalUtil
							.getOrZero(detailRow.getBigDecimal("endadjamt"))
							.add(adjustamt));
		} else {
			detailRow.set(
					"startadjamt",
					BigDecimalUtil.getOrZero(
							detailRow.getBigDecimal("startadjamt")).add(
							adjustamt));
		}
		return;
	}

	/**
	 * Copies material, aux property and BOM version from the cost object onto the detail row; a
	 * null cost object leaves them unset.
	 */
	private void setMaterialInfo(DynamicObject detailRow, DynamicObject costObj) {
		if (costObj == null) {
			return;
		}
		detailRow.set("material", costObj.getDynamicObject("material"));
		detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
		detailRow.set("matversion", costObj.getDynamicObject("bomversion"));
	}
}
