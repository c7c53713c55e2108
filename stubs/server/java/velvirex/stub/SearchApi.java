// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.V2;
import static velvirex.stub.StubServer.map;

/** The home tab (profile), favourites, search history, suggestions and the salon search. */
final class SearchApi {
    private final StubServer s;
    private final Store st;

    SearchApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("GET", V1 + "/profile", AUTH, this::profile);
        s.route("POST", V1 + "/profile/favourite", AUTH, r -> {
            int id = (int) StubServer.num(r.json(), "id", 0);
            st.salon(id);
            if (StubServer.bool(r.json(), "add"))
                r.user.favourites.add(id);
            else
                r.user.favourites.remove(id);
            return map("isFavourite", r.user.favourites.contains(id));
        });
        s.route("GET", V1 + "/profile/searchhistory", AUTH, this::history);
        s.route("GET", V1 + "/search/suggestion", AUTH, this::suggestion);
        s.route("GET", V2 + "/search/biz", AUTH, this::search);
    }

    /** A salon as the lists (home, search) show it; rowId is its place in the id order used by search. */
    Map<String, Object> row(Store.Salon x) {
        return map("id", x.id, "rowId", String.valueOf(x.id), "imageUrl", s.image("salon", x.id + "-1"), "name", x.name,
                "address", x.cityName + "، " + x.addressStreet, "reviewCount", st.approved(x.id).size(), "rate", st.rate(x.id));
    }

    private Object profile(StubServer.Req r) {
        List<Object> offers = new ArrayList<>(), favourites = new ArrayList<>();
        for (Store.Salon x : st.salons.values())
            if (x.special)
                offers.add(row(x));
        for (int id : r.user.favourites)
            favourites.add(row(st.salon(id)));
        return map("specialOffers", offers, "favourites", favourites, "firstAppointment", s.booking.firstAppointment(r.user, 0));
    }

    /** The user's recent searches and the most booked service names. */
    private Object history(StubServer.Req r) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Store.Appt a : st.appts)
            for (Store.Line l : a.lines)
                count.merge(l.name, 1, Integer::sum);
        List<String> names = new ArrayList<>(count.keySet());
        names.sort((a, b) -> count.get(b) - count.get(a));
        Set<String> popular = new LinkedHashSet<>(names);
        for (Store.Salon x : st.salons.values())
            for (Store.Service sv : x.services)
                popular.add(sv.name);
        return map("history", r.user.history, "services", new ArrayList<>(popular).subList(0, Math.min(8, popular.size())));
    }

    private Object suggestion(StubServer.Req r) {
        String f = r.q("filter").toLowerCase();
        Set<String> services = new LinkedHashSet<>(), bizs = new LinkedHashSet<>();
        if (!f.isEmpty())
            for (Store.Salon x : st.salons.values()) {
                if (x.name.toLowerCase().contains(f) && bizs.size() < 6)
                    bizs.add(x.name);
                for (Store.Service sv : x.services)
                    if (sv.name.toLowerCase().contains(f) && services.size() < 6)
                        services.add(sv.name);
            }
        List<Object> sv = new ArrayList<>(), bz = new ArrayList<>();
        services.forEach(n -> sv.add(map("name", n)));
        bizs.forEach(n -> bz.add(map("name", n)));
        return map("services", sv, "bizs", bz);
    }

    /**
     * ForMale/ForFemale/ForChilds=true, ServiceTypeId, SearchText, the map box (1 = south-west, 2 = north-east),
     * StartDate/EndDate (Jalali) with Time (1 morning, 2 afternoon, 3 night): salons with a free slot then,
     * LoadServiceTypes, startId = the last rowId.
     */
    private Object search(StubServer.Req r) {
        String text = r.q("SearchText").toLowerCase(), type = r.q("ServiceTypeId");
        if (!text.isEmpty()) {
            r.user.history.remove(r.q("SearchText"));
            r.user.history.addFirst(r.q("SearchText"));
            while (r.user.history.size() > 10)
                r.user.history.removeLast();
        }
        double lat1 = d(r.q("Latitude1"), -90), lng1 = d(r.q("Longitude1"), -180), lat2 = d(r.q("Latitude2"), 90), lng2 = d(r.q("Longitude2"), 180);
        int from = (int) d(r.q("StartDate"), 0), to = (int) d(r.q("EndDate"), from), part = (int) d(r.q("Time"), 0);
        List<Store.Salon> matched = new ArrayList<>(), all = new ArrayList<>();
        for (Store.Salon x : st.salons.values()) {
            if ("true".equalsIgnoreCase(r.q("ForMale")) && !x.forMale || "true".equalsIgnoreCase(r.q("ForFemale")) && !x.forFemale
                    || "true".equalsIgnoreCase(r.q("ForChilds")) && !x.forChilds)
                continue;
            if (x.latitude < lat1 || x.latitude > lat2 || x.longitude < lng1 || x.longitude > lng2)
                continue;
            if (!text.isEmpty() && !mentions(x, text))
                continue;
            if (from != 0 && !free(x, from, Math.max(from, to), part, ""))
                continue;
            matched.add(x);
            if (type.isEmpty() || offers(x, type) && (from == 0 || free(x, from, Math.max(from, to), part, type)))
                all.add(x);
        }
        List<Store.Salon> page = StubServer.after(all, r.q("startId"), x -> String.valueOf(x.id));
        List<Object> items = new ArrayList<>();
        for (Store.Salon x : page)
            items.add(row(x));
        Map<String, Object> res = StubServer.page(items, StubServer.hasMore(all, page));
        if ("true".equalsIgnoreCase(r.q("LoadServiceTypes"))) {
            List<Object> types = new ArrayList<>();
            for (Store.Named t : st.data.serviceTypes)
                for (Store.Salon x : matched)
                    if (offers(x, String.valueOf(t.id))) {
                        types.add(map("id", t.id, "name", t.name, "title", t.name));
                        break;
                    }
            res.put("serviceTypes", types);
        }
        return res;
    }

    private static double d(String v, double def) {
        try {
            return v.isEmpty() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean mentions(Store.Salon x, String text) {
        if ((x.name + " " + x.cityName + " " + x.addressStreet).toLowerCase().contains(text))
            return true;
        for (Store.Service sv : x.services)
            if (sv.name.toLowerCase().contains(text))
                return true;
        return false;
    }

    private static boolean offers(Store.Salon x, String type) {
        for (Store.Service sv : x.services)
            if (String.valueOf(sv.serviceTypeId).equals(type))
                return true;
        return false;
    }

    /** A free start time for some service (of that type) between the two Jalali days, in that part of day. */
    private boolean free(Store.Salon x, int from, int to, int part, String type) {
        LocalDate d = Dates.gregorian(from), end = Dates.gregorian(to);
        for (int n = 0; n < 31 && !d.isAfter(end); n++, d = d.plusDays(1))
            for (Store.Service sv : x.services) {
                if (!type.isEmpty() && !String.valueOf(sv.serviceTypeId).equals(type))
                    continue;
                for (int[] slot : s.booking.slots(x, sv, Dates.jalali(d), 0, null))
                    if (part == 0 || part == 1 && slot[0] < 12 * 60 || part == 2 && slot[0] >= 12 * 60 && slot[0] < 17 * 60
                            || part == 3 && slot[0] >= 17 * 60)
                        return true;
            }
        return false;
    }
}
