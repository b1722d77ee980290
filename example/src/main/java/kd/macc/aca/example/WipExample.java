/*
 * A command-line driver that stands in for the platform for one job. It loads the JSON data file
 * into Store and sets the current user. It then sends the job name to one WIP adjustment service
 * call or to the terminal WIP import. After that it writes Store back to the same file and prints
 * what the job returned. Store must be opened before run because every service and query here
 * reads it, and the file is written only after run returns normally.
 */
package kd.macc.aca.example;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.wipadjust.WipAdjustBillService;
import kd.macc.aca.business.wipcostcheck.TerminalWipMatCheckService;

/**
 * Plays the platform's part for one job: loads the data file, sets the current user, runs the job,
 * saves the data file back and prints what the job returned.
 *
 * <pre>
 * WipExample &lt;data.json&gt; import &lt;org&gt; &lt;costAccount&gt; &lt;periodEnd yyyy-MM-dd&gt; &lt;costCenter or 0&gt; &lt;deleteData&gt;
 * WipExample &lt;data.json&gt; push|pushsub &lt;orgs&gt; &lt;bills&gt;
 * WipExample &lt;data.json&gt; tocalcresult|unaudit|deleteadjust|clearlinks &lt;bills&gt;
 * WipExample &lt;data.json&gt; reverse &lt;START|END&gt; &lt;bills&gt;
 * </pre>
 * Ids are comma-separated.
 */
public class WipExample {
    /**
     * User id 1 goes into the request context, so anything the services stamp with the current
     * user (auditors, log entries) gets 1.
     */
    private static final long CURRENT_USER = 1L;

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the program exits with status 2 before the file is
        // opened, so nothing is read or written.
        if (args.length < 3) {
            System.err.println("Usage: WipExample <data.json> <job> <args...>");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        Store.open(file);
        RequestContext.get().setCurrUserId(CURRENT_USER);
        // Everything after the job name is passed on, so a[0] inside run is the first job
        // argument; a missing argument ends in ArrayIndexOutOfBoundsException.
        Object result = run(args[1], Arrays.copyOfRange(args, 2, args.length));
        // Reached only when run returns; an exception from a job, including an unknown job name,
        // leaves the data file as it was.
        Store.saveTo(file);
        System.out.println(result);
    }

    static Object run(String job, String[] a) throws Exception {
        // One service instance serves every WIP adjustment job; the import job uses its own
        // TerminalWipMatCheckService.
        WipAdjustBillService service = new WipAdjustBillService();
        switch (job) {
            case "import":
                // Import arguments in order are org, cost account, period end (parsed as
                // yyyy-MM-dd), cost center (0 for all) and deleteData; Boolean.parseBoolean treats
                // anything but "true" in any case as false.
                return new TerminalWipMatCheckService().importDataByHand(Long.valueOf(a[0]), Long.valueOf(a[1]),
                    new SimpleDateFormat("yyyy-MM-dd").parse(a[2]), Long.valueOf(a[3]), Boolean.parseBoolean(a[4]));
            case "push":
                // The orgs become a set, so repeated ids collapse, while the bill ids stay a list
                // in the order given.
                return service.pushWipAdjustBill(new HashSet<>(ids(a[0])), ids(a[1]));
            case "pushsub":
                return service.pushWipSubItemAdjustBill(new HashSet<>(ids(a[0])), ids(a[1]));
            case "tocalcresult":
                // toCalcResult returns nothing, so the bills are reloaded afterwards and the
                // calculation results of their cost objects are printed instead.
                service.toCalcResult(ids(a[0]));
                return calcResults(bills(a[0]));
            case "unaudit":
                // The unaudit service takes bills wrapped as ExtendedDataEntity, so each loaded
                // bill is wrapped before the call.
                List<ExtendedDataEntity> entities = new ArrayList<>();
                for (DynamicObject bill : bills(a[0])) {
                    entities.add(new ExtendedDataEntity(bill));
                }
                // The returned collection is printed through its toString after the prefix, so an
                // empty result means no bill failed.
                return "failed bills: " + service.unauditCostAdjustBill(entities);
            case "deleteadjust":
                return "failed bills: " + service.deleteCostAudit(bills(a[0]));
            case "clearlinks":
                // After the links are cleared, both entry tables are queried with the same id
                // filter, so cleared links show up as zero ids.
                service.updateWipAdjustInfo(bills(a[0]));
                QFilter billFilter = new QFilter("id", "in", ids(a[0]));
                return show("aca_wipadjustbill", "billno,entryentity.seq seq,entryentity.subadjustid subadjustid", billFilter)
                    + show("aca_wipadjustbill", "billno,subitementry.seq seq,subitementry.sitemadjustid sitemadjustid",
                        billFilter);
            case "reverse":
                // a[0] is the direction (START or END) and a[1] holds the bills, the reverse of
                // the order the other jobs use.
                service.updateCalcResultBill(bills(a[1]), a[0]);
                return calcResults(bills(a[1]));
            default:
                throw new IllegalArgumentException("Unknown job " + job);
        }
    }

    /** The entry rows of the calculation results of the bills' cost objects. */
    private static String calcResults(DynamicObject[] bills) {
        // Takes the cost object of each bill; bills that share a cost object give duplicate ids in
        // the list.
        List<Long> costObjects = Arrays.stream(bills).map(b -> b.getLong("costobject.id")).collect(Collectors.toList());
        // Field aliases make show print short names such as startadjamt rather than the full
        // entryentity paths.
        return show("aca_calcresult", "billno,costobject,entryentity.type type,entryentity.subelement subelement,"
            + "entryentity.outsourcetype outsourcetype,entryentity.startadjqty startadjqty,"
            + "entryentity.startadjamt startadjamt,entryentity.endadjqty endadjqty,entryentity.endadjamt endadjamt,"
            + "entryentity.sumcomqty sumcomqty,entryentity.sumcomamount sumcomamount,"
            + "entryentity.sumcomunitcost sumcomunitcost", new QFilter("costobject", "in", costObjects));
    }

    /** One line a query row: field=value pairs. */
    private static String show(String entity, String fields, QFilter filter) {
        StringBuilder out = new StringBuilder();
        // The entity name is also passed as the first argument to queryDataSet; the output has one
        // line per row returned.
        DataSet rows = QueryServiceHelper.queryDataSet("WipExample", entity, fields, new QFilter[] {filter}, null);
        // Names come from the row metadata, so aliased fields print under their alias.
        String[] names = rows.getRowMeta().getFieldNames();
        while (rows.hasNext()) {
            Row row = rows.next();
            for (String name : names) {
                // Each pair is followed by a space and each row by a newline, so no rows give an
                // empty string.
                out.append(name).append('=').append(row.get(name)).append(' ');
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static List<Long> ids(String list) {
        // Items are parsed with Long.valueOf, so spaces around an id or an empty item such as in
        // "1,,2" throw NumberFormatException.
        return Arrays.stream(list.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    /** The bills as the platform hands them to its plug-ins. */
    private static DynamicObject[] bills(String list) {
        // Loads whole bills with the aca_wipadjustbill metadata, including their entry
        // collections, in the form the service methods take.
        return BusinessDataServiceHelper.load(ids(list).toArray(),
            EntityMetadataCache.getDataEntityType("aca_wipadjustbill"));
    }
}
