// Stand-in for the accounting platform's database: entity name -> records, held in memory and
// loaded from and saved to one JSON file. A record maps field -> value; an entry is a list of row
// maps; a reference field holds the referenced record's id. metadata/<entity>.json on the class
// path maps each reference field of an entity (header and entries) to the entity it refers to.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.Resources;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** How many references deep a load resolves base data. */
    private static final int DEPTH = 3;
    private static final Map<String, Map<String, String>> REFS = new HashMap<>();
    private static Map<String, Map<Long, Map<String, Object>>> data = new LinkedHashMap<>();

    private Store() {
    }

    /** Replaces the store with the records of a file {"entity": [ {record}, ... ], ...}. */
    @SuppressWarnings("unchecked")
    public static void open(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Map<String, Object> json = (Map<String, Object>) copy(JSON.parseObject(text, Feature.OrderedField), Store::read);
        data = new LinkedHashMap<>();
        json.forEach((entity, records) -> ((List<Map<String, Object>>) records).forEach(r -> put(entity, r)));
    }

    public static void saveTo(Path file) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        data.forEach((entity, records) -> json.put(entity, copy(new ArrayList<>(records.values()), Store::write)));
        String text = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteBigDecimalAsPlain);
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Object read(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) v).length() > DATE.length() ? TIME : DATE).parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    private static Object write(Object v) {
        if (v instanceof Date) {
            String time = new SimpleDateFormat(TIME).format((Date) v);
            return time.endsWith(" 00:00:00") ? time.substring(0, DATE.length()) : time;
        }
        return v;
    }

    /** A deep copy of maps and lists, each other value passed through leaf. */
    private static Object copy(Object v, UnaryOperator<Object> leaf) {
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, copy(x, leaf)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(copy(x, leaf)));
            return list;
        }
        return leaf.apply(v);
    }

    public static Object snapshot() {
        return copy(data, UnaryOperator.identity());
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        data = (Map<String, Map<Long, Map<String, Object>>>) snapshot;
    }

    private static void put(String entity, Map<String, Object> record) {
        record.computeIfAbsent("id", k -> DB.genLongId(entity));
        data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(((Number) record.get("id")).longValue(), record);
    }

    public static Map<String, Object> get(String entity, long id) {
        return data.getOrDefault(entity, Collections.emptyMap()).get(id);
    }

    public static boolean remove(String entity, long id) {
        return data.getOrDefault(entity, Collections.emptyMap()).remove(id) != null;
    }

    /** The reference fields of an entity: field -> referenced entity. */
    public static Map<String, String> refs(String entity) {
        return REFS.computeIfAbsent(entity, e -> {
            URL url = Store.class.getResource("/metadata/" + e + ".json");
            try {
                return url == null ? Collections.<String, String>emptyMap()
                    : JSON.parseObject(Resources.toString(url, StandardCharsets.UTF_8),
                        new TypeReference<Map<String, String>>() {});
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** A fresh object of a whole record, its references resolved into base data objects. */
    public static DynamicObject toObject(String entity, Map<String, Object> record) {
        return toObject(entity, record, 0);
    }

    private static DynamicObject toObject(String entity, Map<String, Object> record, int depth) {
        DynamicObject obj = new DynamicObject(entity);
        Map<String, String> refs = refs(entity);
        record.forEach((field, v) -> {
            if (v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
                ((List<?>) v).forEach(row -> rows.add(toObject(entity, castMap(row), depth)));
            } else if (refs.containsKey(field)) {
                obj.set(field, reference(refs.get(field), v, depth + 1));
            } else {
                obj.set(field, v);
            }
        });
        return obj;
    }

    private static DynamicObject reference(String entity, Object id, int depth) {
        if (id == null || ((Number) id).longValue() == 0) {
            return null;
        }
        Map<String, Object> record = depth <= DEPTH ? get(entity, ((Number) id).longValue()) : null;
        if (record != null) {
            return toObject(entity, record, depth);
        }
        DynamicObject idOnly = new DynamicObject(entity);
        idOnly.set("id", id);
        return idOnly;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object row) {
        return (Map<String, Object>) row;
    }

    /** Stores an object as a record, giving it and its entry rows new ids where they have none. */
    public static void save(DynamicObject obj) {
        put(obj.entity, toRecord(obj));
    }

    private static Map<String, Object> toRecord(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", DB.genLongId(obj.entity));
        }
        Map<String, Object> record = new LinkedHashMap<>();
        obj.values.forEach((field, v) -> {
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toRecord(row)));
                record.put(field, rows);
            } else {
                record.put(field, v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
            }
        });
        return record;
    }

    /** The records with at least one row that passes every filter. */
    public static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Flat row : rows(entity, filters, Collections.emptyList())) {
            if (records.isEmpty() || records.get(records.size() - 1) != row.record) {
                records.add(row.record);
            }
        }
        return records;
    }

    /**
     * The query rows that pass every filter (null filters are skipped). A record gives one row per
     * row of the entry that a path starts with, header fields repeated, or else one row.
     */
    public static List<Flat> rows(String entity, QFilter[] filters, Collection<String> paths) {
        List<String> all = new ArrayList<>(paths);
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.collectProperties(all);
            }
        }
        List<Flat> out = new ArrayList<>();
        for (Map<String, Object> record : data.getOrDefault(entity, Collections.emptyMap()).values()) {
            String entry = all.stream().map(p -> p.split("\\.")[0]).filter(p -> record.get(p) instanceof List)
                .findFirst().orElse(null);
            List<?> entryRows = entry == null ? Collections.singletonList(null) : (List<?>) record.get(entry);
            for (Object entryRow : entryRows) {
                Flat row = new Flat(entity, record, entry, castMap(entryRow));
                boolean pass = true;
                for (QFilter filter : filters) {
                    pass &= filter == null || filter.test(row);
                }
                if (pass) {
                    out.add(row);
                }
            }
        }
        return out;
    }

    /** One query row: a record, with one row of an entry or none. */
    public static final class Flat implements Function<String, Object> {
        private final String entity;
        private final Map<String, Object> record;
        private final String entry;
        private final Map<String, Object> entryRow;

        Flat(String entity, Map<String, Object> record, String entry, Map<String, Object> entryRow) {
            this.entity = entity;
            this.record = record;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        /** A dotted path's value; a path through a reference reads the referenced record. */
        @Override
        public Object apply(String path) {
            String[] names = path.split("\\.");
            int i = 0;
            Map<String, Object> current = record;
            String currentEntity = entity;
            if (entryRow != null && names.length > 1 && names[0].equals(entry)) {
                current = entryRow;
                i = 1;
            }
            for (;; i++) {
                Object v = current.get(names[i]);
                if (i == names.length - 1 || v == null) {
                    return i == names.length - 1 ? v : null;
                }
                String ref = refs(currentEntity).get(names[i]);
                if (ref == null) {
                    return null;
                }
                if (i + 2 == names.length && "id".equals(names[i + 1])) {
                    return v;
                }
                current = get(ref, ((Number) v).longValue());
                currentEntity = ref;
                if (current == null) {
                    return null;
                }
            }
        }
    }
}
