// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.map;
import static velvirex.stub.StubServer.num;
import static velvirex.stub.StubServer.str;

/**
 * Free times, booking and changing, the appointment lists and details, status checks, cancellation and reports.
 * Statuses: 1 confirmed, 2 done (checked out and settled), 3 cancelled by the client, 4 cancelled by the salon,
 * 5 client did not come, 9 awaiting prepayment. A booking's staff time is held while it is 1 or 9.
 */
final class BookingApi {
    private final StubServer s;
    private final Store st;

    BookingApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("POST", V1 + "/staff/listForService", AUTH, this::availability);
        s.route("POST", V1 + "/appointment/user/create", AUTH, this::create);
        s.route("PUT", V1 + "/appointment/user/update", AUTH, this::update);
        s.route("GET", V1 + "/appointment/user/list", AUTH, r -> map("old", list(r.user, true, ""), "future", list(r.user, false, "")));
        s.route("GET", V1 + "/appointment/user/more", AUTH, r -> list(r.user, "true".equalsIgnoreCase(r.q("old")), r.q("startId")));
        s.route("GET", V1 + "/appointment/user/detail/{id}", AUTH, r -> detail(own(r.user, r.pi(1))));
        s.route("POST", V1 + "/appointment/checkstatus", AUTH, this::checkStatus);
        s.route("POST", V1 + "/appointment/user/cancel/{id}", AUTH, this::cancel);
        s.route("POST", V1 + "/support/appointmentreport", AUTH, this::report);
    }

    Store.Appt own(Store.User u, int id) {
        Store.Appt a = st.appt(id);
        if (a == null || a.userId != u.id)
            throw new StubServer.Fail(404, "نوبت پیدا نشد");
        return a;
    }

    static LocalDateTime start(Store.Appt a) {
        int m = a.lines.get(0).start;
        return Dates.gregorian(a.day).atTime(m / 60, m % 60);
    }

    static boolean future(Store.Appt a) {
        return start(a).isAfter(LocalDateTime.now());
    }

    static boolean open(Store.Appt a) {
        return a.status == 1 || a.status == 9;
    }

    // ---- free times ----

    private boolean staffFree(Store.Salon x, int staffId, int day, int from, int to, int except, List<Store.Line> extra) {
        for (Store.Appt a : st.appts)
            if (a.bizId == x.id && a.day == day && a.id != except && open(a))
                for (Store.Line l : a.lines)
                    if (l.staffId == staffId && l.start < to && from < l.end)
                        return false;
        if (extra != null)
            for (Store.Line l : extra)
                if (l.staffId == staffId && l.start < to && from < l.end)
                    return false;
        return true;
    }

    /** Staff who do the service and are free for all of it from start, inside the salon's open hours. */
    List<Integer> freeStaff(Store.Salon x, Store.Service sv, int day, int start, int except, List<Store.Line> extra) {
        List<Integer> r = new ArrayList<>();
        boolean inside = false;
        for (int[] h : Store.hours(x, Dates.gregorian(day)))
            inside |= start >= h[0] && start + sv.duration <= h[1];
        if (inside)
            for (Store.Staff p : x.staffs)
                if (p.services.contains(sv.id) && staffFree(x, p.id, day, start, start + sv.duration, except, extra))
                    r.add(p.id);
        return r;
    }

    /** The service's free start times that day, none in the past: {minutes, staffId, staffId…}. */
    List<int[]> slots(Store.Salon x, Store.Service sv, int day, int except, List<Store.Line> extra) {
        List<int[]> r = new ArrayList<>();
        int now = Dates.nowOn(day);
        for (int[] h : Store.hours(x, Dates.gregorian(day)))
            for (int t = h[0]; t + sv.duration <= h[1]; t += x.slotMinutes)
                if (t > now) {
                    List<Integer> free = freeStaff(x, sv, day, t, except, extra);
                    if (!free.isEmpty())
                        r.add(slot(t, free));
                }
        return r;
    }

    private static int[] slot(int t, List<Integer> staff) {
        int[] a = new int[staff.size() + 1];
        a[0] = t;
        for (int i = 0; i < staff.size(); i++)
            a[i + 1] = staff.get(i);
        return a;
    }

    /**
     * {groupId?, bizId, startTime?, dayOfYear?, services:[{serviceId, timePriceId}]}: per service (same order) its
     * staff and free times. Service 0 gets every free time; each later one only the time the one before it ends
     * (chained from startTime, or from service 0's first free time). Without a day, the first day with room.
     */
    private Object availability(StubServer.Req r) {
        JsonObject o = r.json();
        Store.Salon x = st.salon((int) num(o, "bizId", 0));
        int except = (int) num(o, "groupId", 0);
        if (except != 0)
            own(r.user, except);
        List<Store.Service> services = new ArrayList<>();
        for (JsonElement e : StubServer.arr(o, "services")) {
            Store.Service sv = Store.service(x, (int) num(e.getAsJsonObject(), "timePriceId", 0));
            if (sv == null)
                throw new StubServer.Fail(403, "این خدمت دیگر در این سالن ارائه نمی شود");
            services.add(sv);
        }
        if (services.isEmpty())
            throw new StubServer.Fail(403, "خدمتی انتخاب نشده است");
        int day = (int) num(o, "dayOfYear", 0);
        for (int i = 0; day == 0 && i < 30; i++) {
            int d = Dates.jalali(java.time.LocalDate.now().plusDays(i));
            if (!slots(x, services.get(0), d, except, null).isEmpty())
                day = d;
        }
        day = day == 0 ? Dates.today() : day;
        if (day < Dates.today())
            throw new StubServer.Fail(403, "روز انتخاب شده گذشته است");
        List<Object> items = new ArrayList<>();
        int chain = Dates.minutes(str(o, "startTime")), now = Dates.nowOn(day);
        for (int i = 0; i < services.size(); i++) {
            Store.Service sv = services.get(i);
            List<Object> staffs = new ArrayList<>(), times = new ArrayList<>();
            for (Store.Staff p : x.staffs)
                if (p.services.contains(sv.id))
                    staffs.add(map("id", p.id, "fullName", p.fullName, "imageUrl", s.image("staff", p.id), "jobTitle", p.jobTitle));
            List<int[]> free = new ArrayList<>();
            if (i == 0) {
                free = slots(x, sv, day, except, null);
                if (chain < 0 && !free.isEmpty())
                    chain = free.get(0)[0];
            } else if (chain > now) {
                List<Integer> staff = freeStaff(x, sv, day, chain, except, null);
                if (!staff.isEmpty())
                    free.add(slot(chain, staff));
            }
            for (int[] f : free) {
                List<Integer> ids = new ArrayList<>();
                for (int k = 1; k < f.length; k++)
                    ids.add(f[k]);
                times.add(map("time", Dates.hms(f[0]), "staffIds", ids));
            }
            if (chain >= 0)
                chain += sv.duration;
            items.add(map("staffs", staffs, "times", map("items", times)));
        }
        return map("dayOfYear", day, "dayOfWeek", Dates.dow(Dates.gregorian(day)), "items", items);
    }

    // ---- booking and changing ----

    private int day(JsonObject o) {
        int day = (int) num(o, "dayOfYear", 0);
        if (day == 0)
            throw new StubServer.Fail(400, "روز نوبت را انتخاب کنید");
        if (day < Dates.today())
            throw new StubServer.Fail(403, "روز انتخاب شده گذشته است");
        return day;
    }

    /** The requested services as booked lines: each time re-checked, "any barber" (no staffId) resolved. */
    private List<Store.Line> lines(JsonObject o, Store.Salon x, int day, int except) {
        JsonArray services = StubServer.arr(o, "services");
        if (services.size() == 0)
            throw new StubServer.Fail(400, "خدمتی انتخاب نشده است");
        int now = Dates.nowOn(day);
        List<Store.Line> lines = new ArrayList<>();
        for (JsonElement e : services) {
            JsonObject j = e.getAsJsonObject();
            Store.Service sv = Store.service(x, (int) num(j, "timePriceId", 0));
            if (sv == null)
                throw new StubServer.Fail(400, "این خدمت در این سالن ارائه نمی شود");
            int start = Dates.minutes(str(j, "startTime"));
            if (start < 0)
                throw new StubServer.Fail(400, "ساعت نوبت را انتخاب کنید");
            if (start <= now)
                throw new StubServer.Fail(403, "زمان انتخاب شده گذشته است");
            int staffId = (int) num(j, "staffId", 0);
            List<Integer> free = freeStaff(x, sv, day, start, except, lines);
            if (staffId != 0 ? !free.contains(staffId) : free.isEmpty())
                throw new StubServer.Fail(409, "این زمان دیگر آزاد نیست، لطفا زمان دیگری انتخاب کنید");
            Store.Line l = new Store.Line();
            l.start = start;
            st.fill(l, sv);
            l.staffId = staffId != 0 ? staffId : free.get(0);
            lines.add(l);
        }
        return lines;
    }

    private void checkAmount(JsonObject o, PaymentApi.Bill b) {
        if (num(o, "paymentAmount", -1) != b.pay)
            throw new StubServer.Fail(402, "مبلغ قابل پرداخت تغییر کرده است، لطفا دوباره تلاش کنید");
    }

    /** {bizId, client, paymentAmount, dayOfYear, noteForBiz?, services:[{serviceId, timePriceId, staffId?, startTime}]}. */
    private Object create(StubServer.Req r) {
        JsonObject o = r.json();
        Store.Salon x = st.salon((int) num(o, "bizId", 0));
        int day = day(o);
        List<Store.Line> lines = lines(o, x, day, 0);
        PaymentApi.Bill b = s.payments.bill(r.user, lines, null, false);
        checkAmount(o, b);
        Store.Appt a = new Store.Appt();
        a.id = st.next();
        a.userId = r.user.id;
        a.bizId = x.id;
        a.day = day;
        a.lines = lines;
        a.noteForBiz = str(o, "noteForBiz");
        st.appts.add(a);
        return s.payments.request(r.user, a, b, "invoice");
    }

    /** As create plus groupId: moves the same booking, its own times free for it; settles the difference. */
    private Object update(StubServer.Req r) {
        JsonObject o = r.json();
        Store.Appt a = own(r.user, (int) num(o, "groupId", 0));
        if (!open(a) || !future(a))
            return StubServer.Res.msg(406, "این نوبت دیگر قابل تغییر نیست");
        Store.Salon x = st.salon(a.bizId);
        int day = day(o);
        List<Store.Line> lines = lines(o, x, day, a.id);
        PaymentApi.Bill b = s.payments.bill(r.user, lines, a, false);
        checkAmount(o, b);
        a.day = day;
        a.lines = lines;
        a.noteForBiz = str(o, "noteForBiz");
        a.payId = 0;
        return s.payments.request(r.user, a, b, "invoice");
    }

    // ---- lists and details ----

    /** Upcoming (nearest first) or past and closed (newest first) bookings, a page after the row startId. */
    private Map<String, Object> list(Store.User u, boolean old, String startId) {
        List<Store.Appt> all = new ArrayList<>();
        for (Store.Appt a : st.appts)
            if (a.userId == u.id && old != (open(a) && future(a)))
                all.add(a);
        all.sort(Comparator.comparing(BookingApi::start));
        if (old)
            java.util.Collections.reverse(all);
        List<Store.Appt> page = StubServer.after(all, startId, a -> String.valueOf(a.id));
        List<Object> items = new ArrayList<>();
        for (Store.Appt a : page) {
            Store.Salon x = st.salon(a.bizId);
            Set<String> names = new LinkedHashSet<>(), staff = new LinkedHashSet<>();
            long price = 0;
            for (Store.Line l : a.lines) {
                names.add(l.name);
                staff.add(Store.staff(x, l.staffId).fullName);
                price += a.finalPriceIsSet ? l.finalPrice : l.price;
            }
            items.add(map("appointment", map("id", a.id, "startTime", Dates.hm(a.lines.get(0).start),
                    "endTime", Dates.hm(a.lines.get(a.lines.size() - 1).end), "dayOfYear", a.day, "status", a.status,
                    "serviceName", String.join("، ", names), "staffName", String.join("، ", staff), "bizName", x.name),
                    "description", a.lines.size() + " خدمت، " + StubServer.money(price) + " تومان", "rowId", String.valueOf(a.id)));
        }
        return StubServer.page(items, StubServer.hasMore(all, page));
    }

    /** The user's nearest upcoming booking (at that salon when bizId is not 0), as the home and salon cards show it. */
    Map<String, Object> firstAppointment(Store.User u, int bizId) {
        Store.Appt first = null;
        for (Store.Appt a : st.appts)
            if (a.userId == u.id && (bizId == 0 || a.bizId == bizId) && open(a) && future(a)
                    && (first == null || start(a).isBefore(start(first))))
                first = a;
        if (first == null)
            return null;
        Store.Salon x = st.salon(first.bizId);
        return map("description", bizId == 0 ? "نوبت بعدی شما در " + x.name : "نوبت بعدی شما در این سالن",
                "appointment", map("id", first.id, "startTime", Dates.hms(first.lines.get(0).start), "status", first.status,
                        "dayOfYear", first.day, "bizName", x.name));
    }

    private Map<String, Object> detail(Store.Appt a) {
        Store.Salon x = st.salon(a.bizId);
        Store.User u = st.user(a.userId);
        boolean future = future(a), reviewed = false;
        for (Store.Comment c : st.comments)
            reviewed |= c.userId == u.id && c.bizId == x.id;
        List<Object> services = new ArrayList<>();
        for (Store.Line l : a.lines) {
            Store.Staff p = Store.staff(x, l.staffId);
            services.add(map("id", l.id, "serviceId", l.serviceId, "timePriceId", l.timePriceId, "serviceName", l.name,
                    "staffId", l.staffId, "staffName", p.fullName, "imageUrl", s.image("staff", p.id), "priceType", l.priceType,
                    "price", l.price, "prepayment", l.prepayment, "finalPrice", l.finalPrice,
                    "startTime", Dates.hms(l.start), "endTime", Dates.hms(l.end)));
        }
        Map<String, Object> biz = map("id", x.id, "name", x.name, "address", x.cityName + "، " + x.addressStreet,
                "addressStreet", x.addressStreet, "link", SalonApi.link(x), "phoneNumber", x.phoneNumber,
                "postalCode", x.postalCode, "latitude", x.latitude, "longitude", x.longitude, "logo", s.image("logo", x.id));
        return map("groupId", a.id, "dayOfYear", a.day, "startDate", Dates.text(a.day), "status", a.status, "bonus", a.bonus,
                "noteForBiz", a.noteForBiz, "noteForClient", a.noteForClient, "violationReport", a.violationReport,
                "cancelEnabled", open(a) && future, "changeEnabled", open(a) && future, "reviewEnabled", a.status == 2 && !reviewed,
                "resetEnabled", false, "paymentEnabled", a.status == 9 || unpaidCheckout(a),
                "reportEnabled", a.checkedOut ? !a.hasPendingReport : a.status == 1 && !future && !a.checkForBizNoShow,
                "finalPriceIsSet", a.finalPriceIsSet, "isCheckedOut", a.checkedOut, "checkForBizNoShow", a.checkForBizNoShow,
                "hasPendingReport", a.hasPendingReport, "biz", biz, "services", services);
    }

    static boolean unpaidCheckout(Store.Appt a) {
        return a.status == 1 && a.checkedOut && a.finalPriceIsSet && !a.checkoutPaid;
    }

    /** {items:[{id, status}]}: changed when a booking's status is no longer the one sent. */
    private Object checkStatus(StubServer.Req r) {
        boolean changed = false;
        for (JsonElement e : StubServer.arr(r.json(), "items")) {
            Store.Appt a = st.appt((int) num(e.getAsJsonObject(), "id", 0));
            changed |= a != null && a.userId == r.user.id && a.status != num(e.getAsJsonObject(), "status", 0);
        }
        return map("changed", changed);
    }

    /** ?confirmed=: 406 with the refund first when money was paid; then cancels and refunds to the wallet. */
    private Object cancel(StubServer.Req r) {
        Store.Appt a = own(r.user, r.pi(1));
        Store.Salon x = st.salon(a.bizId);
        if (!open(a) || !future(a))
            return StubServer.Res.msg(403, "این نوبت دیگر قابل لغو نیست");
        if (LocalDateTime.now().plusHours(x.cancelHours).isAfter(start(a)))
            return StubServer.Res.msg(403, "لغو نوبت تنها تا " + x.cancelHours + " ساعت پیش از زمان آن ممکن است");
        if (a.paid > 0 && !"true".equalsIgnoreCase(r.q("confirmed")))
            return StubServer.Res.msg(406, "با لغو این نوبت مبلغ " + StubServer.money(a.paid)
                    + " تومان به کیف پول شما برگردانده می شود. نوبت لغو شود؟");
        a.status = 3;
        a.payId = 0;
        if (a.paid > 0)
            st.tx(r.user, 1, "بازگشت پیش پرداخت نوبت لغو شده", a.paid, x.name);
        a.paid = 0;
        st.notify(r.user, "لغو نوبت", "نوبت شما در " + x.name + " لغو شد", 1, "{\"id\":" + a.id + "}");
        return map();
    }

    /** {type:1, text, id} report after checkout, or {type:2, id} the salon did not serve at the time. */
    private Object report(StubServer.Req r) {
        JsonObject o = r.json();
        Store.Appt a = own(r.user, (int) num(o, "id", 0));
        if (num(o, "type", 0) == 1) {
            String text = AccountApi.trim(str(o, "text"));
            if (!a.checkedOut || a.hasPendingReport)
                return StubServer.Res.msg(406, a.hasPendingReport ? "گزارش شما پیش از این ثبت شده است" : "گزارش پس از پایان نوبت ممکن است");
            if (text.isEmpty())
                return StubServer.Res.msg(406, "متن گزارش را بنویسید");
            a.hasPendingReport = true;
            a.violationReport = text;
        } else {
            if (a.checkForBizNoShow)
                return StubServer.Res.msg(406, "گزارش شما پیش از این ثبت شده است");
            if (a.status != 1 || future(a) || a.checkedOut)
                return StubServer.Res.msg(406, "این گزارش برای این نوبت ممکن نیست");
            a.checkForBizNoShow = true;
            a.violationReport = "آرایشگر در زمان نوبت حاضر نبود";
        }
        return map("message", "گزارش شما ثبت شد و بررسی می شود");
    }

    /** The salon's checkout: final prices and discount; settled at once when nothing is left to pay. */
    void checkout(Store.Appt a, long[] finalPrices, long bonus) {
        for (int i = 0; i < a.lines.size(); i++)
            a.lines.get(i).finalPrice = finalPrices != null ? finalPrices[i] : a.lines.get(i).price;
        a.bonus = bonus;
        a.checkedOut = a.finalPriceIsSet = true;
        a.status = 1;
        a.payId = 0;
        Store.User u = st.user(a.userId);
        PaymentApi.Bill b = s.payments.bill(u, a.lines, a, true);
        if (b.pay + b.gift + b.wallet == 0)
            s.payments.settle(u, a, 0, 0, b.returned, 0, "checkout");
        else
            st.notify(u, "صورتحساب نوبت", "صورتحساب نوبت شما در " + st.salon(a.bizId).name + " صادر شد", 1, "{\"id\":" + a.id + "}");
    }
}
