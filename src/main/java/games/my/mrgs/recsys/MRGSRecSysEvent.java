/*
 * A mutable event: putParam adds to one params map and returns the same event for chaining, and
 * getParams hands out that map itself, so changes made through it show in the event.
 */
package games.my.mrgs.recsys;

import games.my.mrgs.MRGSMap;

/**
 * An event for the recommendation service: its name and its params.
 */
public class MRGSRecSysEvent {
    private final String name;
    private final MRGSMap params = new MRGSMap();

    public MRGSRecSysEvent(String name) {
        this.name = name;
    }

    public MRGSRecSysEvent putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String getName() {
        return name;
    }

    public MRGSMap getParams() {
        return params;
    }

    @Override
    public String toString() {
        return name + " " + params;
    }
}
