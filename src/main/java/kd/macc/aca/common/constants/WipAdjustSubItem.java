package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One cost item of a WIP adjustment sub row, as its subitemjson_tag JSON holds it.
 */
public class WipAdjustSubItem {
    private Long selement;
    private Long ssubelement;
    private BigDecimal sadjustamt;

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt;
    }
}
