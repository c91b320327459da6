// Stand-in statistics server (stubs/stats-server): the data files, loaded once, and the helpers
// every endpoint shares (area prefixes, filters, paging, labels).
package statsserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Rows of the tab-separated files in the data folder (System property "statsserver.data",
 * default stubs/stats-server/data). Each file has one header line; lines starting with # are
 * comments.
 */
public final class Data {
    public static final int PAGE_SIZE = 10;

    public static final List<Row> areas = load("areas.tsv");
    public static final List<Row> users = load("users.tsv");
    public static final List<Row> properties = load("properties.tsv");
    public static final List<Row> schools = load("schools.tsv");
    public static final List<Row> teachers = load("teachers.tsv");
    public static final List<Row> notices = load("notices.tsv");
    public static final List<Row> news = load("news.tsv");

    private Data() {
    }

    /** One line of a data file; get and num read a column by its header name. */
    public static final class Row {
        private final Map<String, String> values;

        Row(Map<String, String> values) {
            this.values = values;
        }

        /** The column's text, or "" when empty or absent. */
        public String get(String column) {
            String v = values.get(column);
            return v == null ? "" : v;
        }

        /** The column as a number, 0 when empty. */
        public int num(String column) {
            String v = get(column);
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }
    }

    private static List<Row> load(String name) {
        File file = new File(System.getProperty("statsserver.data", "stubs/stats-server/data"), name);
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Row> rows = new ArrayList<Row>();
        String[] header = null;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> values = new HashMap<String, String>();
            for (int i = 0; i < header.length && i < cells.length; i++) {
                values.put(header[i], cells[i].trim());
            }
            rows.add(new Row(values));
        }
        return rows;
    }

    // ---- areas: codes nest by prefix (province 3 characters, city 6, county 9); "-1" is the root

    /** True if code is areaCode or lies below it; areaCode "-1" (or "") holds everything. */
    public static boolean under(String code, String areaCode) {
        return areaCode.isEmpty() || areaCode.equals("-1") || code.startsWith(areaCode);
    }

    public static Row area(String code) {
        for (Row a : areas) {
            if (a.get("nodeCode").equals(code)) return a;
        }
        return null;
    }

    public static String areaName(String code) {
        Row a = area(code);
        return a == null ? "" : a.get("nodeName");
    }

    /** Names from the province down, joined with "·", e.g. "P·C·X"; the root alone for "-1". */
    public static String areaPath(String code) {
        Row a = area(code);
        if (a == null) return "";
        String parent = a.get("parentCode");
        if (parent.equals("-1") || parent.equals("-2")) return a.get("nodeName");
        return areaPath(parent) + "·" + a.get("nodeName");
    }

    /** The areas one level below code, in file order. */
    public static List<Row> childAreas(String code) {
        List<Row> list = new ArrayList<Row>();
        for (Row a : areas) {
            if (a.get("parentCode").equals(code)) list.add(a);
        }
        return list;
    }

    // ---- schools and teachers

    /** Schools whose areaCode lies under areaCode ("-1": all), in file order. */
    public static List<Row> schoolsUnder(String areaCode) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : schools) {
            if (under(s.get("areaCode"), areaCode)) list.add(s);
        }
        return list;
    }

    /** The schools under areaCode of the school type (empty or "all" for every type). */
    public static List<Row> schoolsUnder(String areaCode, String schoolType) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : schoolsUnder(areaCode)) {
            if (match(schoolType, s.get("schoolType"))) list.add(s);
        }
        return list;
    }

    public static Row school(String schoolId) {
        for (Row s : schools) {
            if (s.get("schoolId").equals(schoolId)) return s;
        }
        return null;
    }

    /** The trained teachers of one school (teachers.tsv). */
    public static List<Row> teachersOf(String schoolId) {
        List<Row> list = new ArrayList<Row>();
        for (Row t : teachers) {
            if (t.get("schoolId").equals(schoolId)) list.add(t);
        }
        return list;
    }

    // ---- counts over schools, as the chart pages show them

    /** How many of the schools have value in column. */
    public static int count(List<Row> schools, String column, String value) {
        int n = 0;
        for (Row s : schools) {
            if (s.get(column).equals(value)) n++;
        }
        return n;
    }

    /** The sum of a numeric column over the schools. */
    public static int sum(List<Row> schools, String column) {
        int n = 0;
        for (Row s : schools) n += s.num(column);
        return n;
    }

    /**
     * A chart page's childList: one row per child area, each filled by counts over its schools of
     * the school type (empty or "all" for every type).
     */
    public static Json childList(String code, String schoolType, BiConsumer<Json, List<Row>> counts) {
        List<String> codes = new ArrayList<String>();
        for (Row a : childAreas(code)) codes.add(a.get("nodeCode"));
        Json list = Json.arr();
        for (String c : codes) {
            Row area = area(c);
            Json row = Json.obj()
                    .put("areaCode", c)
                    .put("areaName", areaName(c))
                    .put("nationalCode", area == null ? "" : area.get("nationalCode"));
            counts.accept(row, schoolsUnder(c, schoolType));
            list.add(row);
        }
        return list;
    }

    // ---- filters: an empty value or "all" means no filter

    public static boolean match(String filter, String value) {
        return filter.isEmpty() || filter.equals("all") || filter.equals(value);
    }

    /** Name search: the value contains the filter text. */
    public static boolean contains(String filter, String value) {
        return value.contains(filter.trim());
    }

    /** isDirect "1" keeps the directly managed schools only; "0" or "" keeps all. */
    public static boolean direct(String isDirect, Row school) {
        return !isDirect.equals("1") || school.get("isDirect").equals("1");
    }

    /** The comma-separated operator keys of a school (column operator) contain key. */
    public static boolean hasOperator(Row school, String key) {
        for (String k : school.get("operator").split(",")) {
            if (k.equals(key)) return true;
        }
        return false;
    }

    // ---- properties (properties.tsv: list, propertyKey, propertyValue, groupKey, gbType)

    /** The entries of one property list, e.g. "schoolnetBandwidthList", in file order. */
    public static List<Row> property(String listName) {
        List<Row> list = new ArrayList<Row>();
        for (Row p : properties) {
            if (p.get("list").equals(listName)) list.add(p);
        }
        return list;
    }

    /** The propertyValue shown for a propertyKey; keys may be comma-separated ("dx,yd" gives "A、B"). */
    public static String label(String keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys.split(",")) {
            for (Row p : properties) {
                if (!key.isEmpty() && p.get("propertyKey").equals(key)) {
                    if (sb.length() > 0) sb.append('、');
                    sb.append(p.get("propertyValue"));
                    break;
                }
            }
        }
        return sb.toString();
    }

    /** Text of a 1/0/2 status column: "1" yes, "0" no, anything else other. */
    public static String status(String code, String yes, String no, String other) {
        return code.equals("1") ? yes : code.equals("0") ? no : other;
    }

    // ---- paging: PAGE_SIZE rows a page, pages counted from 1

    public static int pageNo(Request r) {
        try {
            return Math.max(1, Integer.parseInt(r.param("pageNo").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static <T> List<T> page(List<T> all, int pageNo) {
        int from = Math.min(all.size(), (pageNo - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** {pageNo, pageSize, pageTotal} as strings, which both optString and optInt read. */
    public static Json pageInfo(int total, int pageNo) {
        return Json.obj()
                .put("pageNo", String.valueOf(pageNo))
                .put("pageSize", String.valueOf(PAGE_SIZE))
                .put("pageTotal", String.valueOf((total + PAGE_SIZE - 1) / PAGE_SIZE));
    }
}
