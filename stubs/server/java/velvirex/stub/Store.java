// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in's memory: the catalogue read from the data file (same shapes as the classes below) and
 * everything the calls change. Every request runs while holding this object's lock.
 */
final class Store {
    static final int DAY_MS = 24 * 3600 * 1000;

    // ---- catalogue, as in data.json ----
    static class Data {
        String supportPhoneNumber, supportName, terms;
        long referralGift;
        List<Named> serviceTypes = new ArrayList<>(), blogCategories = new ArrayList<>();
        List<Salon> salons = new ArrayList<>();
        List<Comment> reviews = new ArrayList<>();
        List<Question> faq = new ArrayList<>();
        List<Post> blogPosts = new ArrayList<>();
        List<AppMessage> appMessages = new ArrayList<>();
        AppMessage update;
        List<User> users = new ArrayList<>();
    }

    static class Named {
        int id;
        String name;
        int order;
    }

    static class Salon {
        int id, images = 1, cancelHours = 2, slotMinutes = 30;
        String shareCode, name, cityName, addressStreet, phoneNumber, postalCode, about, workingHourDescription;
        double latitude, longitude;
        boolean forMale, forFemale, forChilds, special;
        List<Named> categories = new ArrayList<>();
        List<Service> services = new ArrayList<>();
        List<Staff> staffs = new ArrayList<>();
        List<Day> workingHours = new ArrayList<>();
        List<Map<String, String>> socialLinks = new ArrayList<>();
        List<Portfolio> portfolio = new ArrayList<>();
    }

    /** One time-price row: id is the timePriceId, serviceId the service it prices. */
    static class Service {
        int id, serviceId, order, serviceTypeId, duration, priceType, prepayment;
        Integer categoryId;
        String name;
        long price;
    }

    static class Staff {
        int id;
        String fullName, jobTitle;
        List<Integer> services = new ArrayList<>();
    }

    static class Day {
        int day;
        List<Map<String, String>> times = new ArrayList<>();
    }

    static class Portfolio {
        int id, likeCount;
        String description;
    }

    static class Question {
        int id;
        String text, answer;
        List<Question> childs = new ArrayList<>();
    }

    static class Post {
        int id, categoryId, daysAgo;
        String title, body;
    }

    static class AppMessage {
        int id;
        Integer minVersion, maxVersion, latestVersion;
        String text, gravity = "right";
        boolean isCancelable = true;
        List<Button> buttons = new ArrayList<>();
    }

    /** type 1 open URL, 2 URL preferring Telegram, 3 store page of package target, 4 dismiss, 5 exit. */
    static class Button {
        String name, target = "";
        int type;
    }

    // ---- accounts and what they own ----
    static class User {
        int id;
        String phone, password, fullName, email, referralCode, imageUrl, pendingPhone;
        Boolean isMale;
        Integer birthday;
        boolean phoneConfirmed = true, emailConfirmed = true;
        List<Tx> transactions = new ArrayList<>();
        List<Note> notifications = new ArrayList<>();
        List<Msg> chat = new ArrayList<>();
        List<Appt> appointments = new ArrayList<>();
        Set<Integer> favourites = new LinkedHashSet<>(), likes = new HashSet<>();
        LinkedList<String> history = new LinkedList<>();
        Set<String> playerIds = new LinkedHashSet<>();

        /** source 1 = wallet, 2 = gift; the balance is the sum of that source's transactions. */
        long balance(int source) {
            long b = 0;
            for (Tx t : transactions)
                if (t.source == source)
                    b += t.amount;
            return b;
        }
    }

    static class Tx {
        int id, source, daysAgo;
        String title, description;
        long amount, at;
    }

    /** appointment: in the data, the place in the user's bookings of the one a type-1 note names. */
    static class Note {
        int id, type = 2, target = 1, daysAgo;
        Integer appointment;
        String title, content, value = "";
        boolean requireAck, isVisited;
        long at;
    }

    static class Msg {
        int id, daysAgo;
        boolean fromUser, read;
        String text, name;
        long at;
    }

    /** A review; status 1 awaiting approval, 2 approved, 3 rejected. user = owner's phone in the data. */
    static class Comment {
        int id, bizId, userId, status = 2, daysAgo;
        String name, content, user;
        double rate;
        long at;
    }

    /** A booking (group); its id is both the appointment id and the groupId. */
    static class Appt {
        int id, bizId, day, status, dayOffset, payId;
        transient int userId;
        String noteForBiz, noteForClient, violationReport;
        List<Line> lines = new ArrayList<>();
        long paid, bonus;
        boolean checkedOut, finalPriceIsSet, checkoutPaid, hasPendingReport, checkForBizNoShow;
    }

    static class Line {
        int id, timePriceId, serviceId, staffId, start, end, priceType, prepayment;
        String name, startTime;
        long price, finalPrice;
    }

    /** A bank-gateway payment: kind charge (wallet), invoice (prepayment) or checkout (final price). */
    static class Payment {
        int id, userId, groupId;
        String kind;
        long amount, gift, wallet;
        boolean paid;
    }

    final Data data;
    final Map<Integer, Salon> salons = new LinkedHashMap<>();
    final List<User> users = new ArrayList<>();
    final List<Appt> appts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, User> tokens = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    final Map<String, String> emailCodes = new LinkedHashMap<>();
    final Map<Integer, Payment> payments = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Random random = new Random();
    private int seq = 100000;

