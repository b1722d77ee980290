/*
 * Builds terminal work-in-process check bills for one accounting organization, cost account and
 * current period from order-level WIP stock, then saves them and writes an operation log.
 * importDataByHand runs everything inside one required transaction. It resolves the cost centers
 * and has checkCenter confirm they use the RO costing method. It keeps RO cost objects that fall
 * in the current calculation range and pulls WIP rows for their order entries from three stock
 * sources. After merging the rows by material version and joining them back to the cost objects,
 * it groups them into bills per cost center and saves them, optionally deleting the period's
 * earlier bills first. Every failure path returns a user-facing message string instead of
 * throwing.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 终端在产品核对导入
 */
public class TerminalWipMatCheckService {
    private static final Log logger = LogFactory.getLog(TerminalWipMatCheckService.class);
    /**
     * Used as the query name for every DataSet opened by the import, so those queries can be
     * traced together.
     */
    private static final String algoKey = TerminalWipMatCheckService.class.getSimpleName();
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Entry fields filled directly from the joined row by the same name; each name must be a
     * column of that row.
     */
    private static final String[] entryFieldNames = new String[]{"material", "matversion",
        "auxpty", "unit", "qty", "costmaterial", "costauxpty", "lot"};

    /**
     * Returns a message for the user. It is either a validation failure, a count of saved, failed
     * and deleted bills, or a note that nothing qualified. A null costcenterId means every enabled
     * cost center of the organization; otherwise only the given one is imported.
     */
    public String importDataByHand(Long orgId, Long costaccountId, Date currPeriodEndDate,
        Long costcenterId, boolean deleteData) {
        try (TXHandle handle = TX.required()) {
            if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)
                || currPeriodEndDate == null) {
                return ResManager.loadKDString("核算组织或成本账簿或成本账簿当前期间为空，请检查。",
                    "TerminalWipMatCheckService_0", "macc-aca-business", new Object[0]);
            }
            QFilter costCenterQf;
            if (CadEmptyUtils.isEmpty(costcenterId)) {
                // 1、获取当前核算组织下启用的成本中心
                QFilter filter = new QFilter("accountorg", "=", orgId);
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
                List<Object> costCenterList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                    new QFilter[] {filter, enableFilter, orgdutyFilter}, null, -1);
                if (CadEmptyUtils.isEmpty(costCenterList)) {
                    return ResManager.loadKDString("当前核算组织未找到可用的成本中心，请检查。",
                        "TerminalWipMatCheckService_1", "macc-aca-business", new Object[0]);
                }
                // 成本中心.成本计算方法<>工单法，不允许执行引入组件清单
                String tip = checkCenter(orgId, costCenterList);
                if (!StringUtils.isEmpty(tip)) {
                    return tip;
                }
                // The list has already had 0L appended by checkCenter, so the filter also matches
                // cost objects whose cost center is 0.
                costCenterQf = new QFilter("costcenter", "in", costCenterList);
            } else {
                // 成本中心.成本计算方法<>工单法，不允许执行引入组件清单
                List<Object> costCenterList = new ArrayList<>();
                costCenterList.add(costcenterId);
                String tip = checkCenter(orgId, costCenterList);
                if (!StringUtils.isEmpty(tip)) {
                    return tip;
                }
                costCenterQf = new QFilter("costcenter", "=", costcenterId);
            }
            // 2、根据第1步的成本中心，过滤出biztype=RO、成本中心为第1步中的成本中心的成本核算对象。
            QFilter orgQf = new QFilter("org", "=", orgId);
            QFilter bizTypeQf = new QFilter("biztype", "=", "RO");
            List<Object> roCostObjectIds = QueryServiceHelper.queryPrimaryKeys("cad_costobject",
                new QFilter[] {orgQf, costCenterQf, bizTypeQf}, null, -1);
            Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            // 获取有期初或本期投入结果、或有计划成本但本期无投入的成本核算对象
            Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalResultAndPlanCostObject(
                orgId, costaccountId, currPeriod, 0L);
            // 整合以上需要计算的成本对象，取交集
            roCostObjectIds.retainAll(calcCurPeriodCostobjectRange);
            if (CadEmptyUtils.isEmpty(roCostObjectIds)) {
                return ResManager.loadKDString(
                    "引入失败。未找到成本计算方法=工单法且有期初或本期投入的成本核算对象，不能执行“引入组件清单”。",
                    "TerminalWipMatCheckService_2", "macc-aca-business", new Object[0]);
            }
            DataSet costObjectRows =
                QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
                    "id,probill,isoutsource,costcenter,material.masterid as costmaterial,auxpty as costauxpty",
                    new QFilter[] {new QFilter("id", "in", roCostObjectIds)}, null);
            Map<Long, Long> proEntryToCostObjIdMap = new HashMap<>(32);
            Set<Long> proBillIds = new HashSet<>(16);
            Set<Long> outProBillIds = new HashSet<>(16);
            // The copy is walked to build the lookups, so the original stays available for the
            // cost-object join further down.
            DataSet costObjectRowsCopy = costObjectRows.copy();
            while (costObjectRowsCopy.hasNext()) {
                Row costObjectRow = costObjectRowsCopy.next();
                Long probill = costObjectRow.getLong("probill");
                Long costObjId = costObjectRow.getLong("id");
                // Outsourced order entries are looked up in the outsourcing stock source, and the
                // rest in the two production stock sources.
                if (costObjectRow.getBoolean("isoutsource")) {
                    outProBillIds.add(probill);
                } else {
                    proBillIds.add(probill);
                }
                // Maps order entry to cost object; if two cost objects share an order entry, the
                // later row overwrites the earlier.
                proEntryToCostObjIdMap.put(probill, costObjId);
            }
            costObjectRowsCopy.close();
            // 3、在第2步所有工单分录中查找终端的在产品
            DataSet mftOrderRows = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock",
                getQueryFieldNames(),
                new QFilter[] {new QFilter("orderentryid", "in", proBillIds)}, null);
            DataSet propMftOrderRows = QueryServiceHelper.queryDataSet(algoKey, "prop_mftstock",
                getQueryFieldNames(),
                new QFilter[] {new QFilter("orderentryid", "in", proBillIds)}, null);

            // The union only works because every stock query selects the same aliased columns from
            // getQueryFieldNames.
            mftOrderRows = mftOrderRows.union(propMftOrderRows);
            DataSet omMftOrderRows = QueryServiceHelper.queryDataSet(algoKey, "om_mftstock",
                getQueryFieldNames(),
                new QFilter[] {new QFilter("orderentryid", "in", outProBillIds)}, null);
            mftOrderRows = mftOrderRows.union(omMftOrderRows);
            HashSet<Long> matIdSet = new HashSet<>();
            DataSet mftOrderRowsCopy = mftOrderRows.copy();
            while (mftOrderRowsCopy.hasNext()) {
                Row next = mftOrderRowsCopy.next();
                Long material = next.getLong("material");
                matIdSet.add(material);
            }
            mftOrderRowsCopy.close();
            // 获取是否启用物料版本的信息
            DataSet bomVersionDs = getBomVersionDs(matIdSet);
            // For materials without version control the version is forced to 0 before grouping, so
            // rows that differ only in version merge. For example, material M with versions 11
            // (qty 3) and 12 (qty 4) becomes one row with version 0 and qty 7.
            mftOrderRows = mftOrderRows.leftJoin(bomVersionDs).on("material", "enableVersionMat")
                    .select(new String[] {"orderentryid", "unit", "material", "lot", "qty", "auxpty",
                            "case when enableVersionMat>0  then matversion else 0L end matversion"})
                    .finish().groupBy(new String[] {"orderentryid", "unit", "material", "matversion", "lot", "auxpty"}).sum("qty").finish();
            TerminalWipMatEnum checkType = getCheckType(orgId);
            // A left join keeps stock rows that have no cost object, and those are skipped in the
            // loop. Ordering by cost center keeps each center's rows together, which the
            // bill-splitting loop depends on.
            DataSet terWipMatCheckDs = mftOrderRows.leftJoin(costObjectRows)
                .on("orderentryid", "probill")
                .select(mftOrderRows.getRowMeta().getFieldNames(),
                    costObjectRows.getRowMeta().getFieldNames())
                .finish().filter("qty!=0").orderBy(new String[] {"costcenter"});
            // No bill holds more than this many counted rows. For example, 2500 rows for one cost
            // center produce bills of 1000, 1000 and 500 rows.
            int maxNum = 1000;
            Long preCostCenter = 0L;
            ArrayList<DynamicObject> saveDataList = new ArrayList<>();
            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency AS currency", new QFilter[] {new QFilter("id", "=", costaccountId)});
            Long currency = result.getLong("currency");
            DynamicObject terWipMatCheckDy = null;
            int num = 0;
            int entrySeq = 0;
            long currUserId = RequestContext.get().getCurrUserId();
            // Quantity-based checking saves bills as audited ("C"). Amount-based checking saves
            // them unsubmitted ("A") so amounts can still be entered.
            String billstatus = "C";
            if (TerminalWipMatEnum.CHECKTYPE_AMOUNT == checkType) { // 金额维度 单据状态暂存 未提交
                billstatus = "A";
            }
            // One timestamp is shared by every bill created in this run.
            Date date = new Date();
            while (terWipMatCheckDs.hasNext()) {
                Row terWipMatCheck = terWipMatCheckDs.next();
                Long costCenterId = terWipMatCheck.getLong("costcenter");
                Long probillId = terWipMatCheck.getLong("probill");
                BigDecimal qty = terWipMatCheck.getBigDecimal("qty");
                Long material = terWipMatCheck.getLong("material");
                // Rows without a material or with zero quantity are skipped before they count
                // toward the bill size.
                if (CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(qty) || BigDecimal.ZERO.compareTo(qty) == 0) {
                    continue;
                }
                // A new bill starts when the cost center changes, the size limit is reached, or no
                // bill exists yet. The null check matters because preCostCenter starts at 0 and
                // would otherwise match a cost center of 0.
                if (preCostCenter.compareTo(costCenterId) != 0 || num >= maxNum || terWipMatCheckDy == null) {
                    preCostCenter = costCenterId;
                    num = 0;
                    entrySeq = 0;
                    // 生成终端在产品核对单
                    terWipMatCheckDy = BusinessDataServiceHelper.newDynamicObject("aca_terminalwipmatcheck");
                    try {
                        // Any failure of the coding rule aborts the whole import before anything
                        // is deleted or saved.
                        String number = CodeRuleServiceHelper.getNumber("aca_terminalwipmatcheck", terWipMatCheckDy, String.valueOf(orgId));
                        terWipMatCheckDy.set("billno", number);
                    } catch (Exception e) {
                        logger.error("单据编号获取失败,请检查是否启用编号规则。", e);
                        terWipMatCheckDs.close();
                        return ResManager.loadKDString("单据编号获取失败，请检查是否启用编号规则。", "TerminalWipMatCheckService_3", "macc-aca-business", new Object[0]);
                    }
                    terWipMatCheckDy.set("org", orgId);
                    terWipMatCheckDy.set("costcenter", costCenterId);
                    terWipMatCheckDy.set("costaccount", costaccountId);
                    terWipMatCheckDy.set("currency", currency);
                    terWipMatCheckDy.set("bookdate", currPeriodEndDate);
                    terWipMatCheckDy.set("period", currPeriod);
                    terWipMatCheckDy.set("billstatus", billstatus);
                    terWipMatCheckDy.set("creator", currUserId);
                    terWipMatCheckDy.set("createtime", date);
                    terWipMatCheckDy.set("modifier", currUserId);
                    terWipMatCheckDy.set("modifytime", date);
                    if ("C".equals(billstatus)) { // 日期和审核人仅在已审核状态进行设置
                        terWipMatCheckDy.set("auditor", currUserId);
                        terWipMatCheckDy.set("auditdate", date);
                    }
                    saveDataList.add(terWipMatCheckDy);
                }
                // The counter rises before the cost-object check, so rows skipped there still
                // count toward the size limit.
                num++;
                DynamicObjectCollection entryentity = terWipMatCheckDy.getDynamicObjectCollection("entryentity");
                Long costObjectId = proEntryToCostObjIdMap.get(probillId);
                if (CadEmptyUtils.isEmpty(costObjectId)) {
                    logger.error("工单分录id{}，没有对应的成本核算对象", probillId);
                    continue;
                }
                DynamicObject entry = entryentity.addNew();
                entrySeq++;
                // Entry ids come from the entry table's id sequence rather than from the save
                // operation.
                long entryId = this.getLongId("t_aca_wipmatcheck_entry");
                entry.set("id", entryId);
                entry.set("seq", entrySeq);
                entry.set("costobject", costObjectId);
                entry.set("source", "syscal");
                // Entries start as system-calculated and not yet allocated.
                entry.set("allocstatus", "0");
                // Copies fields by name from the joined row; costmaterial and costauxpty are the
                // aliases selected from cad_costobject.
                for (String fieldName : entryFieldNames) {
                    entry.set(fieldName, terWipMatCheck.get(fieldName));
                }
            }
            terWipMatCheckDs.close();
            int delete = 0;
            StringBuilder tips = new StringBuilder();
            try {
                // Allocation results are removed for the whole organization, account and period.
                // Check bills are removed only for the selected cost centers, because costCenterQf
                // is included.
                if (deleteData) {
                    // aca_terminalwipmatallco(终端在产品分摊结果表)
                    QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
                    QFilter currPeriodQf = new QFilter("period", "=", currPeriod);
                    QFilter[] qFilters = new QFilter[] { orgQf, costaccountQf, costCenterQf, currPeriodQf };
                    DeleteServiceHelper.delete("aca_terminalwipmatallco", new QFilter[] { orgQf, costaccountQf, currPeriodQf });
                    delete = DeleteServiceHelper.delete("aca_terminalwipmatcheck", qFilters);
                }
                // The deletion note is added only when at least one bill was removed.
                String deleteStr = delete < 1 ? "" : String.format(ResManager.loadKDString("删除%s条数据", "TerminalWipMatCheckService_4", "macc-aca-business", new Object[0]), delete);
                if (saveDataList.size() > 0) {
                    OperationResult resultOp = OperationServiceHelper.executeOperate("save", "aca_terminalwipmatcheck",
                            saveDataList.toArray(new DynamicObject[0]), OperateOption.create());
                    // Counts saved bills, not entries; the failure count below is the number of
                    // bills that did not save.
                    int size = resultOp.getSuccessPkIds().size();
                    // 成功数据
                    if (size > 0) {
                        String info = String.format(ResManager.loadKDString("引入成功 %s 条数据。",
                                "TerminalWipMatCheckService_5", "macc-aca-business", new Object[0]),
                            size);
                        tips.append(info);
                    }
                    if (!resultOp.isSuccess()) {
                        List<ValidateResult> validateResults =
                            resultOp.getValidateResult().getValidateErrors();
                        // Only the first message of the first validation error is shown to the
                        // user.
                        String message = validateResults.isEmpty() ? "" : validateResults.get(0).getAllErrorInfo().get(0).getMessage();
                        String info = String.format(ResManager.loadKDString("失败%s条数据。",
                            "TerminalWipMatCheckService_6", "macc-aca-business", new Object[0]), saveDataList.size() - size);
                        tips.append(info).append(message);
                    }
                    tips.append(deleteStr);
                } else {
                    tips.append(deleteStr);
                }
            } catch (Exception e) {// 事务手动回滚
                // Rolls back the deletion as well, since it ran in the same transaction as the
                // save.
                handle.markRollback();
                logger.error("{}引入失败 {}", algoKey, e);
                tips.append(e.getMessage());
            }
            // Empty tips means no deletion and no bill to save. The message then names the check
            // type so the user can see which method filtered the data.
            if (tips.length() < 1) {
                return String.format(
                    ResManager.loadKDString("盘点方式为%s，没有符合引入条件的数据。",
                        "TerminalWipMatCheckService_7", "macc-aca-business", new Object[0]),
                    checkType.getName());
            }
            
            String opType = ResManager.loadKDString("引入组件清单", "TerminalWipMatCheckService_8", "macc-aca-business", new Object[0]);
            // The log is written only for runs that produced a result message.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, tips.toString(), "aca_terminalwipmatcheck", "aca");
            return tips.toString();
        }
    }

    // 生成主键id
    private Long getLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    /**
     * Returns null when the cost centers may import, otherwise a message naming the blocking ones.
     * It appends 0L to the caller's list so that organization-wide costing rules without a cost
     * center are also read. A rule marked RO for a real cost center passes at once. An RO rule
     * without a cost center passes if at least one requested center has no non-RO rule. For
     * example, [A, B] becomes [A, B, 0]; with A non-RO and a generic RO rule, removing A leaves
     * [B, 0], so null is returned.
     */
    private String checkCenter(Long orgId, List<Object> costCenterList) {
        if (CadEmptyUtils.isEmpty(costCenterList)) {
            return null;
        }
        costCenterList.add(0L);
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter costcenterQf = new QFilter("costcenter", "in", costCenterList);
        DataSet rows = QueryServiceHelper.queryDataSet("checkCenter", "cad_costobjectrule",
            "costcenter,costcenter.name as name,biztype", new QFilter[] {orgQf, costcenterQf}, null);
        HashSet<Long> idSet = new HashSet<>();
        Boolean flag = false;
        StringBuilder keyBuilder = new StringBuilder(
            ResManager.loadKDString("引入失败。成本中心“", "TerminalWipMatCheckService_9", "macc-aca-business", new Object[0]));
        while (rows.hasNext()) {
            Row row = rows.next();
            String biztype = row.getString("biztype");
            Long costcenter = row.getLong("costcenter");
            // Each non-RO cost center is named once, even when it has several rules.
            if (!"RO".equals(biztype)) {
                if (!CadEmptyUtils.isEmpty(costcenter) && !idSet.contains(costcenter)) {
                    keyBuilder.append(row.getString("name")).append('，');
                    idSet.add(costcenter);
                }
            } else if (CadEmptyUtils.isEmpty(costcenter)) {
                flag = true;
            } else {
                rows.close();
                return null;
            }
        }
        rows.close();
        if (flag) {
            costCenterList.removeAll(idSet);
            // More than one element means a real cost center remains besides the appended 0L, so
            // that center falls under the organization-wide RO rule.
            if (costCenterList.size() > 1) {
                return null;
            }
        }
        // Reached with no names when no rule row was found, or none was RO.
        if (CadEmptyUtils.isEmpty(idSet)) {
            return ResManager.loadKDString("所有成本中心的成本核算对象规则中的成本计算方法≠工单法，请检查。",
                "TerminalWipMatCheckService_10", "macc-aca-business", new Object[0]);
        }
        // Drops the trailing separator left after the last cost center name.
        keyBuilder.setLength(keyBuilder.length() - 1);
        return keyBuilder
            .append(ResManager.loadKDString(
                "”的成本计算方法≠工单法，不能执行“引入组件清单”。",
                "TerminalWipMatCheckService_11", "macc-aca-business", new Object[0]))
            .toString();
    }

    /**
     * Defaults to quantity-based checking; only an organization setting equal to the amount value
     * selects amount-based checking.
     */
    private TerminalWipMatEnum getCheckType(Long orgId) {
        TerminalWipMatEnum checkType = TerminalWipMatEnum.CHECKTYPE_QTY;
        DynamicObject loadData = BusinessDataServiceHelper.loadSingle("aca_checksetting",
            "checktype", new QFilter[] {new QFilter("org", "=", orgId)});
        if (!CadEmptyUtils.isEmpty(loadData)) {
            String checktype = loadData.getString("checktype");
            checkType = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)
                ? TerminalWipMatEnum.CHECKTYPE_AMOUNT
                : TerminalWipMatEnum.CHECKTYPE_QTY;
        }
        return checkType;
    }

    /**
     * Aliases the stock entry columns to the same names the entry fields and grouping use, so all
     * three stock sources line up.
     */
    private String getQueryFieldNames() {
        return "orderentryid,stockentry.materialunitid as unit,stockentry.materielmasterid as material,stockentry.bomreversion as matversion,stockentry.lot as lot"
                + ",stockentry.wipqty as qty,stockentry.childauxpropertyid as auxpty";
    }

    /**
     * Selects materials that use auxiliary properties with at least one price-affecting property.
     * distinct removes repeats produced by matching several property entries.
     */
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        return QueryServiceHelper
            .queryDataSet("getAffectPriceDsmat", "bd_material",
                "id as effectpricemat", new QFilter[] {filter}, null)
            .distinct();
    }

    /**
     * Lists the materials with version control enabled. distinct keeps the left join from
     * duplicating stock rows.
     */
    private DataSet getBomVersionDs(HashSet<Long> matIdSet) {
        QFilter filter = new QFilter("id", "in", matIdSet);
        filter.and("isenablematerialversion", "=", Boolean.TRUE);
        return QueryServiceHelper
                .queryDataSet("getBomVersionDs", "bd_material",
                        "id as enableVersionMat", new QFilter[] {filter}, null)
                .distinct();
    }

}
