// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.map;

/** The salon page: summary, services, details, portfolio and likes, reviews and the user's own reviews. */
final class SalonApi {
    private final StubServer s;
    private final Store st;

    SalonApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("GET", V1 + "/biz/summary/{idOrCode}", AUTH, this::summary);
        s.route("GET", V1 + "/service/list/{id}", AUTH, this::services);
        s.route("GET", V1 + "/biz/detail/{id}", AUTH, this::detail);
        s.route("GET", V1 + "/portfolio/list/{id}", AUTH, this::portfolio);
        s.route("POST", V1 + "/portfolio/favourite", AUTH, this::like);
        s.route("GET", V1 + "/comment/list", AUTH, this::comments);
        s.route("GET", V1 + "/comment/user/list", AUTH, this::userComments);
        s.route("POST", V1 + "/comment/create", AUTH, this::create);
        s.route("PUT", V1 + "/comment/update", AUTH, this::update);
    }

    /** The salon's link, as the app's salon deep link declares it: its last segment is the share code. */
    static String link(Store.Salon x) {
        return "velvirex://salon/" + x.shareCode;
    }

    private Object summary(StubServer.Req r) {
        Store.Salon x = null;
        for (Store.Salon c : st.salons.values())
            if (String.valueOf(c.id).equals(r.p(1)) || r.p(1).equalsIgnoreCase(c.shareCode))
                x = c;
        if (x == null)
            throw new StubServer.Fail(404, "سالن پیدا نشد");
        List<Object> images = new ArrayList<>();
        for (int i = 1; i <= x.images; i++)
            images.add(s.image("salon", x.id + "-" + i));
        return map("id", x.id, "shareText", x.name + "\n" + link(x), "name", x.name, "isFavourite", r.user.favourites.contains(x.id),
                "cityName", x.cityName, "addressStreet", x.addressStreet, "reviewCount", st.approved(x.id).size(),
                "rate", st.rate(x.id), "images", images);
    }

    private Object services(StubServer.Req r) {
        Store.Salon x = st.salon(r.pi(1));
        List<Object> services = new ArrayList<>();
        for (Store.Service sv : x.services)
            services.add(map("id", sv.id, "serviceId", sv.serviceId, "name", sv.name, "order", sv.order, "categoryId", sv.categoryId,
                    "duration", sv.duration, "priceType", sv.priceType, "price", sv.price, "prepayment", sv.prepayment));
        return map("firstAppointment", s.booking.firstAppointment(r.user, x.id), "categories", x.categories, "services", services);
    }

    Map<String, Object> staff(Store.Staff p) {
        return map("id", p.id, "fullName", p.fullName, "imageUrl", s.image("staff", p.id), "jobTitle", p.jobTitle);
    }

    private Object detail(StubServer.Req r) {
        Store.Salon x = st.salon(r.pi(1));
        List<Object> staffs = new ArrayList<>();
        for (Store.Staff p : x.staffs)
            staffs.add(staff(p));
        return map("name", x.name, "logo", s.image("logo", x.id), "cityName", x.cityName, "addressStreet", x.addressStreet,
                "reviewCount", st.approved(x.id).size(), "rate", st.rate(x.id), "about", x.about,
                "workingHourDescription", x.workingHourDescription, "latitude", x.latitude, "longitude", x.longitude,
                "phoneNumber", x.phoneNumber, "staffs", staffs, "socialLinkList", x.socialLinks, "workingHours", x.workingHours);
    }

    private Object portfolio(StubServer.Req r) {
        Store.Salon x = st.salon(r.pi(1));
        List<Object> items = new ArrayList<>();
        for (Store.Portfolio p : x.portfolio)
            items.add(map("id", p.id, "description", p.description, "image", s.image("portfolio", p.id), "likeCount", st.likes(p),
                    "isLiked", r.user.likes.contains(p.id)));
        return map("shareText", x.name + "\n" + link(x), "items", items);
    }

    private Object like(StubServer.Req r) {
        int id = (int) StubServer.num(r.json(), "id", 0);
        for (Store.Salon x : st.salons.values())
            for (Store.Portfolio p : x.portfolio)
                if (p.id == id) {
                    if (StubServer.bool(r.json(), "add"))
                        r.user.likes.add(id);
                    else
                        r.user.likes.remove(id);
                    return map("likeCount", st.likes(p));
                }
        throw new StubServer.Fail(404, "پیدا نشد");
    }

    private Map<String, Object> comment(Store.Comment c) {
        Store.User u = st.user(c.userId);
        return map("id", c.id, "name", c.name, "image", u != null && u.imageUrl != null ? u.imageUrl : s.image("avatar", c.id),
                "rate", c.rate, "date", Dates.text(Dates.day(c.at)), "content", c.content,
                "entityId", String.valueOf(c.id), "bizId", c.bizId, "status", c.status);
    }

    private Store.Comment mine(Store.User u, int bizId) {
        for (Store.Comment c : st.comments)
            if (c.userId == u.id && c.bizId == bizId)
                return c;
        return null;
    }

    /** ?id=<bizId>&startId=<last review id>: approved reviews, newest first; the rate summary on the first page. */
    private Object comments(StubServer.Req r) {
        int bizId = 0;
        try {
            bizId = Integer.parseInt(r.q("id"));
        } catch (NumberFormatException ignored) {
        }
        Store.Salon x = st.salon(bizId);
        List<Store.Comment> all = st.approved(x.id);
        List<Store.Comment> page = StubServer.after(all, r.q("startId"), c -> String.valueOf(c.id));
        List<Object> items = new ArrayList<>();
        for (Store.Comment c : page)
            items.add(comment(c));
        Map<String, Object> res = StubServer.page(items, StubServer.hasMore(all, page));
        res.put("hasComment", mine(r.user, x.id) != null);
        res.put("logo", s.image("logo", x.id));
        if (r.q("startId").isEmpty()) {
            int[] n = new int[6];
            for (Store.Comment c : all)
                n[(int) Math.max(1, Math.min(5, Math.round(c.rate)))]++;
            res.put("rates", map("rate5Count", n[5], "rate4Count", n[4], "rate3Count", n[3], "rate2Count", n[2], "rate1Count", n[1],
                    "rate", st.rate(x.id), "rateCount", all.size()));
        }
        return res;
    }

    /**
     * ?startId=<last entityId>: first a status 4 row for each salon the user has been served at but not reviewed,
     * then the user's reviews (1 awaiting approval, 2 approved, 3 rejected), newest first.
     */
    private Object userComments(StubServer.Req r) {
        List<Map<String, Object>> all = new ArrayList<>();
        Set<Integer> visited = new LinkedHashSet<>();
        for (Store.Appt a : st.appts)
            if (a.userId == r.user.id && a.status == 2)
                visited.add(a.bizId);
        for (int bizId : visited)
            if (mine(r.user, bizId) == null) {
                Store.Salon x = st.salon(bizId);
                all.add(map("id", 0, "bizId", x.id, "name", x.name, "image", s.image("logo", x.id), "rate", 0, "date", "",
                        "content", "", "entityId", "b" + x.id, "status", 4));
            }
        List<Store.Comment> own = new ArrayList<>();
        for (Store.Comment c : st.comments)
            if (c.userId == r.user.id)
                own.add(c);
        own.sort((a, b) -> b.id - a.id);
        for (Store.Comment c : own) {
            Map<String, Object> m = comment(c);
            Store.Salon x = st.salon(c.bizId);
            m.put("name", x.name);
            m.put("image", s.image("logo", x.id));
            all.add(m);
        }
        List<Map<String, Object>> page = StubServer.after(all, r.q("startId"), m -> (String) m.get("entityId"));
        return StubServer.page(page, StubServer.hasMore(all, page));
    }

    private static String check(JsonObject o) {
        double rate = StubServer.dbl(o, "rate");
        String content = AccountApi.trim(StubServer.str(o, "content"));
        if (rate < 0.5 || rate > 5)
            return "لطفا امتیاز بدهید";
        return content.length() > 500 ? "متن نظر حداکثر ۵۰۰ نویسه است" : null;
    }

    /** {content, rate, bizId}: a new review awaiting approval; one per user and salon. */
    private Object create(StubServer.Req r) {
        JsonObject o = r.json();
        Store.Salon x = st.salon((int) StubServer.num(o, "bizId", 0));
        String bad = check(o);
        if (bad != null)
            return StubServer.Res.msg(400, bad);
        if (mine(r.user, x.id) != null)
            return StubServer.Res.msg(409, "شما پیش از این برای این سالن نظر داده اید");
        Store.Comment c = new Store.Comment();
        c.id = st.next();
        c.bizId = x.id;
        c.userId = r.user.id;
        c.name = r.user.fullName == null ? "کاربر" : r.user.fullName;
        c.status = 1;
        c.at = System.currentTimeMillis();
        c.rate = StubServer.dbl(o, "rate");
        c.content = AccountApi.trim(StubServer.str(o, "content"));
        st.comments.add(c);
        return map("id", c.id, "status", c.status);
    }

    /** {content, rate, id}: the owner edits; the review goes back to awaiting approval. */
    private Object update(StubServer.Req r) {
        JsonObject o = r.json();
        int id = (int) StubServer.num(o, "id", 0);
        for (Store.Comment c : st.comments)
            if (c.id == id) {
                if (c.userId != r.user.id)
                    return StubServer.Res.msg(403, "این نظر متعلق به شما نیست");
                String bad = check(o);
                if (bad != null)
                    return StubServer.Res.msg(400, bad);
                c.rate = StubServer.dbl(o, "rate");
                c.content = AccountApi.trim(StubServer.str(o, "content"));
                c.status = 1;
                c.at = System.currentTimeMillis();
                return map("id", c.id, "status", c.status);
            }
        return StubServer.Res.msg(404, "نظر پیدا نشد");
    }
}
