package kd.macc.aca.common.constants;

import java.util.Collections;
import java.util.Set;

public class WipAdjustConstants {
    /** The element and sub-element type that means material. */
    public static final Set<String> MAT_SUBELE_TYPES = Collections.singleton("1");

    /** The bill type of cost adjustments made from WIP adjustment bills. */
    public static final String BILLTYPE = "wipadjust";
}
