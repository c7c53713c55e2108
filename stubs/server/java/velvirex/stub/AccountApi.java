// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import static velvirex.stub.StubServer.ANON;
import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.map;
import static velvirex.stub.StubServer.str;

/** Login, registration, phone codes, passwords, e-mail, profile details and picture, device tokens. */
final class AccountApi {
    private static final String PHONE = "09\\d{9}";
    private final StubServer s;
    private final Store st;

    AccountApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("POST", "/webservice/auth/token", ANON, this::token);
        s.route("POST", V1 + "/Account/RegisterUser", ANON, this::register);
        s.route("POST", V1 + "/Account/ConfirmPhone", AUTH, this::confirmPhone);
        s.route("POST", V1 + "/Account/RequestCode", AUTH, this::requestCode);
        s.route("POST", V1 + "/Account/RecoverPassword", ANON, this::recover);
        s.route("POST", V1 + "/Account/SetPassword", ANON, this::setPassword);
        s.route("PUT", V1 + "/Account/email", AUTH, this::email);
        s.route("GET", "/account/confirm-email", ANON, this::confirmEmail);
        s.route("GET", V1 + "/Account/info", AUTH, this::info);
        s.route("GET", V1 + "/Account/detail", AUTH, this::detail);
        s.route("PUT", V1 + "/Account/detail", AUTH, this::saveDetail);
        s.route("POST", V1 + "/Account/Image", AUTH, this::upload);
        s.route("DELETE", V1 + "/Account/Image", AUTH, r -> {
            r.user.imageUrl = null;
            return map();
        });
        s.route("GET", "/images/upload/{name}", ANON, r -> {
            byte[] b = st.uploads.get(r.p(1));
            if (b == null)
                throw new StubServer.Fail(404, "پیدا نشد");
            return StubServer.Res.bytes("image/jpeg", b);
        });
        s.route("POST", V1 + "/Account/playerid", ANON, this::playerId);
    }

    /** Form body grant_type=password&type=1&username=&password=; 400 (never 401) on bad credentials. */
    private Object token(StubServer.Req r) {
        Map<String, String> f = StubServer.form(r.text(), false);
        Store.User u = st.user(String.valueOf(f.get("username")).trim());
        if (u == null || !u.password.equals(f.get("password")))
            return StubServer.Res.json(400, map("error", "invalid_grant", "error_description", "نام کاربری یا رمز عبور اشتباه است",
                    "message", "نام کاربری یا رمز عبور اشتباه است"));
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, u);
        return map("access_token", token, "token_type", "bearer", "expires_in", 86400,
                "phoneConfirmed", u.phoneConfirmed ? 1 : 0, "phoneNumber", u.phone);
    }

    /**
     * Codes go only to standard output here, not out as a text message. Each new code replaces any
     * earlier one for that number, so only the latest code confirms.
     */
    private void send(String phone) {
        String code = st.newCode();
        st.codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    private Object register(StubServer.Req r) {
        JsonObject o = r.json();
        String phone = trim(str(o, "phoneNumber")), pass = str(o, "password"), ref = trim(str(o, "referenceCode"));
        if (!phone.matches(PHONE))
            return StubServer.Res.errors("phoneNumber", "شماره موبایل معتبر نیست");
        if (pass == null || pass.length() < 6)
            return StubServer.Res.errors("password", "رمز عبور باید دست کم ۶ نویسه باشد");
        if (!pass.equals(str(o, "confirmPassword")))
            return StubServer.Res.errors("confirmPassword", "تکرار رمز عبور با رمز عبور یکسان نیست");
        Store.User referrer = null;
        if (!ref.isEmpty()) {
            for (Store.User u : st.users)
                if (ref.equalsIgnoreCase(u.referralCode))
                    referrer = u;
            if (referrer == null)
                return StubServer.Res.errors("referenceCode", "کد معرف معتبر نیست");
        }
        if (st.user(phone) != null)
            return StubServer.Res.msg(409, "این شماره موبایل قبلا ثبت شده است");
        Store.User u = new Store.User();
        u.id = st.next();
        u.phone = phone;
        u.password = pass;
        u.phoneConfirmed = false;
        u.referralCode = "VLX" + u.id;
        st.users.add(u);
        if (referrer != null) {
            st.tx(u, 2, "هدیه ثبت نام با کد معرف", st.data.referralGift, "کد معرف " + referrer.referralCode);
            st.tx(referrer, 2, "هدیه معرفی دوستان", st.data.referralGift, "ثبت نام " + phone);
        }
        send(phone);
        return map();
    }

    /** Confirms the account's own phone or its pending new phone, which then becomes the login. */
    private Object confirmPhone(StubServer.Req r) {
        JsonObject o = r.json();
        String phone = trim(str(o, "phoneNumber")), code = trim(str(o, "code"));
        Store.User u = r.user;
        boolean own = phone.equals(u.phone), pending = phone.equals(u.pendingPhone);
        if (!(own || pending) || !code.equals(st.codes.get(phone)))
            return StubServer.Res.msg(406, "کد وارد شده درست نیست");
        Store.User other = st.user(phone);
        if (pending && other != null && other != u)
            return StubServer.Res.msg(406, "این شماره موبایل متعلق به حساب دیگری است");
        st.codes.remove(phone);
        u.phone = phone;
        u.pendingPhone = null;
        u.phoneConfirmed = true;
        return map();
    }

    private Object requestCode(StubServer.Req r) {
        Store.User u = r.user;
        String phone = trim(str(r.json(), "phoneNumber"));
        if (phone.isEmpty()) {
            send(!u.phoneConfirmed || u.pendingPhone == null ? u.phone : u.pendingPhone);
            return map();
        }
        if (!phone.matches(PHONE))
            return StubServer.Res.errors("phoneNumber", "شماره موبایل معتبر نیست");
        if (!phone.equals(u.phone)) {
            if (st.user(phone) != null)
                return StubServer.Res.msg(409, "این شماره موبایل قبلا ثبت شده است");
            u.pendingPhone = phone;
        }
        send(phone);
        return map();
    }

    private Object recover(StubServer.Req r) {
        String phone = trim(str(r.json(), "userName"));
        if (!phone.matches(PHONE))
            return StubServer.Res.errors("userName", "شماره موبایل معتبر نیست");
        if (st.user(phone) == null)
            return StubServer.Res.msg(404, "کاربری با این شماره موبایل ثبت نشده است");
        send(phone);
        return map();
    }

    private Object setPassword(StubServer.Req r) {
        JsonObject o = r.json();
        String phone = trim(str(o, "userName")), pass = str(o, "newPassword");
        Store.User u = st.user(phone);
        if (u == null)
            return StubServer.Res.msg(404, "کاربری با این شماره موبایل ثبت نشده است");
        if (!trim(str(o, "code")).equals(st.codes.get(phone)))
            return StubServer.Res.errors("code", "کد وارد شده درست نیست");
        if (pass == null || pass.length() < 6)
            return StubServer.Res.errors("newPassword", "رمز عبور باید دست کم ۶ نویسه باشد");
        if (!pass.equals(str(o, "confirmPassword")))
            return StubServer.Res.errors("confirmPassword", "تکرار رمز عبور با رمز عبور یکسان نیست");
        st.codes.remove(phone);
        u.password = pass;
        return map();
    }

    /** Stores the address unconfirmed and "mails" a link that confirms it. */
    private Object email(StubServer.Req r) {
        String email = trim(str(r.json(), "email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return StubServer.Res.errors("email", "ایمیل معتبر نیست");
        for (Store.User u : st.users)
            if (u != r.user && email.equalsIgnoreCase(u.email))
                return StubServer.Res.msg(409, "این ایمیل قبلا ثبت شده است");
        r.user.email = email;
        r.user.emailConfirmed = false;
        String code = UUID.randomUUID().toString().replace("-", "");
        st.emailCodes.put(code, email);
        System.out.println("Email to " + email + ": " + s.base + "/account/confirm-email?code=" + code);
        return map();
    }

    private Object confirmEmail(StubServer.Req r) {
        String email = st.emailCodes.remove(r.q("code"));
        for (Store.User u : st.users)
            if (email != null && email.equals(u.email))
                u.emailConfirmed = true;
        return StubServer.Res.html("تایید ایمیل", email == null ? "<p>این پیوند معتبر نیست.</p>" : "<p>ایمیل شما تایید شد.</p>");
    }

    private Object info(StubServer.Req r) {
        Store.User u = r.user;
        String invite = "با کد معرف " + u.referralCode + " در اپ رزرو نوبت آرایشگاه ثبت نام کن و هدیه بگیر.";
        return map("imageUrl", u.imageUrl, "fullName", u.fullName, "shareText", invite + " " + s.base,
                "shareSmsText", invite);
    }

    private Object detail(StubServer.Req r) {
        Store.User u = r.user;
        return map("fullName", u.fullName, "phoneNumber", u.phone, "birthday", u.birthday, "email", u.email,
                "emailConfirmed", u.email == null ? null : u.emailConfirmed, "isMale", u.isMale);
    }

    private Object saveDetail(StubServer.Req r) {
        JsonObject o = r.json();
        Store.User u = r.user;
        u.isMale = StubServer.bool(o, "isMale");
        long birthday = StubServer.num(o, "birthday", 0);
        if (birthday != 0) {
            if (birthday < 13000101 || birthday > 15000000)
                return StubServer.Res.errors("birthday", "تاریخ تولد معتبر نیست");
            u.birthday = (int) birthday;
        }
        String name = trim(str(o, "fullName"));
        if (!name.isEmpty())
            u.fullName = name;
        return map();
    }

    /** Multipart upload with one part "image"; served back from /images/upload/. */
    private Object upload(StubServer.Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        int bi = ct.indexOf("boundary=");
        if (bi < 0)
            return StubServer.Res.errors("image", "تصویری فرستاده نشده است");
        String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"image\"");
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf("\r\n" + boundary, start);
        if (end < 0)
            return StubServer.Res.errors("image", "تصویری فرستاده نشده است");
        String name = r.user.id + "-" + st.next() + ".jpg";
        st.uploads.put(name, body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        r.user.imageUrl = s.base + "/images/upload/" + name;
        return map("url", r.user.imageUrl);
    }

    /** {playerId, add:true} registers (401 without a live token, so the app signs in again); add:false removes that id. */
    private Object playerId(StubServer.Req r) {
        JsonObject o = r.json();
        Store.User u = r.user != null ? r.user : st.user(trim(str(o, "userName")));
        String id = str(o, "playerId");
        if (r.user == null && StubServer.bool(o, "add"))
            throw new StubServer.Fail(401, "نشست شما منقضی شده است");
        if (u == null)
            return map();
        if (StubServer.bool(o, "add")) {
            if (id != null && !id.isEmpty())
                u.playerIds.add(id);
        } else {
            u.playerIds.remove(id);
        }
        return map();
    }

    static String trim(String v) {
        return v == null ? "" : v.trim();
    }
}
