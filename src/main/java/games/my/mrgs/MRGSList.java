package games.my.mrgs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of JSON-like values (MRGSMap, MRGSList, strings, numbers, booleans).
 */
public class MRGSList extends ArrayList<Object> {
    public MRGSList() {
    }

    public MRGSList(Collection<?> items) {
        super(items);
    }
}
