// Stand-in statistics server (stubs/stats-server): sign-in, properties, area tree, notices,
// school detail and the news feed.
package statsserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import statsserver.Data.Row;

final class CoreEndpoints {
    private CoreEndpoints() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put(StatsServer.LOGIN, CoreEndpoints::login);
        routes.put(StatsServer.BASE + "properties/properties_data.jsp", CoreEndpoints::properties);
        routes.put(StatsServer.BASE + "properties/area_tree.jsp", CoreEndpoints::areaTree);
        routes.put(StatsServer.BASE + "note/note_list.jsp", CoreEndpoints::noteList);
        routes.put(StatsServer.BASE + "note/note_view.jsp", CoreEndpoints::noteView);
        routes.put(StatsServer.BASE + "schoolLink/school_info.jsp", CoreEndpoints::schoolInfo);
        routes.put(StatsServer.FEED, CoreEndpoints::feed);
    }

    /** result "1" with areaCode and a new sessionId, or "0" for a wrong user or password. */
    static Json login(Request r) {
        for (Row u : Data.users) {
            if (u.get("loginName").equals(r.param("loginName")) && u.get("password").equals(r.param("password"))) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                StatsServer.sessions.put(sessionId, u.get("loginName"));
                return Json.obj().put("result", "1").put("areaCode", u.get("areaCode")).put("sessionId", sessionId);
            }
        }
        return Json.obj().put("result", "0");
    }

    /** Each property list of properties.tsv by its name. */
    static Json properties(Request r) {
        Json answer = Json.obj();
        List<String> names = new ArrayList<String>();
        for (Row p : Data.properties) {
            if (!names.contains(p.get("list"))) names.add(p.get("list"));
        }
        for (String name : names) {
            Json list = Json.arr();
            for (Row p : Data.property(name)) {
                Json entry = Json.obj()
                        .put("propertyKey", p.get("propertyKey"))
                        .put("propertyValue", p.get("propertyValue"))
                        .put("groupKey", p.get("groupKey"));
                if (!p.get("gbType").isEmpty()) entry.put("gbType", p.get("gbType"));
                list.add(entry);
            }
            answer.put(name, list);
        }
        return answer;
    }

    /** The requested area, the areas above it up to the root and everything below it. */
    static Json areaTree(Request r) {
        String code = r.param("areaCode");
        Json list = Json.arr();
        for (Row a : Data.areas) {
            String node = a.get("nodeCode");
            if (isAbove(node, code) || Data.under(node, code)) {
                list.add(Json.obj()
                        .put("aid", a.get("aid"))
                        .put("nodeName", a.get("nodeName"))
                        .put("nodeCode", node)
                        .put("parentCode", a.get("parentCode"))
                        .put("nationalCode", a.get("nationalCode")));
            }
        }
        return list;
    }

    /** node is the root or a proper code prefix of code. */
    private static boolean isAbove(String node, String code) {
        return node.equals("-1") || (code.startsWith(node) && !code.equals(node));
    }

    /** The notices of the area and of the areas above it, newest first, a page at a time. */
    static Json noteList(Request r) {
        String code = r.param("areaCode");
        List<Row> all = new ArrayList<Row>();
        for (Row n : Data.notices) {
            if (n.get("areaCode").equals(code) || isAbove(n.get("areaCode"), code)) all.add(n);
        }
        all.sort(Comparator.comparing((Row n) -> n.get("creTime")).reversed());
        int pageNo = Data.pageNo(r);
        Json list = Json.arr();
        for (Row n : Data.page(all, pageNo)) {
            list.add(Json.obj()
                    .put("id", n.get("id"))
                    .put("color", n.get("color"))
                    .put("title", n.get("title"))
                    .put("area", Data.areaName(n.get("areaCode")))
                    .put("creUserName", n.get("creUserName"))
                    .put("creTime", n.get("creTime"))
                    .put("content", n.get("content")));
        }
        return Json.obj().put("pageInfo", Data.pageInfo(all.size(), pageNo)).put("noteList", list);
    }

    /** One notice, or result "0" for an unknown noteId. */
    static Json noteView(Request r) {
        for (Row n : Data.notices) {
            if (n.get("id").equals(r.param("noteId"))) {
                return Json.obj()
                        .put("title", n.get("title"))
                        .put("creUserName", n.get("creUserName"))
                        .put("creTime", n.get("creTime"))
                        .put("content", n.get("content"));
            }
        }
        return Json.obj().put("result", "0");
    }

    /** The detail dialog of one school: its fields, the jxd part and the tb part. */
    static Json schoolInfo(Request r) {
        Row s = Data.school(r.param("schoolId"));
        if (s == null) return Json.obj().put("result", "0");

        Json trainTeachers = null;
        for (Row t : Data.teachersOf(s.get("schoolId"))) {
            if (trainTeachers == null) trainTeachers = Json.arr();
            trainTeachers.add(Json.obj()
                    .put("teacherName", t.get("teacherName"))
                    .put("trainLevel", t.get("trainLevel"))
                    .put("trainTime", t.get("trainTime")));
        }
        Json jxd = Json.obj()
                .put("deviceType", Data.label(s.get("deviceType")))
                .put("isSetup", Data.status(s.get("isSetup"), "已安装", "未安装", "未填报"))
                .put("isReceiveRes", Data.status(s.get("isReceive"), "已接收", "未接收", "未知"))
                .put("useResTeaCnt", s.get("useResTeaCnt"));
        if (trainTeachers != null) jxd.put("trainTeachers", trainTeachers);

        Json tb = Json.obj()
                .put("isSchoolnet", Data.status(s.get("intranet"), "已接入", "未接入", "未填报"))
                .put("classroomCnt", s.get("classroomCnt"))
                .put("bandwidth", Data.label(s.get("bandwidth")))
                .put("operator", Data.label(s.get("operator")))
                .put("classroomJCnt", s.get("classroomJCnt"))
                .put("classroomZnt", s.get("classroomZCnt"))
                .put("classroomJNnt", s.get("classroomJNCnt"))
                .put("classroomZNnt", s.get("classroomZNCnt"))
                .put("usePlatform", Data.status(s.get("usePlatform"), "是", "否", "未填报"))
                .put("platformUrl", s.get("platformUrl"))
                .put("schoolSpaceCnt", s.get("schoolSpaceCnt"))
                .put("teacherSpaceCnt", s.get("teacherSpaceCnt"))
                .put("studentSpaceCnt", s.get("studentSpaceCnt"))
                .put("lastTbTime", s.get("lastTbTime"))
                .put("tbUser", s.get("tbUser"));

        return Json.obj()
                .put("schoolName", s.get("schoolName"))
                .put("areaName", Data.areaPath(s.get("areaCode")))
                .put("contractUser", s.get("contractUser"))
                .put("contractMobile", s.get("contractMobile"))
                .put("qq", s.get("qq"))
                .put("schoolType", Data.label(s.get("schoolType")))
                .put("schoolAddress", s.get("schoolAddress"))
                .put("zipCode", s.get("zipCode"))
                .put("classNum", s.get("classNum"))
                .put("teacherNum", s.get("teacherNum"))
                .put("studentNum", s.get("studentNum"))
                .put("jxd", jxd)
                .put("tb", tb);
    }

    /** The news feed, newest first. */
    static Json feed(Request r) {
        List<Row> all = new ArrayList<Row>(Data.news);
        all.sort(Comparator.comparing((Row n) -> n.get("creTime")).reversed());
        Json list = Json.arr();
        for (Row n : all) {
            list.add(Json.obj()
                    .put("id", n.get("id"))
                    .put("title", n.get("title"))
                    .put("content", n.get("content"))
                    .put("creUserName", n.get("creUserName"))
                    .put("creTime", n.get("creTime"))
                    .put("url", n.get("url")));
        }
        return Json.obj().put("newsList", list);
    }
}
