// Stand-in for the accounting platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final String entity;

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity);
        add(row);
        return row;
    }
}
