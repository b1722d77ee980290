/*
 * Checks the manual import of terminal WIP component check bills from the wip.json fixture. Store
 * is reopened, the current user set to 1 and the period end parsed before every test. Tests change
 * rules, periods and stock records in Store to reach each message of importDataByHand. They then
 * check the returned text, the bills written and the operation log.
 */
package kd.macc.aca.business.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TerminalWipMatCheckServiceTest {
    /**
     * The period end passed to every import; it chooses the period of the created bills.
     */
    private Date periodEnd;

    @BeforeEach
    void open() throws Exception {
        Store.open(Paths.get(getClass().getResource("/wip.json").toURI()));
        // User 1 becomes the auditor of audited bills and the user of log entries.
        RequestContext.get().setCurrUserId(1L);
        periodEnd = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-31");
    }

    private String importAll(long costCenter, boolean deleteData) {
        return new TerminalWipMatCheckService().importDataByHand(100L, 200L, periodEnd, costCenter, deleteData);
    }

    private static DynamicObject[] checkBills() {
        return BusinessDataServiceHelper.load("aca_terminalwipmatcheck", "", new QFilter[0]);
    }

    /** material@version@qty of each entry. */
    private static String entries(DynamicObject bill) {
        StringBuilder out = new StringBuilder();
        for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
            // Zeros are stripped from quantities, so 3.000 prints as 3.
            out.append(e.getLong("material")).append('@').append(e.getLong("matversion")).append('@')
                .append(e.getBigDecimal("qty").stripTrailingZeros().toPlainString()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    void importsOneBillPerCostCenterFromWorkOrderAndOutsourcedStock() {
        // Cost center 0 means all centers, and two bills come back, one for center 300 and one for
        // 301.
        assertEquals("引入成功 2 条数据。", importAll(0L, false));
        DynamicObject[] bills = checkBills();
        assertEquals(2, bills.length);
        // Versions stay for the shaft (501, version control) and are forced to 0 for the bearing,
        // whose rows 4 and 1 then merge; the zero row and cost object 602 (no result) are left out.
        assertEquals(300L, bills[0].getLong("costcenter"));
        // Bill numbers come from the code rule, which the missing-code-rule test removes.
        assertEquals("TWMC-00001", bills[0].getString("billno"));
        assertEquals("501@510@3 501@511@2 502@0@5", entries(bills[0]));
        assertEquals(600L, bills[0].getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
        assertEquals(301L, bills[1].getLong("costcenter"));
        assertEquals("502@0@6", entries(bills[1]));
        assertEquals("C", bills[0].getString("billstatus"));
        // The quantity check type saves the bills audited, in status C with the current user as
        // auditor.
        assertEquals(1L, bills[0].getLong("auditor"));
        // The period is the one that holds the period end.
        assertEquals(202612L, bills[0].getLong("period"));
        // The success message is also written to the operation log.
        assertEquals("引入成功 2 条数据。", QueryServiceHelper.queryOne("bos_log", "opdescription", new QFilter[0])
            .getString("opdescription"));
    }

    @Test
    void rejectsMissingInputCentersAndRules() {
        TerminalWipMatCheckService service = new TerminalWipMatCheckService();
        // A null period end is rejected before anything is looked up.
        assertEquals("核算组织或成本账簿或成本账簿当前期间为空，请检查。",
            service.importDataByHand(100L, 200L, null, 0L, false));
        // Org 999 has no cost center, so the import stops.
        assertEquals("当前核算组织未找到可用的成本中心，请检查。", service.importDataByHand(999L, 200L, periodEnd, 0L, false));
        // With the rules of both centers set to OP, the failure names both centers.
        Store.get("cad_costobjectrule", 400).put("biztype", "OP");
        Store.get("cad_costobjectrule", 401).put("biztype", "OP");
        assertEquals("引入失败。成本中心“Machining，Assembly”的成本计算方法≠工单法，不能执行“引入组件清单”。", importAll(0L, false));
        // With the rules removed, a different message says that no center has a work-order rule.
        Store.remove("cad_costobjectrule", 400);
        Store.remove("cad_costobjectrule", 401);
        assertEquals("所有成本中心的成本核算对象规则中的成本计算方法≠工单法，请检查。", importAll(0L, false));
        // No failure path leaves a bill behind.
        assertEquals(0, checkBills().length);
    }

    @Test
    void orgWideWorkOrderRuleCoversCentersWithoutTheirOwnOtherRule() {
        // Center 300's own rule becomes OP, and rule 401 turns into an org-wide rule by having its
        // cost center cleared.
        Store.get("cad_costobjectrule", 400).put("biztype", "OP");
        Store.get("cad_costobjectrule", 401).put("costcenter", 0L);
        // Center 301 is still covered by the org-wide rule and imported; center 300 is left out.
        assertEquals("引入成功 1 条数据。", importAll(0L, false));
        assertEquals(301L, checkBills()[0].getLong("costcenter"));
        // Center 300 alone has its own other rule, which overrides the org-wide one.
        assertEquals("引入失败。成本中心“Machining”的成本计算方法≠工单法，不能执行“引入组件清单”。", importAll(300L, false));
    }

    @Test
    void findsNothingOutsideTheCurrentPeriodsCalculationRange() {
        // Moving the account's current period back leaves no cost object with a calculation result
        // in range.
        Store.get("cal_bd_costaccount", 200).put("currentperiod", 202611L);
        assertEquals("引入失败。未找到成本计算方法=工单法且有期初或本期投入的成本核算对象，不能执行“引入组件清单”。",
            importAll(0L, false));
    }

    @Test
    void missingCodeRuleWritesNothing() {
        // With the code rule gone, no bill number can be taken.
        Store.remove("bos_coderule", 1400);
        assertEquals("单据编号获取失败，请检查是否启用编号规则。", importAll(0L, true));
        assertEquals(0, checkBills().length);
        // The one aca_terminalwipmatallco row stays, so even deleteData=true deletes nothing when
        // numbering fails.
        assertEquals(1, QueryServiceHelper.query("aca_terminalwipmatallco", "id", new QFilter[0]).size());
    }

    @Test
    void amountCheckTypeSavesUnauditedBills() {
        // Check type 2, amount, saves bills unaudited.
        Store.get("aca_checksetting", 1300).put("checktype", "2");
        importAll(0L, false);
        DynamicObject bill = checkBills()[0];
        assertEquals("A", bill.getString("billstatus"));
        assertNull(bill.get("auditor"));
    }

    @Test
    void deleteDataReplacesEarlierBillsOfTheSelectedCenter() {
        importAll(0L, false);
        // Importing only center 301 with deleteData replaces its earlier bill, and the message
        // counts the one deletion.
        assertEquals("引入成功 1 条数据。删除1条数据", importAll(301L, true));
        DynamicObject[] bills = checkBills();
        assertEquals(2, bills.length);
        assertEquals("TWMC-00001", bills[0].getString("billno"));
        // The first bill keeps TWMC-00001, and the new bill takes the next number after 00002, the
        // deleted one.
        assertEquals("TWMC-00003", bills[1].getString("billno"));
        // deleteData also clears the aca_terminalwipmatallco rows.
        assertEquals(0, QueryServiceHelper.query("aca_terminalwipmatallco", "id", new QFilter[0]).size());
    }

    @Test
    void reportsCheckTypeWhenNoStockHasQuantity() {
        // With every stock record removed, no quantity is left to import.
        Store.remove("pom_mftstock", 1000);
        Store.remove("prop_mftstock", 1100);
        Store.remove("om_mftstock", 1200);
        assertEquals("盘点方式为数量，没有符合引入条件的数据。", importAll(0L, false));
        DynamicObjectCollection logs = QueryServiceHelper.query("bos_log", "id", new QFilter[0]);
        // This outcome writes no operation log, unlike a successful import.
        assertTrue(logs.isEmpty());
    }
}
