// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static velvirex.stub.StubServer.ANON;
import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.GSON;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.esc;
import static velvirex.stub.StubServer.map;

/**
 * App messages and the update check, blog, FAQ and the pages behind it, notifications, support chat,
 * and the placeholder pictures.
 */
final class ContentApi {
    private final StubServer s;
    private final Store st;
    private final Map<String, byte[]> pictures = new HashMap<>();

    ContentApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("GET", V1 + "/app/Messages", ANON, this::appMessages);
        s.route("GET", V1 + "/app/updates", ANON, this::update);
        s.route("GET", "/pages/terms", ANON, r -> StubServer.Res.html("قوانین و مقررات", st.data.terms));
        s.route("GET", V1 + "/blogCategory/list", AUTH, r -> {
            List<Object> items = new ArrayList<>();
            for (Store.Named c : st.data.blogCategories)
                items.add(map("id", c.id, "name", c.name, "title", c.name));
            return map("items", items);
        });
        s.route("GET", V1 + "/blogpost/list", AUTH, this::posts);
        s.route("GET", "/mag/detail/{id}", ANON, this::post);
        s.route("GET", V1 + "/support/faqitems", AUTH, this::faq);
        s.route("GET", "/faq/answer/{id}", ANON, this::answer);
        s.route("GET", V1 + "/profile/Messages", AUTH, this::notifications);
        s.route("GET", V1 + "/profile/Messages/count", AUTH, r -> {
            int n = 0;
            for (Store.Note x : r.user.notifications)
                n += x.isVisited ? 0 : 1;
            return map("count", n);
        });
        s.route("*", V1 + "/profile/Messages/seen/{id}", AUTH, r -> {
            for (Store.Note x : r.user.notifications)
                if (x.id == r.pi(1))
                    x.isVisited = true;
            return map();
        });
        s.route("GET", V1 + "/chat/supports", AUTH, this::chat);
        s.route("POST", V1 + "/chat/create", AUTH, this::send);
        s.route("GET", V1 + "/chat/count", AUTH, r -> {
            int n = 0;
            for (Store.Msg m : r.user.chat)
                n += m.fromUser || m.read ? 0 : 1;
            return map("count", n);
        });
        s.route("GET", "/images/{kind}/{name}", ANON, this::picture);
    }

    /** ?version=&lastMessage=&app=1: messages newer than lastMessage for this version, and the newest id. */
    private Object appMessages(StubServer.Req r) {
        long last = 0, version = 0;
        try {
            last = r.q("lastMessage").isEmpty() ? 0 : Long.parseLong(r.q("lastMessage"));
            version = Long.parseLong(r.q("version"));
        } catch (NumberFormatException ignored) {
        }
        List<Object> shown = new ArrayList<>();
        long max = last;
        for (Store.AppMessage m : st.data.appMessages) {
            max = Math.max(max, m.id);
            boolean forVersion = (m.minVersion == null || version >= m.minVersion) && (m.maxVersion == null || version <= m.maxVersion);
            // A forced update (not cancelable, version-gated) keeps showing until the app is updated.
            if (forVersion && (m.id > last || (!m.isCancelable && m.maxVersion != null)))
                shown.add(message(m));
        }
        return map("lastMessage", max, "conditionsUrl", s.base + "/pages/terms", "messages", shown);
    }

    private static Map<String, Object> message(Store.AppMessage m) {
        return map("text", m.text, "isCancelable", m.isCancelable, "gravity", m.gravity, "button", GSON.toJson(m.buttons));
    }

    /** ?version=&app=1: the update message when a newer version exists, else message null. */
    private Object update(StubServer.Req r) {
        Store.AppMessage u = st.data.update;
        long version;
        try {
            version = Long.parseLong(r.q("version"));
        } catch (NumberFormatException e) {
            version = 0;
        }
        return u != null && version < u.latestVersion ? map("message", message(u)) : map();
    }

    /** ?startId=<last id>&categories=<id>: newest first. */
    private Object posts(StubServer.Req r) {
        List<Store.Post> all = new ArrayList<>();
        for (Store.Post p : st.data.blogPosts)
            if (r.q("categories").isEmpty() || String.valueOf(p.categoryId).equals(r.q("categories")))
                all.add(p);
        all.sort((a, b) -> b.id - a.id);
        List<Store.Post> page = StubServer.after(all, r.q("startId"), p -> String.valueOf(p.id));
        List<Object> items = new ArrayList<>();
        for (Store.Post p : page)
            items.add(map("id", p.id, "listTitle", p.title, "category", category(p.categoryId),
                    "updateDateStr", Dates.text(Dates.jalali(java.time.LocalDate.now().minusDays(p.daysAgo))),
                    "thumbnail", s.image("blog", p.id)));
        return StubServer.page(items, StubServer.hasMore(all, page));
    }

    private String category(int id) {
        for (Store.Named c : st.data.blogCategories)
            if (c.id == id)
                return c.name;
        return "";
    }

    private Object post(StubServer.Req r) {
        for (Store.Post p : st.data.blogPosts)
            if (String.valueOf(p.id).equals(r.p(1)))
                return StubServer.Res.html(p.title, "<h2>" + esc(p.title) + "</h2><p><small>" + esc(category(p.categoryId))
                        + "</small></p><img src=\"" + s.image("blog", p.id) + "\" alt=\"\"><p>" + esc(p.body) + "</p>");
        return StubServer.Res.html("پیدا نشد", "<p>این مطلب پیدا نشد.</p>");
    }

    private Object faq(StubServer.Req r) {
        List<Object> questions = new ArrayList<>();
        for (Store.Question q : st.data.faq) {
            List<Object> childs = new ArrayList<>();
            for (Store.Question c : q.childs)
                childs.add(map("id", c.id, "text", c.text, "url", s.base + "/faq/answer/" + c.id));
            questions.add(map("id", q.id, "text", q.text, "childs", childs));
        }
        return map("supportPhoneNumber", st.data.supportPhoneNumber, "questions", questions);
    }

    private Object answer(StubServer.Req r) {
        for (Store.Question q : st.data.faq)
            for (Store.Question c : q.childs)
                if (String.valueOf(c.id).equals(r.p(1)))
                    return StubServer.Res.html(c.text, "<h3>" + esc(c.text) + "</h3><p>" + esc(c.answer) + "</p>");
        return StubServer.Res.html("پیدا نشد", "<p>این پرسش پیدا نشد.</p>");
    }

    /** ?startId=<last id>: newest first; one counts as seen once the app acknowledges it (seen/{id}). */
    private Object notifications(StubServer.Req r) {
        List<Store.Note> all = new ArrayList<>(r.user.notifications);
        all.sort((a, b) -> b.id - a.id);
        List<Store.Note> page = StubServer.after(all, r.q("startId"), n -> String.valueOf(n.id));
        List<Object> items = new ArrayList<>();
        for (Store.Note n : page) {
            items.add(map("id", n.id, "date", Dates.text(n.at), "isVisited", n.isVisited, "data", map("target", n.target,
                    "type", n.type, "requireAck", n.requireAck, "title", n.title, "content", n.content, "value", n.value)));
        }
        return StubServer.page(items, StubServer.hasMore(all, page));
    }

    /** ?startId=<oldest id shown>: newest first, older pages after; reading marks support's messages read. */
    private Object chat(StubServer.Req r) {
        List<Store.Msg> all = new ArrayList<>(r.user.chat);
        all.sort((a, b) -> b.id - a.id);
        List<Store.Msg> page = StubServer.after(all, r.q("startId"), m -> String.valueOf(m.id));
        List<Object> items = new ArrayList<>();
        for (Store.Msg m : page) {
            items.add(msg(m));
            if (!m.fromUser)
                m.read = true;
        }
        return StubServer.page(items, StubServer.hasMore(all, page));
    }

    /** status: 1 not yet read by the other side, 2 read. */
    private static Map<String, Object> msg(Store.Msg m) {
        return map("id", m.id, "text", m.text, "name", m.name, "createDate", Dates.text(m.at),
                "fromCurrentUser", m.fromUser, "status", m.read ? 2 : 1);
    }

    /** {text}: the user's message to support; answers the stored message. */
    private Object send(StubServer.Req r) {
        String text = AccountApi.trim(StubServer.str(r.json(), "text"));
        if (text.isEmpty())
            return StubServer.Res.errors("text", "متن پیام خالی است");
        Store.Msg m = new Store.Msg();
        m.id = st.next();
        m.fromUser = true;
        m.text = text;
        m.name = r.user.fullName;
        m.at = System.currentTimeMillis();
        r.user.chat.add(m);
        return msg(m);
    }

    /** A solid-colour PNG, its colour taken from the name. */
    private Object picture(StubServer.Req r) throws IOException {
        String key = r.p(1) + "/" + r.p(2);
        byte[] png = pictures.get(key);
        if (png == null) {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.35f, 0.85f);
            for (int i = 0; i < 120 * 120; i++)
                img.setRGB(i % 120, i / 120, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            pictures.put(key, png);
        }
        return StubServer.Res.bytes("image/png", png);
    }
}
