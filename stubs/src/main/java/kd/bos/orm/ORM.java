// Stand-in for the host platform's API.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

/**
 * The store: one in-memory H2 database, a table per entity and per entry (entry rows carry PARENTID
 * and SEQ), and the SQL that queries, loads, saves and deletes through it. Every value is a parameter.
 */
public final class ORM {
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000);
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\\d+(\\.\\d+)?|[A-Za-z_][\\w.]*|>=|<=|<>|!=|\\S");
    private static final Set<String> KEYWORDS = Set.of("as", "case", "when", "then", "else", "end", "is", "null",
            "and", "or", "not", "in", "like", "asc", "desc");
    /** The algo functions the sources write, as H2 expressions around their argument. */
    private static final Map<String, String[]> FUNCTIONS = Map.of(
            "tochar", new String[]{"CAST((", ") AS VARCHAR)"},
            "bigdecimal", new String[]{"CAST((", ") AS DECIMAL(38,10))"},
            "int", new String[]{"CAST(TRUNC((", ")) AS INT)"});
    private static Connection connection;

    private ORM() {
    }

    /**
     * This stub keeps every table in one in-memory H2 database that lives as long as the JVM,
     * whereas the platform's ORM works against its configured business database. The connection is
     * opened on the first call and then shared by every caller. Auto-commit is off and no method
     * here commits, so rows written through it are seen only through this same connection.
     */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    public static String q(String name) {
        return '"' + name.toUpperCase() + '"';
    }

    public static void createTables(DynamicObjectType t) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(t.getName()) + " (\"ID\" "
                + sqlType((DynamicProperty) t.getPrimaryKey()) + " PRIMARY KEY");
        if (t.getParent() != null) {
            sql.append(", \"PARENTID\" ").append(sqlType((DynamicProperty) t.getParent().getPrimaryKey())).append(", \"SEQ\" INT");
        }
        for (DynamicProperty p : t.getProperties()) {
            if (stored(p)) {
                sql.append(", ").append(q(p.getName())).append(' ').append(sqlType(p));
            }
        }
        execute(sql.append(')').toString(), List.of());
        t.getEntries().values().forEach(ORM::createTables);
    }

    private static boolean stored(DynamicProperty p) {
        return !"id".equals(p.getName()) && !"mref".equals(p.getKind());
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "ref":
                return sqlType((DynamicProperty) p.getRefType().getPrimaryKey());
            default:
                return "VARCHAR";
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Character || v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    public static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Rows keyed by their lower-cased column labels. */
    public static List<Map<String, Object>> rows(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<String> columns(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare("SELECT * FROM (" + sql + ") T WHERE 1 = 0", params);
             ResultSet rs = ps.executeQuery()) {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            return names;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Translates a field list (or, with list false, one expression) into H2 SQL: names become
     * columns through col, the algo functions become H2 ones, and "expr as alias" or "expr alias"
     * names the column; a lone name keeps its own text as its label.
     */
    public static String translate(String text, UnaryOperator<String> col, boolean list) {
        StringBuilder out = new StringBuilder();
        for (String item : list ? splitTop(text) : List.of(text)) {
            List<String> tokens = new ArrayList<>();
            Matcher m = TOKEN.matcher(item);
            while (m.find()) {
                tokens.add(m.group());
            }
            int n = tokens.size();
            String prev = n > 1 ? tokens.get(n - 2) : "";
            String alias = null;
            if (list && n > 2 && "as".equalsIgnoreCase(prev)) {
                alias = tokens.get(n - 1);
                n -= 2;
            } else if (list && n > 1 && isName(tokens.get(n - 1)) && (isName(prev) || "end".equalsIgnoreCase(prev)
                    || prev.matches("\\)|'.*|\\d.*"))) {
                alias = tokens.get(--n);
            } else if (list && n == 1 && isName(tokens.get(0))) {
                alias = tokens.get(0);
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            Deque<String> closing = new ArrayDeque<>();
            for (int i = 0; i < n; i++) {
                String t = tokens.get(i);
                if (i + 1 < n && "(".equals(tokens.get(i + 1)) && Character.isLetter(t.charAt(0))) {
                    String[] f = FUNCTIONS.getOrDefault(t.toLowerCase(), new String[]{t + "(", ")"});
                    out.append(f[0]);
                    closing.push(f[1]);
                    i++;
                } else if ("(".equals(t)) {
                    out.append('(');
                    closing.push(")");
                } else if (")".equals(t)) {
                    out.append(closing.pop());
                } else if ("!=".equals(t)) {
                    out.append("<>");
                } else if (isName(t)) {
                    out.append(col.apply(t));
                } else {
                    out.append(t);
                }
                out.append(' ');
            }
            if (alias != null) {
                out.append("AS ").append(q(alias));
            }
        }
        return out.toString();
    }

    private static boolean isName(String token) {
        return (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') && !KEYWORDS.contains(token.toLowerCase());
    }

    private static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(text.substring(start).trim());
        return items;
    }

    /** One query over an entity: its dotted paths become joins through references and entries. */
    public static final class Query {
        public final List<Object> params = new ArrayList<>();
        private final DynamicObjectType root;
        private final Map<String, String> aliases = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();

        public Query(DynamicObjectType root) {
            this.root = root;
        }

        /** The column of a path; a field of an entry may be named bare, and a number is itself. */
        public String col(String path) {
            if (path.matches("\\d+")) {
                return path;
            }
            String first = path.split("\\.")[0];
            if (root.getProperty(first) == null && root.getEntries().get(first) == null) {
                String entryPath = root.pathTo(first, true);
                path = entryPath == null ? path : entryPath + "." + path;
            }
            String[] segments = path.split("\\.");
            DynamicObjectType t = root;
            String alias = "T0";
            String prefix = "";
            for (int i = 0; i < segments.length - 1; i++) {
                String s = segments[i];
                DynamicObjectType entry = t.getEntries().get(s);
                DynamicProperty ref = t.getProperty(s);
                if (entry == null && (ref == null || !"ref".equals(ref.getKind()))) {
                    throw new IllegalArgumentException("unknown path " + path + " of " + root.getName());
                }
                DynamicObjectType next = entry != null ? entry : ref.getRefType();
                prefix += s + ".";
                String a = aliases.get(prefix);
                if (a == null) {
                    a = "T" + (aliases.size() + 1);
                    aliases.put(prefix, a);
                    joins.append(" LEFT JOIN ").append(q(next.getName())).append(' ').append(a).append(" ON ")
                            .append(entry != null ? a + ".\"PARENTID\" = " + alias + ".\"ID\"" : a + ".\"ID\" = " + alias + "." + q(s));
                }
                t = next;
                alias = a;
            }
            String last = segments[segments.length - 1];
            if ("id".equals(last) || "detailid".equals(last) && t.getParent() != null) {
                return alias + ".\"ID\"";
            }
            if (last.endsWith("_id") && t.getProperty(last.substring(0, last.length() - 3)) != null) {
                last = last.substring(0, last.length() - 3);
            }
            if (t.getProperty(last) == null) {
                throw new IllegalArgumentException("unknown field " + path + " of " + root.getName());
            }
            return alias + "." + q(last);
        }

        public String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add(f.toSql(this));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        public String from() {
            return " FROM " + q(root.getName()) + " T0" + joins;
        }
    }

    /** Keys of the rows that pass the filters, in order (then by key), each once. */
    public static List<Object> ids(DynamicObjectType t, QFilter[] filters, String orderBy) {
        Query query = new Query(t);
        String where = query.where(filters);
        String order = " ORDER BY " + (orderBy == null || orderBy.isBlank() ? "" : translate(orderBy, query::col, false) + ", ") + "T0.\"ID\"";
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : rows("SELECT T0.\"ID\"" + query.from() + where + order, query.params)) {
            ids.add(row.get("id"));
        }
        return new ArrayList<>(ids);
    }

    /** The whole object with its entries; references are loaded depth levels down, below that (or when missing) they keep their key. */
    public static DynamicObject load(DynamicObjectType t, Object id, int depth) {
        List<Map<String, Object>> rows = rows("SELECT * FROM " + q(t.getName()) + " WHERE \"ID\" = ?", List.of(id));
        return rows.isEmpty() ? null : fill(t, rows.get(0), depth);
    }

    private static DynamicObject fill(DynamicObjectType t, Map<String, Object> row, int depth) {
        DynamicObject o = new DynamicObject(t);
        for (DynamicProperty p : t.getProperties()) {
            Object v = row.get(p.getName());
            if ("ref".equals(p.getKind())) {
                DynamicObject ref = v == null || depth == 0 ? null : load(p.getRefType(), v, depth - 1);
                o.set(p.getName(), ref == null ? v : ref);
            } else if (!"mref".equals(p.getKind())) {
                o.set(p.getName(), p.convert(v));
            }
        }
        for (DynamicObjectType e : t.getEntries().values()) {
            DynamicObjectCollection entryRows = o.getDynamicObjectCollection(e.getName());
            for (Map<String, Object> r : rows("SELECT * FROM " + q(e.getName()) + " WHERE \"PARENTID\" = ? ORDER BY \"SEQ\", \"ID\"", List.of(row.get("id")))) {
                entryRows.add(fill(e, r, depth));
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    /** Inserts or updates the object and its entry rows; a key of 0 (or none) takes the next from the sequence. */
    public static void save(DynamicObject o, Object parentId, int seq) {
        DynamicObjectType t = o.getDynamicObjectType();
        Object id = o.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id) || "".equals(id)) {
            long next = SEQUENCE.incrementAndGet();
            id = t.getPrimaryKey() instanceof LongProp ? (Object) next : String.valueOf(next);
            o.set("id", id);
        }
        List<String> cols = new ArrayList<>(List.of("\"ID\""));
        List<Object> values = new ArrayList<>(List.of(id));
        if (t.getParent() != null) {
            cols.add("\"PARENTID\", \"SEQ\"");
            values.add(parentId);
            values.add(seq);
        }
        for (DynamicProperty p : t.getProperties()) {
            if (stored(p)) {
                cols.add(q(p.getName()));
                values.add(o.get(p.getName()));
            }
        }
        execute("MERGE INTO " + q(t.getName()) + " (" + String.join(", ", cols) + ") KEY (\"ID\") VALUES ("
                + "?, ".repeat(values.size() - 1) + "?)", values);
        for (DynamicObjectType e : t.getEntries().values()) {
            DynamicObjectCollection entryRows = o.getDynamicObjectCollection(e.getName());
            List<Object> kept = new ArrayList<>(List.of(id));
            for (int i = 0; i < entryRows.size(); i++) {
                save(entryRows.get(i), id, i);
                kept.add(entryRows.get(i).getPkValue());
            }
            execute("DELETE FROM " + q(e.getName()) + " WHERE \"PARENTID\" = ?"
                    + (entryRows.isEmpty() ? "" : " AND \"ID\" NOT IN (" + "?, ".repeat(entryRows.size() - 1) + "?)"), kept);
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    public static void delete(DynamicObjectType t, QFilter[] filters) {
        Query query = new Query(t);
        String where = query.where(filters);
        execute("DELETE FROM " + q(t.getName()) + " WHERE \"ID\" IN (SELECT T0.\"ID\"" + query.from() + where + ")", query.params);
        removeOrphans(t);
    }

    /** Entry rows whose parent row is gone go too. */
    private static void removeOrphans(DynamicObjectType t) {
        for (DynamicObjectType e : t.getEntries().values()) {
            execute("DELETE FROM " + q(e.getName()) + " WHERE \"PARENTID\" NOT IN (SELECT \"ID\" FROM " + q(t.getName()) + ")", List.of());
            removeOrphans(e);
        }
    }
}
