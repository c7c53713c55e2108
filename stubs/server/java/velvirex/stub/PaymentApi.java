// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static velvirex.stub.StubServer.ANON;
import static velvirex.stub.StubServer.AUTH;
import static velvirex.stub.StubServer.V1;
import static velvirex.stub.StubServer.map;
import static velvirex.stub.StubServer.money;

/**
 * Invoices (prepayment, price, gift then wallet, amount to pay), paying a booking, wallet and gift
 * transactions, charging the wallet, and the bank gateway's stand-in page. Only {@link #settlePayment}
 * (StubServer.markPaid, for tests) turns a gateway payment into a paid one.
 */
final class PaymentApi {
    private final StubServer s;
    private final Store st;

    PaymentApi(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("GET", V1 + "/invoice", AUTH, this::invoice);
        s.route("POST", V1 + "/appointment/user/startpay/{id}", AUTH, this::startPay);
        s.route("GET", V1 + "/profile/wallet/transactions", AUTH, this::transactions);
        s.route("GET", V1 + "/profile/charge", AUTH, r -> map("wallet", r.user.balance(1)));
        s.route("POST", V1 + "/pay/user/create", AUTH, this::charge);
        s.route("GET", "/bank/pay/{id}", ANON, this::gateway);
    }

    /** One invoice; checkout = the final bill after the visit, else the prepayment. */
    static class Bill {
        long prepayment, price, gift, giftCharge, wallet, walletCharge, previous, pay, returned, bonus;
        int priceType;
        boolean checkout, existing;

        Map<String, Object> json() {
            Map<String, Object> m = map("prepayment", prepayment, "price", price, "priceType", priceType, "giftAmount", gift,
                    "giftCharge", giftCharge, "walletAmount", wallet, "walletCharge", walletCharge, "paymentAmount", pay,
                    "returnedAmount", returned);
            if (existing)
                m.put("previousPayment", previous);
            if (checkout) {
                m.put("bonus", bonus);
                m.put("description", "قیمت نهایی " + money(price) + " تومان، تخفیف " + money(bonus) + " تومان، پرداخت شده "
                        + money(previous) + " تومان");
            }
            return m;
        }
    }

    /** Due = prepayment (or final price − discount) − already paid; gift pays first, then wallet, the rest by bank. */
    Bill bill(Store.User u, List<Store.Line> lines, Store.Appt a, boolean checkout) {
        Bill b = new Bill();
        b.checkout = checkout;
        b.existing = a != null;
        b.priceType = 2;
        for (Store.Line l : lines) {
            b.prepayment += l.prepayment;
            b.price += checkout ? l.finalPrice : l.price;
            if (l.priceType == 3 || l.priceType == 1 && b.priceType != 3)
                b.priceType = l.priceType;
        }
        if (checkout) {
            b.priceType = 1;
            b.bonus = a.bonus;
        }
        b.previous = a == null ? 0 : a.paid;
        long due = (checkout ? b.price - b.bonus : b.prepayment) - b.previous;
        if (due < 0) {
            b.returned = -due;
            due = 0;
        }
        b.giftCharge = u.balance(2);
        b.walletCharge = u.balance(1);
        b.gift = Math.min(Math.max(b.giftCharge, 0), due);
        b.wallet = Math.min(Math.max(b.walletCharge, 0), due - b.gift);
        b.pay = due - b.gift - b.wallet;
        return b;
    }

    /**
     * ?bizId=&timepriceIds=a,b,c&id=: the bill for those services (id = the booking being changed), or with only id
     * the stored booking's: its prepayment while awaiting it (status 9), else its final bill.
     */
    private Object invoice(StubServer.Req r) {
        Store.Appt a = r.q("id").isEmpty() ? null : s.booking.own(r.user, Integer.parseInt(r.q("id")));
        if (!r.q("timepriceIds").isEmpty()) {
            Store.Salon x = st.salon(r.q("bizId").isEmpty() ? a.bizId : Integer.parseInt(r.q("bizId")));
            List<Store.Line> lines = new ArrayList<>();
            for (String id : r.q("timepriceIds").split(",")) {
                Store.Service sv = Store.service(x, Integer.parseInt(id.trim()));
                if (sv == null)
                    return StubServer.Res.msg(400, "این خدمت در این سالن ارائه نمی شود");
                Store.Line l = new Store.Line();
                st.fill(l, sv);
                lines.add(l);
            }
            return bill(r.user, lines, a, false).json();
        }
        if (a == null)
            return StubServer.Res.msg(400, "خدمتی انتخاب نشده است");
        if (a.status != 9 && !a.finalPriceIsSet)
            return StubServer.Res.msg(403, "صورتحساب نهایی این نوبت هنوز صادر نشده است");
        return bill(r.user, a.lines, a, a.status != 9).json();
    }

    /** What create/update/startpay answer: a gateway payment for the rest, or settled at once from gift and wallet. */
    Map<String, Object> request(Store.User u, Store.Appt a, Bill b, String kind) {
        if (b.pay > 0) {
            Store.Payment p = payment(u, kind, a.id, b.pay, b.gift, b.wallet);
            a.payId = p.id;
            if (!b.checkout)
                a.status = 9;
            return map("id", a.id, "paymentRequired", true, "paymentUrl", url(p));
        }
        settle(u, a, b.gift, b.wallet, b.returned, 0, kind);
        return map("id", a.id, "paymentRequired", false);
    }

