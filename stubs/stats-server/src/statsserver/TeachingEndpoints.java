// Stand-in statistics server (stubs/stats-server): the teaching group (install, resource use and
// teacher training), charts, school lists and the trained-teacher list, computed from schools.tsv
// and teachers.tsv for the requested area and filters.
package statsserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import statsserver.Data.Row;

import static statsserver.Data.count;
import static statsserver.Data.sum;

final class TeachingEndpoints {
    /** trainLevel texts of teachers.tsv: national, province, city, county. */
    private static final String[] LEVELS = {"国家级", "省级", "市级", "县级"};

    private TeachingEndpoints() {
    }

    static void register(Map<String, Handler> routes) {
        String dir = StatsServer.BASE + "teachingSchool/";
        routes.put(dir + "jxd_azjd_chart.jsp", TeachingEndpoints::installChart);
        routes.put(dir + "jxd_azjd_school.jsp", TeachingEndpoints::installList);
        routes.put(dir + "jxd_zyyy_chart.jsp", TeachingEndpoints::resourceChart);
        routes.put(dir + "jxd_zyyy_school.jsp", TeachingEndpoints::resourceList);
        routes.put(dir + "jxd_szpx_chart.jsp", TeachingEndpoints::teacherChart);
        routes.put(dir + "jxd_szpx_school.jsp", TeachingEndpoints::teacherSchoolList);
        routes.put(dir + "jxd_szpx_teacher.jsp", TeachingEndpoints::teacherList);
    }

    // ---- shared helpers

    private static String str(int n) {
        return String.valueOf(n);
    }