    Store(String path) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
        long now = System.currentTimeMillis();
        for (Salon s : data.salons)
            salons.put(s.id, s);
        for (Comment c : data.reviews) {
            c.at = now - (long) c.daysAgo * DAY_MS;
            comments.add(c);
        }
        for (User u : data.users) {
            u.id = ++seq;
            users.add(u);
            // Ids follow time, so "newest first" is "highest id first".
            u.transactions.sort(Comparator.comparingInt((Tx t) -> -t.daysAgo));
            for (Tx t : u.transactions) {
                t.id = ++seq;
                t.at = now - (long) t.daysAgo * DAY_MS;
            }
            u.notifications.sort(Comparator.comparingInt((Note n) -> -n.daysAgo));
            for (Note n : u.notifications) {
                n.id = ++seq;
                n.at = now - (long) n.daysAgo * DAY_MS;
            }
            for (Msg m : u.chat) {
                m.id = ++seq;
                m.at = now - (long) m.daysAgo * DAY_MS + m.id;
                m.name = m.fromUser ? u.fullName : data.supportName;
            }
            for (Appt a : u.appointments)
                loadAppt(u, a);
            for (Note n : u.notifications)
                if (n.appointment != null)
                    n.value = "{\"id\":" + u.appointments.get(n.appointment).id + "}";
        }
        for (Comment c : comments)
            if (c.user != null) {
                User u = user(c.user);
                c.userId = u.id;
                c.name = u.fullName;
            }
    }

    /** A data booking: its day is dayOffset days from today, moved off the salon's day off. */
    private void loadAppt(User u, Appt a) {
        Salon s = salons.get(a.bizId);
        LocalDate d = LocalDate.now().plusDays(a.dayOffset);
        for (int i = 0; i < 7 && hours(s, d).isEmpty(); i++)
            d = d.plusDays(a.dayOffset < 0 ? -1 : 1);
        a.day = Dates.jalali(d);
        a.id = ++seq;
        a.userId = u.id;
        int next = -1;
        for (Line l : a.lines) {
            Service sv = service(s, l.timePriceId);
            l.start = l.startTime != null ? Dates.minutes(l.startTime) : next;
            fill(l, sv);
            next = l.end;
        }
        if (a.status == 1 || a.status == 2)
            a.paid = prepayment(a.lines);
        if (a.status == 2 || a.checkedOut) {
            a.checkedOut = a.finalPriceIsSet = true;
            for (Line l : a.lines)
                l.finalPrice = l.price;
        }
        if (a.status == 2) {
            a.checkoutPaid = true;
            a.paid = Math.max(a.paid, finalPrice(a) - a.bonus);
        }
        appts.add(a);
    }

    int next() {
        return ++seq;
    }

    String newCode() {
        return String.format(java.util.Locale.US, "%06d", random.nextInt(1000000));
    }

    void fill(Line l, Service sv) {
        l.id = next();
        l.timePriceId = sv.id;
        l.serviceId = sv.serviceId;
        l.name = sv.name;
        l.end = l.start + sv.duration;
        l.priceType = sv.priceType;
        l.price = sv.price;
        l.prepayment = sv.prepayment;
    }

    static long prepayment(List<Line> lines) {
        long p = 0;
        for (Line l : lines)
            p += l.prepayment;
        return p;
    }

    static long finalPrice(Appt a) {
        long p = 0;
        for (Line l : a.lines)
            p += l.finalPrice;
        return p;
    }

    User user(String phone) {
        for (User u : users)
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    User user(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    Salon salon(int id) {
        Salon s = salons.get(id);
        if (s == null)
            throw new StubServer.Fail(404, "سالن پیدا نشد");
        return s;
    }

    static Service service(Salon s, int timePriceId) {
        for (Service sv : s.services)
            if (sv.id == timePriceId)
                return sv;
        return null;
    }

    static Staff staff(Salon s, int id) {
        for (Staff st : s.staffs)
            if (st.id == id)
                return st;
        return null;
    }

    /** The salon's open spans on that date as [start, end] minutes; empty on its day off. */
    static List<int[]> hours(Salon s, LocalDate d) {
        List<int[]> r = new ArrayList<>();
        int w = Dates.dow(d);
        for (Day day : s.workingHours)
            if (day.day == w)
                for (Map<String, String> t : day.times)
                    r.add(new int[]{Dates.minutes(t.get("startTime")), Dates.minutes(t.get("endTime"))});
        return r;
    }

    Appt appt(int id) {
        for (Appt a : appts)
            if (a.id == id)
                return a;
        return null;
    }

    Tx tx(User u, int source, String title, long amount, String description) {
        Tx t = new Tx();
        t.id = next();
        t.source = source;
        t.title = title;
        t.amount = amount;
        t.description = description;
        t.at = System.currentTimeMillis();
        u.transactions.add(t);
        return t;
    }

    Note notify(User u, String title, String content, int type, String value) {
        Note n = new Note();
        n.id = next();
        n.title = title;
        n.content = content;
        n.type = type;
        n.value = value;
        n.at = System.currentTimeMillis();
        u.notifications.add(n);
        return n;
    }

    /** Approved reviews of a salon, newest first. */
    List<Comment> approved(int bizId) {
        List<Comment> r = new ArrayList<>();
        for (Comment c : comments)
            if (c.bizId == bizId && c.status == 2)
                r.add(c);
        r.sort(Comparator.comparingInt((Comment c) -> -c.id));
        return r;
    }

    /** Average of the approved reviews, one decimal. */
    double rate(int bizId) {
        List<Comment> l = approved(bizId);
        double sum = 0;
        for (Comment c : l)
            sum += c.rate;
        return l.isEmpty() ? 0 : Math.round(sum / l.size() * 10) / 10.0;
    }

    int likes(Portfolio p) {
        int n = p.likeCount;
        for (User u : users)
            if (u.likes.contains(p.id))
                n++;
        return n;
    }
}
