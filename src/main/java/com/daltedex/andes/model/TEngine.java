package com.daltedex.andes.model;

import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.provider.EngineResult;
import com.daltedex.andes.model.provider.ISearchResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The contact search engine: an index of contact names by contact id, searched by part of a name
 * or by the initials of its words. A hit tells which characters matched as (start, length) pairs.
 */
public class TEngine {
    public static final int HIT_TYPE_NAME = 1;
    public static final int HIT_TYPE_INITIALS = 2;

    private static TEngine sInst;
    private final Map<Long, String> mNames = new LinkedHashMap<>();

    public static synchronized TEngine getInst() {
        if (sInst == null) {
            sInst = new TEngine();
        }
        return sInst;
    }

    public synchronized void addContactList(ContactItem[] items) {
        for (ContactItem item : items) {
            addContactandIndex(item);
        }
    }

    public synchronized void addContactandIndex(ContactItem item) {
        if (item != null && item.getName() != null && !item.getName().isEmpty()) {
            mNames.put(item.getId(), item.getName());
        }
    }

    public synchronized void deleteContact(long id) {
        mNames.remove(id);
    }

    /**
     * @param doPinyin   also match the initials of the name's words
     * @param exactMatch match whole names only
     */
    public synchronized ArrayList<ISearchResult> query(String query, boolean doPinyin, boolean exactMatch) {
        ArrayList<ISearchResult> results = new ArrayList<>();
        if (query == null || query.isEmpty()) {
            return results;
        }
        String q = query.toLowerCase(Locale.US);
        for (Map.Entry<Long, String> e : mNames.entrySet()) {
            String name = e.getValue().toLowerCase(Locale.US);
            int start = exactMatch ? (name.equals(q) ? 0 : -1) : name.indexOf(q);
            if (start >= 0) {
                results.add(new EngineResult(e.getKey(), e.getValue(), new byte[]{(byte) start, (byte) q.length()},
                        HIT_TYPE_NAME));
            } else if (doPinyin && !exactMatch) {
                byte[] hit = matchInitials(name, q);
                if (hit != null) {
                    results.add(new EngineResult(e.getKey(), e.getValue(), hit, HIT_TYPE_INITIALS));
                }
            }
        }
        return results;
    }

    /** The query's letters as the first letters of consecutive words of the name. */
    private static byte[] matchInitials(String name, String q) {
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) != ' ' && (i == 0 || name.charAt(i - 1) == ' ')) {
                starts.add(i);
            }
        }
        for (int first = 0; first + q.length() <= starts.size(); first++) {
            ByteArrayOutputStream hit = new ByteArrayOutputStream();
            int k = 0;
            while (k < q.length() && name.charAt(starts.get(first + k)) == q.charAt(k)) {
                hit.write(starts.get(first + k));
                hit.write(1);
                k++;
            }
            if (k == q.length()) {
                return hit.toByteArray();
            }
        }
        return null;
    }
}
