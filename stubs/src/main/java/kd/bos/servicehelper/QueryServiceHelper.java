// Stand-in for the accounting platform: queries over the store. Select items: a, a.b, a.b as c, a.b c, 'text' c and
// the DataSet expressions; an item without alias is named by its text. A path through a reference
// reads the referenced record, and a path ending on one gives its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        Expr[] items = Arrays.stream(selectFields.split(",")).map(Expr::parse).toArray(Expr[]::new);
        List<String> paths = new ArrayList<>();
        Arrays.stream(items).forEach(e -> paths.addAll(e.getFields()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Flat flat : Store.rows(entity, filters, paths)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Expr e : items) {
                row.put(e.getName(), e.eval(flat));
            }
            rows.add(row);
        }
        DataSet dataSet = new DataSet(Arrays.stream(items).map(Expr::getName).toArray(String[]::new), rows);
        return orderBy == null ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        DataSet dataSet = queryDataSet(QueryServiceHelper.class.getName(), entity, selectFields, filters, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = result.addNew();
            for (String name : names) {
                obj.set(name, row.get(name));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = query(entity, selectFields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    /** A mutable list of the matching ids; limit -1 means all of them. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> record : Store.find(entity, filters)) {
            if (limit < 0 || ids.size() < limit) {
                ids.add(((Number) record.get("id")).longValue());
            }
        }
        return ids;
    }
}
