/*
 * Replacement for Cloud Firestore's Query (com.google.firebase.firestore; Firebase is not served by
 * any registry): filters, orders, limits and pages a collection of the in-memory store, by
 * Firestore's rules (values compare within their type: numbers, timestamps (a Date is one),
 * strings; a document lacking an ordered field is left out; ties go by document id).
 */
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds each filtered, ordered or limited query as a new Query holding copies of the filter and
 * order lists. run() reads the collection from the in-memory store on every get() and every
 * listener refresh, then filters, sorts, drops documents up to the cursor and applies the limit.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final String collectionPath;
    private final List<Object[]> filters;   // {field, "==" | ">=" | "<=", value}
    private final List<Object[]> orders;    // {field, Direction}
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(String collectionPath) {
        this(collectionPath, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(String collectionPath, List<Object[]> filters, List<Object[]> orders, long limit,
                  DocumentSnapshot startAfter) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query filter(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, op, FirebaseFirestore.encodeValue(value, null)});
        return new Query(collectionPath, more, orders, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return filter(field, "==", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return filter(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return filter(field, "<=", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(collectionPath, filters, more, limit, startAfter);
    }

    /**
     * Any value is accepted here: a negative limit means no limit, and zero gives an empty result.
     * Firestore instead rejects a limit that is not positive with an IllegalArgumentException.
     */
    public Query limit(long limit) {
        return new Query(collectionPath, filters, orders, limit, startAfter);
    }

    /** Starts the result after the given document's place in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            throw new NullPointerException("Provided snapshot must not be null.");
        }
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot for a document that doesn't exist.");
        }
        return new Query(collectionPath, filters, orders, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> result = run();
        return FirebaseTasks.succeedLater(new QuerySnapshot(result, DocumentChange.between(null, result)));
    }

    /** First the current result (all ADDED), then each change of it. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.watch(new FirebaseFirestore.Watch() {
            private List<QueryDocumentSnapshot> last;

            @Override
            void refresh() {
                List<QueryDocumentSnapshot> now = run();
                List<DocumentChange> changes = DocumentChange.between(last, now);
                if (last != null && changes.isEmpty()) {
                    return;
                }
                last = now;
                final QuerySnapshot snapshot = new QuerySnapshot(now, changes);
                deliver(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.scoped(activity, addSnapshotListener(listener));
    }

    /** The matching documents in order, after the start cursor, up to the limit. */
    List<QueryDocumentSnapshot> run() {
        List<Object[]> order = new ArrayList<>(orders);
        for (Object[] filter : filters) {
            if (!"==".equals(filter[1]) && !ordered(order, (String) filter[0])) {
                order.add(new Object[]{filter[0], Direction.ASCENDING});
            }
        }
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : FirebaseFirestore.readCollection(collectionPath).entrySet()) {
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(entry.getKey(), entry.getValue());
            if (matches(document, order)) {
                result.add(document);
            }
        }
        Comparator<DocumentSnapshot> comparator = comparator(order);
        result.sort(comparator);
        if (startAfter != null) {
            result.removeIf(document -> comparator.compare(document, startAfter) <= 0);
        }
        return limit >= 0 && result.size() > limit ? new ArrayList<>(result.subList(0, (int) limit)) : result;
    }

    private static boolean ordered(List<Object[]> order, String field) {
        for (Object[] o : order) {
            if (o[0].equals(field)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(DocumentSnapshot document, List<Object[]> order) {
        for (Object[] o : order) {
            if (!has(document, (String) o[0])) {
                return false;
            }
        }
        for (Object[] filter : filters) {
            String field = (String) filter[0];
            Object value = document.get(field);
            if (!has(document, field) || rank(value) != rank(filter[2])) {
                return false;
            }
            int c = compare(value, filter[2]);
            if ("==".equals(filter[1]) ? c != 0 : ">=".equals(filter[1]) ? c < 0 : c > 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean has(DocumentSnapshot document, String field) {
        int dot = field.lastIndexOf('.');
        Object parent = dot < 0 ? document.data : document.get(field.substring(0, dot));
        return parent instanceof Map && ((Map<?, ?>) parent).containsKey(field.substring(dot + 1));
    }

    private static Comparator<DocumentSnapshot> comparator(final List<Object[]> order) {
        final boolean descendingIds = !order.isEmpty() && order.get(order.size() - 1)[1] == Direction.DESCENDING;
        return (a, b) -> {
            for (Object[] o : order) {
                int c = compare(a.get((String) o[0]), b.get((String) o[0]));
                if (c != 0) {
                    return o[1] == Direction.DESCENDING ? -c : c;
                }
            }
            int c = a.path.compareTo(b.path);
            return descendingIds ? -c : c;
        };
    }

    /** Firestore's type order: null, booleans, numbers, timestamps, strings, references, lists, maps. */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Timestamp) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof DocumentReference) {
            return 5;
        } else if (value instanceof List) {
            return 6;
        }
        // Any other type, such as a Blob or GeoPoint, ranks with maps here and compares by its
        // string form. Firestore instead orders bytes after strings and geopoints after
        // references, and compares maps by their entries.
        return 7;
    }

    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        } else if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof DocumentReference) {
            return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
        } else if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int item = compare(x.get(i), y.get(i));
                if (item != 0) {
                    return item;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
