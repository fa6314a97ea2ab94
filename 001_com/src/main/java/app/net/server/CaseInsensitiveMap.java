package app.net.server;

import java.util.HashMap;

/**
 * Keeps a lower-cased copy of every entry in the shared store, so keys can be looked up regardless
 * of case.
 */
class CaseInsensitiveMap extends HashMap {
    final CaseStore store;

    CaseInsensitiveMap(CaseStore store) {
        this.store = store;
    }

    public String putCaseInsensitive(String key, String value) {
        // A null key stays null in the store, because toLowerCase cannot be called on it.
        this.store.lowerCaseKeys.put(key == null ? key : key.toLowerCase(), value);
        return (String)super.put(key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        // Plain put also goes through the mirror, so the store never misses an entry. Non-String
        // arguments throw ClassCastException here.
        return this.putCaseInsensitive((String)key, (String)value);
    }
}
