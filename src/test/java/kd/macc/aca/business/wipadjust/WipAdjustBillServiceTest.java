/*
 * Checks each WIP adjustment job against the wip.json fixture: pushing adjustments, writing to and
 * reversing calculation results, unauditing, deleting and clearing links. Store is reopened before
 * every test, so no test sees another's changes. The helpers load bills, adjustments and
 * calculation result rows the way the platform would. Amounts are compared numerically, so scale
 * does not matter.
 */
package kd.macc.aca.business.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WipAdjustBillServiceTest {
    /**
     * Org 100 is the fixture's org used for every push.
     */
    private static final Set<Long> ORGS = Collections.singleton(100L);
    /**
     * These bills are pushed and reversed as START adjustments; bill 1501 is handled on its own as
     * an END adjustment.
     */
    private static final List<Long> START_BILLS = Arrays.asList(1500L, 1502L, 1503L);
    private final WipAdjustBillService service = new WipAdjustBillService();

    @BeforeEach
    void open() throws Exception {
        // Runs before each test, so the file's data is restored even after a test saved changes.
        Store.open(Paths.get(getClass().getResource("/wip.json").toURI()));
    }

    /** The bills as the platform hands them to its plug-ins. */
    private static DynamicObject[] bills(List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("aca_wipadjustbill"));
    }

    private static DynamicObjectCollection entries(long bill, String entry) {
        // Loads one bill and returns its entry collection by name, such as entryentity or
        // subitementry.
        return bills(Collections.singletonList(bill))[0].getDynamicObjectCollection(entry);
    }

    private static DynamicObject[] adjustments() {
        // With no filters this returns every cost adjustment in Store.
        return BusinessDataServiceHelper.load("cal_costadjust_subentity", "", new QFilter[0]);
    }

    private static DynamicObject adjustment(long id) {
        return BusinessDataServiceHelper.loadSingle("cal_costadjust_subentity", "",
            new QFilter[] {new QFilter("id", "=", id)});
    }

    private static DynamicObject calcResult(long costObject) {
        return BusinessDataServiceHelper.loadSingle("aca_calcresult", "",
            new QFilter[] {new QFilter("costobject", "=", costObject)});
    }

    /** The result row of a sub-element and outsource type, or the final row for sub-element 0. */
    private static DynamicObject row(DynamicObject result, long subElement, String outsourceType) {
        // For sub-element 0 the outsource type is not checked, so null is allowed there. Otherwise
        // the type must match exactly, with "" for the blank type and "A" for outsourced. A
        // missing row throws AssertionError.
        return result.getDynamicObjectCollection("entryentity").stream()
            .filter(r -> r.getLong("subelement.id") == subElement
                && (subElement == 0 || outsourceType.equals(r.getString("outsourcetype"))))
            .findFirst().orElseThrow(AssertionError::new);
    }

    private static DynamicObject processSubRow(DynamicObject result, String pctype) {
        // Takes the first process entry of the given type and returns its first sub row.
        return result.getDynamicObjectCollection("processentry").stream()
            .filter(r -> pctype.equals(r.getString("pctype"))).findFirst().orElseThrow(AssertionError::new)
            .getDynamicObjectCollection("processsubentry").get(0);
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so "100" matches 100.00. A null actual becomes "null" and fails
        // with NumberFormatException rather than an assertion message.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))),
            "expected " + expected + " but was " + actual);
    }

    @Test
    void pushLinksEachEntryToTheAdjustmentOfItsOutsourceType() {
        Map<String, String> result = service.pushWipAdjustBill(ORGS, Arrays.asList(1500L, 1501L));
        assertEquals(Collections.singletonMap("success", "下推成功。"), result);
        // Bills 1500 and 1501 together produce three adjustments.
        assertEquals(3, adjustments().length);
        DynamicObjectCollection entries = entries(1500L, "entryentity");
        // On bill 1500, entry 0 has the blank outsource type and entry 1 is outsourced. Each goes
        // to an adjustment of its own type, told apart by create type D1 or WW-A1.
        DynamicObject blank = adjustment(entries.get(0).getLong("subadjustid"));
        DynamicObject outsourced = adjustment(entries.get(1).getLong("subadjustid"));
        assertEquals("D1", blank.getString("createtype"));
        assertEquals("WW-A1", outsourced.getString("createtype"));
        assertEquals(outsourced.getString("billno"), entries.get(1).getString("subadjustbillno"));
        // The third entry of bill 1500 has no adjustment, so its link stays 0.
        assertEquals(0L, entries.get(2).getLong("subadjustid"));
        DynamicObject param = blank.getDynamicObjectCollection("entryentity").get(0);
        // The adjustment row carries the entry's amount, -100.
        assertAmount("-100", param.get("adjustamt"));
        // The newest cost record that is not of data type A gives the inventory fields.
        assertEquals(1900L, param.getLong("warehouse"));
        assertEquals("CR-1800", param.getString("invbillnum"));
        assertEquals("PN-600", param.getString("productnum"));
        assertEquals(700L, param.getLong("baseunit"));
        // The adjustment row points back to its source entry, 15001.
        assertEquals(15001L, param.getLong("srcbillentryid"));
        // Bill 1501 was pushed in the same call and is linked too.
        assertNotEquals(0L, entries(1501L, "entryentity").get(0).getLong("subadjustid"));
    }

    @Test
    void pushSubItemsLinksEachSubItemByOutsourceType() {
        // Only the success message is checked here; the links follow.
        assertEquals("下推成功。", service.pushWipSubItemAdjustBill(ORGS, Collections.singletonList(1500L)).get("success"));
        DynamicObjectCollection items = entries(1500L, "subitementry");
        DynamicObject blank = adjustment(items.get(0).getLong("sitemadjustid"));
        DynamicObject outsourced = adjustment(items.get(1).getLong("sitemadjustid"));
        assertEquals("D1", blank.getString("createtype"));
        assertEquals("WW-A1", outsourced.getString("createtype"));
        assertEquals(blank.getString("billno"), items.get(0).getString("sitemadjustbillno"));
        // The outsourced sub item's amount, -20, lands on its WW-A1 adjustment.
        assertAmount("-20", outsourced.getDynamicObjectCollection("entryentity").get(0).get("adjustamt"));
        // The blank sub item's cost sub-element, 911, is carried onto its adjustment row.
        assertEquals(911L, blank.getDynamicObjectCollection("entryentity").get(0).getLong("costsubelement"));
    }

    @Test
    void pushWithoutAmountsMakesNoAdjustment() {
        DynamicObject bill = bills(Collections.singletonList(1502L))[0];
        // The only entry's amount is set to zero and saved, so the push finds nothing to adjust.
        bill.getDynamicObjectCollection("entryentity").get(0).set("adjustamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // An empty map with no message, and no adjustment is created.
        assertTrue(service.pushWipAdjustBill(ORGS, Collections.singletonList(1502L)).isEmpty());
        assertEquals(0, adjustments().length);
    }

    @Test
    void toCalcResultAddsStartAdjustmentsToTheExistingResult() {
        // Bill 1500 is a START adjustment for cost object 600, which already has a result.
        service.toCalcResult(Collections.singletonList(1500L));
        DynamicObject result = calcResult(600L);
        DynamicObject material = row(result, 911L, "");
        // The material row, sub-element 911 with blank type, gets quantity 2 and amount 100, and
        // its first sub-detail row gets the same 100.
        assertAmount("2", material.get("startadjqty"));
        assertAmount("100", material.get("startadjamt"));
        assertAmount("100", material.getDynamicObjectCollection("subdetail").get(0).get("spdstartadjamt"));
        // The blank-type 921 row is left at 0, because that entry is outsourced.
        assertAmount("0", row(result, 921L, "").get("startadjamt"));
        // The outsourced entry finds no row of its own type, so a new one is added.
        assertAmount("50", row(result, 921L, "A").get("startadjamt"));
        // The final row gets 10 and 150, the amount being 100 from the material entry plus 50 from
        // the outsourced one.
        DynamicObject last = row(result, 0L, null);
        assertAmount("10", last.get("startadjqty"));
        assertAmount("150", last.get("startadjamt"));
        // Four rows in all, including the newly added 921/A row.
        assertEquals(4, result.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void toCalcResultCreatesAResultWhereNoneExists() {
        // Cost object 602 has no result, so one is created.
        service.toCalcResult(Collections.singletonList(1502L));
        DynamicObject result = calcResult(602L);
        // The new result is saved in status C and takes cost center 300.
        assertEquals("C", result.getString("billstatus"));
        assertEquals(300L, result.getLong("costcenter.id"));
        // The bill's 40 lands on the 921 blank-type row and, with quantity 3, on the final row.
        assertAmount("40", row(result, 921L, "").get("startadjamt"));
        assertAmount("3", row(result, 0L, null).get("startadjqty"));
        assertAmount("40", row(result, 0L, null).get("startadjamt"));
    }

    @Test
    void toCalcResultEndTakesAdjustmentOffCompletedTotalsAtPricePrecision() {
        // Bill 1501 is an END adjustment on cost object 600.
        service.toCalcResult(Collections.singletonList(1501L));
        DynamicObject result = calcResult(600L);
        DynamicObject last = row(result, 0L, null);
        // The completed totals are reduced: quantity 95 and amount 940.
        assertAmount("95", last.get("sumcomqty"));
        assertAmount("940", last.get("sumcomamount"));
        // The unit cost is recomputed as 940 / 95 = 9.8947…, rounded to two decimals as 9.89.
        assertEquals(new BigDecimal("9.89"), last.getBigDecimal("sumcomunitcost"));
        DynamicObject material = row(result, 911L, "");
        assertEquals(new BigDecimal("8.28"), material.getBigDecimal("sumcomunitcost"));
        // The usage is kept to 10 decimals, unlike the two-decimal unit costs.
        assertEquals(new BigDecimal("0.3052631579"), material.getBigDecimal("sumcomuse"));
        assertAmount("240", material.getDynamicObjectCollection("subdetail").get(0).get("spdsumcomamt"));
    }

    @Test
    void toCalcResultEndOnANewResultUsesTheCurrencyPrecision() {
        DynamicObject bill = bills(Collections.singletonList(1502L))[0];
        // Bill 1502 is switched to END with amount -12.50 and saved, and cost object 602 has no
        // result yet.
        bill.set("adjusttype", "END");
        bill.getDynamicObjectCollection("entryentity").get(0).set("adjustamt", new BigDecimal("-12.50"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        service.toCalcResult(Collections.singletonList(1502L));
        // Gives -4.17, which matches -12.50 / 3 rounded to two decimals; 3 is the quantity bill
        // 1502 puts in the final row in the START test.
        assertEquals(new BigDecimal("-4.17"), row(calcResult(602L), 0L, null).getBigDecimal("sumcomunitcost"));
    }

    @Test
    void toCalcResultFillsProcessEntriesOfProcessCostingAccounts() {
        // Bill 1503 belongs to a process-costing account, so its adjustment goes into the process
        // entries of cost object 603.
        service.toCalcResult(Collections.singletonList(1503L));
        DynamicObject result = calcResult(603L);
        DynamicObject detail = processSubRow(result, "detail");
        // The detail sub row ends at quantity 5 and amount 35.
        assertAmount("5", detail.get("pcsstartadjqty"));
        assertAmount("35", detail.get("pcsstartadjamt"));
        // The sub-item JSON of the detail row is rewritten with the new amount, 35.00, for element
        // 900 and sub-element 911.
        assertEquals("[{\"sadjustamt\":35.00,\"selement\":900,\"ssubelement\":911}]", detail.get("pcssubitemjson_tag"));
        // The final row already holds the earlier 10 of the detail row: it becomes the detail rows' sum.
        DynamicObject sum = processSubRow(result, "finalResult");
        assertAmount("4", sum.get("pcsstartadjqty"));
        assertAmount("35", sum.get("pcsstartadjamt"));
        // A bill with a process center adds no quantity to the final row of the result.
        assertEquals(null, row(result, 0L, null).get("startadjqty"));
    }

    @Test
    void updateCalcResultBillTakesBackWhatToCalcResultAdded() {
        // All START bills are applied and then reversed, which should bring every touched value
        // back.
        service.toCalcResult(START_BILLS);
        service.updateCalcResultBill(bills(START_BILLS), "START");
        DynamicObject result = calcResult(600L);
        // Each START amount added to cost object 600 returns to 0, including the added 921/A row.
        assertAmount("0", row(result, 911L, "").get("startadjamt"));
        assertAmount("0", row(result, 921L, "A").get("startadjamt"));
        assertAmount("0", row(result, 0L, null).get("startadjqty"));
        assertAmount("0", row(result, 0L, null).get("startadjamt"));
        assertAmount("0", row(calcResult(602L), 0L, null).get("startadjamt"));
        DynamicObject detail = processSubRow(calcResult(603L), "detail");
        // The process detail row goes back to quantity 1 and amount 10, which it held before, and
        // its JSON goes back to 10.00.
        assertAmount("1", detail.get("pcsstartadjqty"));
        assertAmount("10", detail.get("pcsstartadjamt"));
        assertEquals("[{\"sadjustamt\":10.00,\"selement\":900,\"ssubelement\":911}]", detail.get("pcssubitemjson_tag"));

        // The END reversal adds back what the END adjustment took: 95 to 100 and 940 to 1000.
        service.toCalcResult(Collections.singletonList(1501L));
        service.updateCalcResultBill(bills(Collections.singletonList(1501L)), "END");
        DynamicObject last = row(calcResult(600L), 0L, null);
        assertAmount("0", last.get("endadjqty"));
        assertAmount("100", last.get("sumcomqty"));
        assertAmount("1000", last.get("sumcomamount"));
        // The unit cost is recomputed from the restored totals, 1000 / 100 = 10.00.
        assertEquals(new BigDecimal("10.00"), last.getBigDecimal("sumcomunitcost"));
    }

    private Set<Long> pushedBills() {
        // Three adjustments come from the entries and two from the sub items of bill 1500, five in
        // all.
        service.pushWipAdjustBill(ORGS, Arrays.asList(1500L, 1501L));
        service.pushWipSubItemAdjustBill(ORGS, Collections.singletonList(1500L));
        return Arrays.stream(adjustments()).map(a -> a.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void unauditCostAdjustBillUnauditsTheLinkedAdjustments() {
        assertEquals(5, pushedBills().size());
        List<ExtendedDataEntity> entities = Arrays.stream(bills(Arrays.asList(1500L, 1501L)))
            .map(ExtendedDataEntity::new).collect(Collectors.toList());
        // An empty result means no bill failed.
        assertTrue(service.unauditCostAdjustBill(entities).isEmpty());
        // Every linked adjustment ends in status A.
        assertTrue(Arrays.stream(adjustments()).allMatch(a -> "A".equals(a.getString("billstatus"))));
        // Nothing is left to unaudit, and bills without links find nothing.
        assertTrue(service.unauditCostAdjustBill(entities).isEmpty());
        assertTrue(service.unauditCostAdjustBill(Collections.singletonList(
            new ExtendedDataEntity(bills(Collections.singletonList(1502L))[0]))).isEmpty());
    }

    @Test
    void deleteCostAuditDeletesTheLinkedAdjustments() {
        pushedBills();
        // Bill 1502 has no links, so deleting its adjustments removes nothing and all five remain.
        assertTrue(service.deleteCostAudit(bills(Collections.singletonList(1502L))).isEmpty());
        assertEquals(5, adjustments().length);
        // Deleting for the linked bills removes every adjustment.
        assertTrue(service.deleteCostAudit(bills(Arrays.asList(1500L, 1501L))).isEmpty());
        assertEquals(0, adjustments().length);
    }

    @Test
    void updateWipAdjustInfoClearsTheLinks() {
        pushedBills();
        // Only bill 1500 is cleared.
        service.updateWipAdjustInfo(bills(Collections.singletonList(1500L)));
        for (DynamicObject entry : entries(1500L, "entryentity")) {
            assertEquals(0L, entry.getLong("subadjustid"));
            // The bill number link is cleared to an empty string, not to null.
            assertEquals("", entry.getString("subadjustbillno"));
        }
        for (DynamicObject item : entries(1500L, "subitementry")) {
            assertEquals(0L, item.getLong("sitemadjustid"));
        }
        // Bill 1501 keeps its link, so clearing stays within the bills passed in.
        assertNotEquals(0L, entries(1501L, "entryentity").get(0).getLong("subadjustid"));
    }
}
