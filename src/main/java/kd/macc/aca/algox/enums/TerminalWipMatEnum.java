/*
 * Maps the check type codes stored on check settings, "1" for quantity and "2" for amount, to
 * localized display names.
 */
package kd.macc.aca.algox.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Check types of the terminal WIP component check (aca_checksetting.checktype).
 */
public enum TerminalWipMatEnum {
    CHECKTYPE_QTY("1", "数量"),
    CHECKTYPE_AMOUNT("2", "金额");

    private final String value;
    private final String name;

    TerminalWipMatEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from ordinal(), so reordering the constants changes which
        // translation each one gets.
        return ResManager.loadKDString(name, "TerminalWipMatEnum_" + ordinal(), "macc-aca-algox", new Object[0]);
    }
}
