package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcaAlgoxCurrencyHelper {
    /**
     * The currency with its price precision, null when it is not found.
     */
    public static DynamicObject getCurrency(Long currencyId) {
        return BusinessDataServiceHelper.loadSingle("bd_currency", "id,priceprecision",
            new QFilter[] {new QFilter("id", "=", currencyId)});
    }
}
