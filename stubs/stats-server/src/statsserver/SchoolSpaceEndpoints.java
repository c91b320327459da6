// Stand-in statistics server (stubs/stats-server): the school group (campus network, multimedia
// classrooms) and the space group (platforms, spaces), charts and school lists, computed from
// schools.tsv for the requested area and filters.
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

final class SchoolSpaceEndpoints {
    private SchoolSpaceEndpoints() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put(StatsServer.BASE + "schoolLink/wlxxt_xyw_chart.jsp", SchoolSpaceEndpoints::campusChart);
        routes.put(StatsServer.BASE + "schoolLink/wlxxt_xyw_list.jsp", SchoolSpaceEndpoints::campusList);
        routes.put(StatsServer.BASE + "multimedia/zybbt_dmtjs_chart.jsp", SchoolSpaceEndpoints::mediaChart);
        routes.put(StatsServer.BASE + "multimedia/zybbt_dmtjs_school.jsp", SchoolSpaceEndpoints::mediaList);
        routes.put(StatsServer.BASE + "peopleLink/kjrrt_ptjs_chart.jsp", SchoolSpaceEndpoints::platformChart);
        routes.put(StatsServer.BASE + "peopleLink/kjrrt_ptjs_list.jsp", SchoolSpaceEndpoints::platformList);
        routes.put(StatsServer.BASE + "peopleLink/kjrrt_kjyy_chart.jsp", SchoolSpaceEndpoints::spaceChart);
        routes.put(StatsServer.BASE + "peopleLink/kjrrt_kjyy_list.jsp", SchoolSpaceEndpoints::spaceList);
    }

    // ---- shared helpers

    /** Counts of a 1/0/2 column under the keys isIntranet, notIntranet and uninit, as digit strings. */
    private static void status(Json row, List<Row> schools, String column) {
        row.put("isIntranet", String.valueOf(count(schools, column, "1")))
                .put("notIntranet", String.valueOf(count(schools, column, "0")))
                .put("uninit", String.valueOf(count(schools, column, "2")));
    }

    /** The list pages' common filters: area, school type (param typeParam), name search and isDirect. */
    private static List<Row> search(Request r, String typeParam) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : Data.schoolsUnder(r.param("areaCode"), r.param(typeParam))) {
            if (Data.contains(r.param("schoolName"), s.get("schoolName")) && Data.direct(r.param("isDirect"), s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** One page of rows with its pageInfo; statisticalData is added by the caller. */
    private static Json page(Request r, List<Row> all, String listKey, Function<Row, Json> rowOf) {
        int pageNo = Data.pageNo(r);
        Json list = Json.arr();
        for (Row s : Data.page(all, pageNo)) {
            list.add(rowOf.apply(s)
                    .put("schoolId", s.get("schoolId"))
                    .put("schoolName", s.get("schoolName"))
                    .put("areaName", Data.areaName(s.get("areaCode")))
                    .put("schoolType", Data.label(s.get("schoolType"))));
        }
        return Json.obj().put("pageInfo", Data.pageInfo(all.size(), pageNo)).put(listKey, list);
    }

    // ---- campus network

    /**
     * Network access (column intranet), operator shares, the twelve bandwidth buckets of the
     * schoolnetBandwidthList and the child areas, for the area's schools of querySchoolType.
     */
    static Json campusChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"), r.param("querySchoolType"));
        Json intranetStat = Json.obj()
                .put("isIntranet", count(all, "intranet", "1"))
                .put("notIntranet", count(all, "intranet", "0"))
                .put("uninit", count(all, "intranet", "2"));
        Json operators = Json.obj();
        for (Row p : Data.property("operatorList")) {
            int n = 0;
            for (Row s : all) {
                if (Data.hasOperator(s, p.get("propertyKey"))) n++;
            }
            operators.put(p.get("propertyKey"), n);
        }
        Json bandwidths = Json.arr();
        for (Row p : Data.property("schoolnetBandwidthList")) {
            bandwidths.add(count(all, "bandwidth", p.get("propertyKey")));
        }
        Json childList = Data.childList(r.param("areaCode"), r.param("querySchoolType"), (row, schools) -> {
            status(row, schools, "intranet");
            row.put("bandwidth", commonBandwidth(schools));
        });
        return Json.obj()
                .put("currentAreaData", Json.obj().put("downSchoolCnt", all.size()))
                .put("pieData", Json.obj()
                        .put("intranetStat", intranetStat)
                        .put("operators", operators)
                        .put("bandwidths", bandwidths))
                .put("childList", childList);
    }

    /** The label of the bandwidth most connected schools have (first in list order on a tie), or "". */
    private static String commonBandwidth(List<Row> schools) {
        String best = "";
        int bestCount = 0;
        for (Row p : Data.property("schoolnetBandwidthList")) {
            int n = 0;
            for (Row s : schools) {
                if (s.get("intranet").equals("1") && s.get("bandwidth").equals(p.get("propertyKey"))) n++;
            }
            if (n > bestCount) {
                best = p.get("propertyValue");
                bestCount = n;
            }
        }
        return best;
    }

    /** Filters schoolType, intranet (1/0/2), bandwidth and operator keys, schoolName, isDirect. */
    static Json campusList(Request r) {
        List<Row> all = new ArrayList<Row>();
        String operator = r.param("operator");
        for (Row s : search(r, "schoolType")) {
            if (Data.match(r.param("intranet"), s.get("intranet"))
                    && Data.match(r.param("bandwidth"), s.get("bandwidth"))
                    && (Data.match(operator, "") || Data.hasOperator(s, operator))) {
                all.add(s);
            }
        }
        Set<String> areas = new HashSet<String>();
        for (Row s : all) areas.add(s.get("areaCode"));
        Json answer = page(r, all, "resultList", s -> {
            Json row = Json.obj()
                    .put("schoolnet", Data.status(s.get("intranet"), "已接入", "未接入", "未填报"))
                    .put("bandwidth", Data.label(s.get("bandwidth")))
                    .put("intranet", Data.label(s.get("intranetBandwidth")));
            for (Row p : Data.property("operatorList")) {
                row.put(p.get("propertyKey"), Data.hasOperator(s, p.get("propertyKey")) ? "是" : "否");
            }
            return row;
        });
        return answer.put("statisticalData", Json.obj()
                .put("areaCnt", String.valueOf(areas.size()))
                .put("schoolCnt", String.valueOf(all.size()))
                .put("teacherCnt", String.valueOf(sum(all, "teacherNum")))
                .put("studentCnt", String.valueOf(sum(all, "studentNum"))));
    }

    // ---- multimedia classrooms (J interactive, Z display, JN/ZN of them networked)

    /** pieData over the area's schools, currentAreaData over its directly managed ones, childList. */
    static Json mediaChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"), r.param("querySchoolType"));
        List<Row> direct = new ArrayList<Row>();
        for (Row s : all) {
            if (Data.direct("1", s)) direct.add(s);
        }
        Json childList = Data.childList(r.param("areaCode"), r.param("querySchoolType"), (row, schools) -> {
            int rooms = sum(schools, "classroomCnt");
            int j = sum(schools, "classroomJCnt");
            int z = sum(schools, "classroomZCnt");
            row.put("schoolCnt", String.valueOf(schools.size()))
                    .put("tbSchoolCnt", String.valueOf(count(schools, "isTb", "1")))
                    .put("stClassroomCnt", String.valueOf(rooms))
                    .put("stClassroomMCnt", String.valueOf(j))
                    .put("stClassroomZCnt", String.valueOf(z))
                    .put("stClassroomNCnt", String.valueOf(rooms - j - z));
        });
        return Json.obj()
                .put("pieData", classrooms(all))
                .put("currentAreaData", classrooms(direct))
                .put("childList", childList);
    }

    private static Json classrooms(List<Row> schools) {
        return Json.obj()
                .put("schoolCnt", schools.size())
                .put("stClassroomCnt", sum(schools, "classroomCnt"))
                .put("stClassroomMCnt", sum(schools, "classroomJCnt"))
                .put("stClassroomMnCnt", sum(schools, "classroomJNCnt"))
                .put("stClassroomZMCnt", sum(schools, "classroomZCnt"))
                .put("stClassroomZMnCnt", sum(schools, "classroomZNCnt"));
    }

    /** Filters querySchoolType, schoolName, isDirect. */
    static Json mediaList(Request r) {
        List<Row> all = search(r, "querySchoolType");
        Json answer = page(r, all, "schoolList", s -> Json.obj()
                .put("stClassroomCnt", s.get("classroomCnt"))
                .put("stClassroomMCnt", s.get("classroomJCnt"))
                .put("stClassroomZCnt", s.get("classroomZCnt"))
                .put("isTB", s.get("isTb")));
        return answer.put("statisticalData", Json.obj()
                .put("schoolCnt", String.valueOf(all.size()))
                .put("teacherCnt", String.valueOf(sum(all, "teacherNum")))
                .put("studentCnt", String.valueOf(sum(all, "studentNum")))
                .put("classRoomCnt", String.valueOf(sum(all, "classroomCnt")))
                .put("classRoomMCnt", String.valueOf(sum(all, "classroomJCnt")))
                .put("classRoomZCnt", String.valueOf(sum(all, "classroomZCnt"))));
    }

    // ---- platforms

    /** Platform use (column usePlatform) and, of the users, the count per platformLevelList key. */
    static Json platformChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"), r.param("querySchoolType"));
        Json pic = Json.obj();
        status(pic, all, "usePlatform");
        Json text = Json.obj().put("totalSchool", String.valueOf(all.size()));
        for (Row p : Data.property("platformLevelList")) {
            int n = 0;
            for (Row s : all) {
                if (s.get("usePlatform").equals("1") && s.get("platformLevel").equals(p.get("propertyKey"))) n++;
            }
            text.put(p.get("propertyKey"), n);
        }
        return Json.obj()
                .put("pieData", Json.obj().put("pic", pic).put("text", text))
                .put("childList", Data.childList(r.param("areaCode"), r.param("querySchoolType"), (row, schools) -> status(row, schools, "usePlatform")));
    }

    /** The platform and space lists: schoolType, platformLevel key, platform (name search), schoolName, isDirect. */
    private static List<Row> platformSearch(Request r) {
        List<Row> list = new ArrayList<Row>();
        for (Row s : search(r, "schoolType")) {
            if (Data.match(r.param("platformLevel"), s.get("platformLevel"))
                    && Data.contains(r.param("platform"), s.get("platformName"))) {
                list.add(s);
            }
        }
        return list;
    }

    private static Json platformPage(Request r, List<Row> all) {
        return page(r, all, "resultList", s -> Json.obj()
                .put("teacherCnt", s.get("teacherNum"))
                .put("teacherSpaceCnt", s.get("teacherSpaceCnt"))
                .put("studentCnt", s.get("studentNum"))
                .put("studentSpaceCnt", s.get("studentSpaceCnt"))
                .put("platformUrl", s.get("platformUrl"))
                .put("platformLevel", Data.label(s.get("platformLevel"))));
    }

    static Json platformList(Request r) {
        List<Row> all = platformSearch(r);
        return platformPage(r, all).put("statisticalData", Json.obj()
                .put("schoolCnt", String.valueOf(all.size()))
                .put("teacherCnt", String.valueOf(sum(all, "teacherNum")))
                .put("studentCnt", String.valueOf(sum(all, "studentNum"))));
    }

    // ---- spaces: opened / not opened among schools that filed their report (isTb 1), not entered for the rest

    static Json spaceChart(Request r) {
        List<Row> all = Data.schoolsUnder(r.param("areaCode"), r.param("querySchoolType"));
        int[][] n = spaces(all);
        Json pieData = Json.obj();
        for (int i = 0; i < 3; i++) {
            pieData.put(String.valueOf(i + 1), Json.obj()
                    .put("isIntranet", n[i][0]).put("notIntranet", n[i][1]).put("uninit", n[i][2]));
        }
        Json childList = Data.childList(r.param("areaCode"), r.param("querySchoolType"), (row, schools) -> {
            int[][] c = spaces(schools);
            String[] who = {"School", "Teacher", "Student"};
            for (int i = 0; i < 3; i++) {
                row.put("is" + who[i], String.valueOf(c[i][0]))
                        .put("no" + who[i], String.valueOf(c[i][1]))
                        .put("un" + who[i], String.valueOf(c[i][2]));
            }
        });
        return Json.obj().put("pieData", pieData).put("childList", childList);
    }

    /**
     * {opened, not opened, not entered} for schools (schoolSpaceCnt 1 or 0), teachers and
     * students (space counts against teacherNum / studentNum); a school without a report counts
     * with all its people as not entered.
     */
    private static int[][] spaces(List<Row> schools) {
        int[][] n = new int[3][3];
        for (Row s : schools) {
            if (s.get("isTb").equals("1")) {
                n[0][s.num("schoolSpaceCnt") > 0 ? 0 : 1]++;
                n[1][0] += s.num("teacherSpaceCnt");
                n[1][1] += s.num("teacherNum") - s.num("teacherSpaceCnt");
                n[2][0] += s.num("studentSpaceCnt");
                n[2][1] += s.num("studentNum") - s.num("studentSpaceCnt");
            } else {
                n[0][2]++;
                n[1][2] += s.num("teacherNum");
                n[2][2] += s.num("studentNum");
            }
        }
        return n;
    }

    static Json spaceList(Request r) {
        List<Row> all = platformSearch(r);
        return platformPage(r, all).put("statisticalData", Json.obj()
                .put("schoolCnt", String.valueOf(all.size()))
                .put("teacherCnt", String.valueOf(sum(all, "teacherNum")))
                .put("teacherSpaceCnt", String.valueOf(sum(all, "teacherSpaceCnt")))
                .put("studentCnt", String.valueOf(sum(all, "studentNum")))
                .put("studentSpaceCnt", String.valueOf(sum(all, "studentSpaceCnt"))));
    }
}