    /** /startpay/{groupId}?client=3: pays the awaited prepayment or the unpaid final bill. */
    private Object startPay(StubServer.Req r) {
        Store.Appt a = s.booking.own(r.user, r.pi(1));
        if (a.status == 9)
            return request(r.user, a, bill(r.user, a.lines, a, false), "invoice");
        if (BookingApi.unpaidCheckout(a))
            return request(r.user, a, bill(r.user, a.lines, a, true), "checkout");
        return StubServer.Res.msg(403, "پرداختی برای این نوبت لازم نیست");
    }

    /** Money in for a booking: gift and wallet parts leave their balances, a surplus goes back to the wallet. */
    void settle(Store.User u, Store.Appt a, long gift, long wallet, long returned, long bank, String kind) {
        Store.Salon x = st.salon(a.bizId);
        boolean checkout = kind.equals("checkout");
        String title = (checkout ? "پرداخت صورتحساب " : "پیش پرداخت نوبت ") + x.name, about = "نوبت شماره " + a.id;
        if (gift > 0)
            st.tx(u, 2, title, -gift, about);
        if (wallet > 0)
            st.tx(u, 1, title, -wallet, about);
        if (returned > 0)
            st.tx(u, 1, "بازگشت مبلغ اضافه " + x.name, returned, about);
        a.paid += gift + wallet + bank - returned;
        a.payId = 0;
        a.status = checkout ? 2 : 1;
        a.checkoutPaid |= checkout;
        st.notify(u, checkout ? "پرداخت صورتحساب" : "ثبت نوبت", checkout ? "صورتحساب نوبت شما در " + x.name + " پرداخت شد"
                : "نوبت شما در " + x.name + " ثبت شد", 1, "{\"id\":" + a.id + "}");
    }

    private Store.Payment payment(Store.User u, String kind, int groupId, long amount, long gift, long wallet) {
        Store.Payment p = new Store.Payment();
        p.id = st.next();
        p.userId = u.id;
        p.kind = kind;
        p.groupId = groupId;
        p.amount = amount;
        p.gift = gift;
        p.wallet = wallet;
        st.payments.put(p.id, p);
        return p;
    }

    private String url(Store.Payment p) {
        return s.base + "/bank/pay/" + p.id;
    }

    /** The bank confirms a payment: a wallet charge, a booking's prepayment or its final bill. */
    boolean settlePayment(int id) {
        Store.Payment p = st.payments.get(id);
        if (p == null || p.paid)
            return false;
        p.paid = true;
        Store.User u = st.user(p.userId);
        Store.Appt a = st.appt(p.groupId);
        if (p.kind.equals("charge") || a == null || a.payId != p.id) {
            // A charge, or a payment the booking no longer waits for (changed or cancelled): the money goes to the wallet.
            st.tx(u, 1, p.kind.equals("charge") ? "شارژ کیف پول" : "بازگشت وجه پرداخت", p.amount, "پرداخت اینترنتی شماره " + p.id);
            return true;
        }
        settle(u, a, Math.min(p.gift, Math.max(0, u.balance(2))), Math.min(p.wallet, Math.max(0, u.balance(1))), 0, p.amount, p.kind);
        return true;
    }

    /** ?source=1 wallet | 2 gift &startId=<last id>: newest first, with the balance. */
    private Object transactions(StubServer.Req r) {
        int source = "2".equals(r.q("source")) ? 2 : 1;
        List<Store.Tx> all = new ArrayList<>();
        for (Store.Tx t : r.user.transactions)
            if (t.source == source)
                all.add(t);
        all.sort((a, b) -> b.id - a.id);
        List<Store.Tx> page = StubServer.after(all, r.q("startId"), t -> String.valueOf(t.id));
        List<Object> items = new ArrayList<>();
        for (Store.Tx t : page)
            items.add(map("id", t.id, "title", t.title, "createDate", Dates.text(t.at), "amount", t.amount, "description", t.description));
        Map<String, Object> res = StubServer.page(items, StubServer.hasMore(all, page));
        res.put("currentCharge", r.user.balance(source));
        return res;
    }

    /** {amount, client}: a gateway payment that charges the wallet once the bank confirms it. */
    private Object charge(StubServer.Req r) {
        long amount = StubServer.num(r.json(), "amount", 0);
        if (amount < 1000 || amount > 50_000_000)
            return StubServer.Res.errors("amount", "مبلغ شارژ باید میان ۱,۰۰۰ و ۵۰,۰۰۰,۰۰۰ تومان باشد");
        return map("url", url(payment(r.user, "charge", 0, amount, 0, 0)));
    }

    /** The gateway's page: the payment's state (unpaid until the bank says otherwise) and the way back to the app. */
    private Object gateway(StubServer.Req r) {
        Store.Payment p = st.payments.get(r.pi(1));
        if (p == null)
            return StubServer.Res.html("درگاه پرداخت", "<p>این پرداخت پیدا نشد.</p>");
        String back = p.kind.equals("charge") ? "velvirex://payment.charge" : "velvirex://payment.invoice?id=" + p.groupId;
        return StubServer.Res.html("درگاه پرداخت", "<h2>درگاه پرداخت</h2><p>مبلغ: " + money(p.amount) + " تومان</p><p>وضعیت: "
                + (p.paid ? "پرداخت شده" : "پرداخت نشده") + "</p><p><a id=\"back\" href=\"" + back + "\">بازگشت به برنامه</a></p>");
    }
}