    /** The trained teachers of the given schools. */
    private static List<Row> teachersOf(List<Row> schools) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : schools) list.addAll(Data.teachersOf(s.get("schoolId")));
        return list;
    }

    /** Trained teachers per level, in LEVELS order. */
    private static int[] levels(List<Row> teachers) {
        int[] n = new int[LEVELS.length];
        for (Row t : teachers) {
            for (int i = 0; i < LEVELS.length; i++) {
                if (t.get("trainLevel").equals(LEVELS[i])) n[i]++;
            }
        }
        return n;
    }

    /** Level counts under the keys of the pie and the statistics lines, as digit strings. */
    private static Json putLevels(Json target, List<Row> teachers) {
        int[] n = levels(teachers);
        return target.put("guojiaTeacherCnt", str(n[0]))
                .put("proviceTeacherCnt", str(n[1]))
                .put("cityTeacherCnt", str(n[2]))
                .put("countyTeacherCnt", str(n[3]));
    }


    /**
     * The school lists' filters; a parameter a page does not send is "" and filters nothing:
     * queryIsSetup, queryIsRevice (1/0/2), queryDeviceType (key), querySchoolName, isDirect.
     */
    private static List<Row> search(Request r) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : Data.schoolsUnder(r.param("areaCode"))) {
            if (Data.match(r.param("queryIsSetup"), s.get("isSetup"))
                    && Data.match(r.param("queryIsRevice"), s.get("isReceive"))
                    && Data.match(r.param("queryDeviceType"), s.get("deviceType"))
                    && Data.contains(r.param("querySchoolName"), s.get("schoolName"))
                    && Data.direct(r.param("isDirect"), s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** One page of rows (school fields added here) with its pageInfo and the caller's statisticalData. */
    private static <T> Json page(Request r, List<T> all, Function<T, Row> schoolOf, Function<T, Json> rowOf,
                                 Json statisticalData) {
        int pageNo = Data.pageNo(r);
        Json list = Json.arr();
        for (T item : Data.page(all, pageNo)) {
            Row s = schoolOf.apply(item);
            list.add(rowOf.apply(item)
                    .put("schoolId", s.get("schoolId"))
                    .put("schoolName", s.get("schoolName"))
                    .put("areaName", Data.areaName(s.get("areaCode")))
                    .put("deviceType", Data.label(s.get("deviceType"))));
        }
        return Json.obj()
                .put("statisticalData", statisticalData)
                .put("pageInfo", Data.pageInfo(all.size(), pageNo))
                .put("schoolList", list);
    }

    // ---- install: isSetup 1 installed, 0 not installed, 2 not reported

    private static void installCounts(Json target, List<Row> schools) {
        target.put("schoolCnt", str(schools.size()))
                .put("isSetupSchoolCnt", str(count(schools, "isSetup", "1")))
                .put("notSetupSchoolCnt", str(count(schools, "isSetup", "0")))
                .put("notTbSchoolCnt", str(count(schools, "isSetup", "2")));
    }

    /** Install status and device types of the area's schools, and the child areas. */
    static Json installChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"));
        Json pieData = Json.obj();
        installCounts(pieData, all);
        int wx = count(all, "deviceType", "device.wx");
        int disk = count(all, "deviceType", "device.disk");
        int inter = count(all, "deviceType", "device.inter");
        Json deviceDataPie = Json.obj()
                .put("deviceWxCnt", str(wx))
                .put("deviceDisCnt", str(disk))
                .put("deviceInterCnt", str(inter))
                .put("deviceOtherCnt", str(all.size() - wx - disk - inter));
        Json childList = Data.childList(r.param("areaCode"), "", TeachingEndpoints::installCounts);
        return Json.obj().put("pieData", pieData).put("deviceDataPie", deviceDataPie).put("childList", childList);
    }

    static Json installList(Request r) {
        List<Row> all = search(r);
        Json stats = Json.obj()
                .put("schoolCnt", str(all.size()))
                .put("teacherCnt", str(sum(all, "teacherNum")))
                .put("studentCnt", str(sum(all, "studentNum")));
        return page(r, all, s -> s, s -> Json.obj()
                .put("isSetup", Data.status(s.get("isSetup"), "已安装", "未安装", "未填报"))
                .put("isRevice", Data.status(s.get("isReceive"), "已接收", "未接收", "未知"))
                .put("teacherCnt", s.get("teacherNum"))
                .put("linkman", s.get("contractUser")), stats);
    }

    // ---- resource use: isReceive 1 received; useResTeaCnt teachers teaching with the resources

    /**
     * currentAreaTitleData: schools, reported (isTb 1), receiving schools with their teachers and
     * students, and the rounded average of resource-using teachers per receiving school; pieData:
     * all teachers and the resource-using ones.
     */
    static Json resourceChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"));
        List<Row> received = new ArrayList<Row>();
        for (Row s : all) {
            if (s.get("isReceive").equals("1")) received.add(s);
        }
        int use = sum(all, "useResTeaCnt");
        int avg = received.isEmpty() ? 0 : Math.round((float) sum(received, "useResTeaCnt") / received.size());
        Json title = Json.obj()
                .put("schoolCnt", all.size())
                .put("isTbCnt", str(count(all, "isTb", "1")))
                .put("isRecieveCnt", str(received.size()))
                .put("coverTeacherCnt", str(sum(received, "teacherNum")))
                .put("coverStudentCnt", str(sum(received, "studentNum")))
                .put("avgSchoolTeacherUse", str(avg));
        Json pieData = Json.obj().put("teacherCnt", sum(all, "teacherNum")).put("useResTeacherCnt", use);
        Json childList = Data.childList(r.param("areaCode"), "", (row, schools) -> row
                .put("teacherCnt", str(sum(schools, "teacherNum")))
                .put("useResTeacherCnt", str(sum(schools, "useResTeaCnt"))));
        return Json.obj().put("currentAreaTitleData", title).put("pieData", pieData).put("childList", childList);
    }

    static Json resourceList(Request r) {
        List<Row> all = search(r);
        Json stats = Json.obj()
                .put("schoolCnt", str(all.size()))
                .put("teacherCnt", str(sum(all, "teacherNum")))
                .put("studentCnt", str(sum(all, "studentNum")))
                .put("useResTeacherCnt", str(sum(all, "useResTeaCnt")));
        return page(r, all, s -> s, s -> Json.obj()
                .put("teacherCnt", s.get("teacherNum"))
                .put("useResTeacherCnt", s.get("useResTeaCnt")), stats);
    }

    // ---- teacher training: teachers.tsv lists the trained teachers of each school

    /** Schools, all teachers (teacherNum), trained and untrained ones, trained per level, child areas. */
    static Json teacherChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"));
        List<Row> trained = teachersOf(all);
        int teachers = sum(all, "teacherNum");
        Json rate = Json.obj()
                .put("schoolCnt", str(all.size()))
                .put("teacherCnt", str(teachers))
                .put("teacherTrainCnt", str(trained.size()))
                .put("teacherNoTrainCnt", str(teachers - trained.size()));
        Json childList = Data.childList(r.param("areaCode"), "", (row, schools) -> {
            int[] n = levels(teachersOf(schools));
            row.put("teacherCnt", str(sum(schools, "teacherNum")))
                    .put("nationalLevelTeacherCnt", str(n[0]))
                    .put("proviceLevelTeacherCnt", str(n[1]))
                    .put("cityLevelTeacherCnt", str(n[2]))
                    .put("countyLevelTeacherCnt", str(n[3]));
        });
        return Json.obj()
                .put("TeacherTrainingRatePieData", rate)
                .put("teacherTrainingLevelPieData", putLevels(Json.obj(), trained))
                .put("childList", childList);
    }

    /** Schools with their teachers and trained teachers per level; filters queryDeviceType, querySchoolName, isDirect. */
    static Json teacherSchoolList(Request r) {
        List<Row> all = search(r);
        Json stats = putLevels(Json.obj()
                .put("schoolCnt", str(all.size()))
                .put("teacherCnt", str(sum(all, "teacherNum"))), teachersOf(all));
        return page(r, all, s -> s, s -> putLevels(Json.obj()
                .put("teacherCnt", s.get("teacherNum")), Data.teachersOf(s.get("schoolId"))), stats);
    }

    /**
     * Trained teachers of the schools matching querySchoolName and isDirect, whose name contains
     * queryTeacherName and whose trainTime (yyyy-MM) lies within queryBeginTime..queryEndTime
     * (either bound may be empty). The row's teacherCnt is the teacher's name, as the row shows it.
     */
    static Json teacherList(Request r) {
        String begin = r.param("queryBeginTime").trim();
        String end = r.param("queryEndTime").trim();
        List<Row> found = new ArrayList<Row>();
        Set<String> schoolIds = new HashSet<String>();
        for (Row t : teachersOf(search(r))) {
            String time = t.get("trainTime");
            if (Data.contains(r.param("queryTeacherName"), t.get("teacherName"))
                    && (begin.isEmpty() || time.compareTo(begin) >= 0)
                    && (end.isEmpty() || time.compareTo(end) <= 0)) {
                found.add(t);
                schoolIds.add(t.get("schoolId"));
            }
        }
        Json stats = putLevels(Json.obj()
                .put("schoolCnt", str(schoolIds.size()))
                .put("teacherCnt", str(found.size())), found);
        return page(r, found, t -> Data.school(t.get("schoolId")), t -> Json.obj()
                .put("teacherCnt", t.get("teacherName"))
                .put("live", t.get("trainLevel"))
                .put("dateTime", t.get("trainTime")), stats);
    }
}
