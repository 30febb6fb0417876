/*
 * Stand-in for the app's back end (the real server is not available): the in-memory state of
 * StubServer, seeded from hf-seed.json, and the logic of every /api/ endpoint the app calls.
 * Every reply is {"status":{"code":N,"msg":"..."},"data":...} computed from this state.
 */
package com.galsatia.hf.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Pattern;

final class StubState {
    /** Status codes besides 0 (success). */
    static final int BAD_PARAM = 1, NEED_LOGIN = 2, SMS_WRONG = 101, SMS_EXPIRED = 102, VERIFY_EXPIRED = 104,
            AMOUNT_BAD = 160, BALANCE_LOW = 161, BELOW_DOORSILL = 162, NOT_BOUND = 163, NEED_ALIPAY_NUM = 165,
            IDCARD_BAD = 170, IDCARD_DONE = 171, WALLET_BAD = 180, NOT_FOUND = 404, SERVER_ERROR = 500;
    private static final long TICKET_LIFE_MS = 10 * 60 * 1000L;
    private static final String[] UNITS = {"H/s", "KH/s", "MH/s", "GH/s", "TH/s", "PH/s"};
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
    private static final Pattern WALLET = Pattern.compile("^[13][1-9A-HJ-NP-Za-km-z]{25,34}$|^bc1[02-9ac-hj-np-z]{11,71}$");

    /** An error reply: thrown by endpoint code, turned into {"status":{code,msg},"data":null}. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An SMS code sent under a token: to a phone we cannot read (login) or to a user (uid). */
    private static final class Ticket {
        final String code, uid;
        final long created = System.currentTimeMillis();

        Ticket(String code, String uid) {
            this.code = code;
            this.uid = uid;
        }
    }

    private final String apiBase;   // e.g. http://127.0.0.1:18765/api/
    private final String site;      // e.g. http://127.0.0.1:18765/
    private final Random random = new Random();
    final List<StubServer.Sms> outbox = new ArrayList<StubServer.Sms>();
    private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
    private final Map<String, Ticket> verified = new HashMap<String, Ticket>(); // token from validateSmsCode
    private JSONObject root;
    private JSONArray users;
    private BigDecimal price;
    private int counter;

    StubState(String apiBase, String site) {
        this.apiBase = apiBase;
        this.site = site;
        reset();
    }

    // ---------------------------------------------------------------- seed

    void reset() {
        try {
            root = new JSONObject(readSeed().replace("{site}", site));
        } catch (JSONException e) {
            throw new IllegalStateException("hf-seed.json is no JSON object", e);
        }
        users = root.optJSONArray("users");
        price = new BigDecimal(root.optString("btc_cny", "0"));
        outbox.clear();
        tickets.clear();
        verified.clear();
        counter = 0;
    }

    private static String readSeed() {
        try {
            InputStream in = StubState.class.getResourceAsStream("/hf-seed.json");
            if (in == null) {
                throw new IllegalStateException("hf-seed.json is not on the class path");
            }
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- dispatcher

    /** The reply to /api/PATH, or null for an unknown path. */
    JSONObject api(String path, Map<String, String> p, String xToken) {
        try {
            Object data = dispatch(path, p, xToken);
            return data == NO_SUCH_PATH ? null : reply(0, "success", data);
        } catch (ApiError e) {
            return reply(e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            return reply(SERVER_ERROR, "server error: " + e, null);
        }
    }

    private static final Object NO_SUCH_PATH = new Object();

    private Object dispatch(String path, Map<String, String> p, String xToken) {
        // endpoints that need no login
        switch (path) {
            case "mobile/setting/init": return root.optJSONObject("settings");
            case "mobile/smscode": return smsCode(p);
            case "mobile/login": return login(p);
            case "mobile/weiXinBinding": return weiXinBinding(p, xToken);
            case "mobile/topicList": return topicList(p);
            case "mobile/suanlijisuan/getComputationalNeedCoinsAndCompanys": return coinsAndCompanys();
            case "mobile/suanlijisuan/getComputationalByCoinAndCompany": return byCoinAndCompany(p);
            case "mobile/suanlijisuan/getComputationalNeedCpusAndGpus": return cpusAndGpus();
            case "mobile/suanlijisuan/getComputationalByGpuAndCpu": return byGpuAndCpu(p);
            default: break;
        }
        Function<JSONObject, Object> endpoint = userEndpoint(path, p);
        return endpoint == null ? NO_SUCH_PATH : endpoint.apply(signedIn(p, xToken));
    }

    /** The endpoints that answer for the signed-in uid, or null for an unknown path. */
    private Function<JSONObject, Object> userEndpoint(String path, Map<String, String> p) {
        switch (path) {
            case "mobile/implicitLogin": return u -> o("uid", u.optString("uid"), "phone", u.optString("phone"));
            case "dashboard": return this::dashboard;
            case "mobile/wealth": return this::wealth;
            case "mobile/wealth/workList": return u -> workList(u, p);
            case "deleteOfflineWorker": return u -> deleteOffline(u, p);
            case "mobile/tradeHistory": return u -> tradeHistory(u, p);
            case "getApprenticePrizeinfo": return u -> redPackets(u, p);
            case "mobile/isWithdraw": return this::isWithdraw;
            case "mobile/alipay/getAuthInfo": return this::authInfo;
            case "mobile/alipay/binding": return u -> alipayAuthBinding(u, p);
            case "mobile/sendSmsCodeNoPhone": return u -> o("token", issueCode(u.optString("phone"), u.optString("uid")));
            case "mobile/validateSmsCode": return u -> validateSmsCode(u, p);
            case "mobile/withdraw": return this::withdrawAll;
            case "bindingIdcard": return u -> bindIdcard(u, p);
            case "mobile/v2/showWithdraw": return this::showWithdraw;
            case "mobile/v2/doWithdraw": return u -> doWithdraw(u, p);
            case "mobile/v2/alipayBinding": return u -> alipayNumBinding(u, p);
            case "mobile/v2/walletBinding": return u -> walletBinding(u, p);
            case "mobile/accountBindInfo": return this::accountBindInfo;
            case "mobile/releaseAccountBind": return u -> releaseBind(u, p);
            default: return null;
        }
    }

    /**
     * The user of the uid parameter. An unknown uid, or a stored X-Token that is not this user's:
     * the app must log in again.
     */
    private JSONObject signedIn(Map<String, String> p, String xToken) {
        JSONObject u = findUser("uid", p.get("uid"));
        if (u == null || (xToken != null && !xToken.isEmpty() && !xToken.equals(u.optString("token")))) {
            throw new ApiError(NEED_LOGIN, "登录已失效，请重新登录");
        }
        return u;
    }

    // ---------------------------------------------------------------- SMS and login

    private String issueCode(String phone, String uid) {
        String token = "sms-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        tickets.put(token, new Ticket(code, uid));
        StubServer.Sms sms = new StubServer.Sms(phone, uid, token, code);
        // Nothing is sent to any phone here, unlike a real SMS service: the code only waits in
        // outbox, where other code in this package has to read it.
        outbox.add(sms);
        return token;
    }

    /** Checks and uses up an SMS code; uid is null for codes sent to a typed-in phone. */
    private void checkCode(String token, String code, String uid) {
        Ticket t = token == null ? null : tickets.get(token);
        if (t == null || System.currentTimeMillis() - t.created > TICKET_LIFE_MS || !same(t.uid, uid)) {
            throw new ApiError(SMS_EXPIRED, "验证码已失效，请重新获取");
        }
        if (!t.code.equals(code)) {
            throw new ApiError(SMS_WRONG, "验证码错误");
        }
        tickets.remove(token);
    }

    private Object smsCode(Map<String, String> p) {
        // the phone arrives RSA-encrypted, Base64-coded and URL-encoded before the form encoding;
        // without the private key only its form can be checked: an RSA block (128 bytes for 1024 bits)
        if (rsaBlockSize(decode(p.get("phone"))) < 64) {
            throw new ApiError(BAD_PARAM, "手机号格式不正确");
        }
        return o("token", issueCode("(encrypted phone)", null));
    }

    private static int rsaBlockSize(String base64) {
        try {
            return base64 == null ? 0 : java.util.Base64.getDecoder().decode(base64).length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private Object login(Map<String, String> p) {
        return loginReply(smsLogin(p));
    }

    /** The account of the phone parameter, once its SMS code checks out; a new one for a new phone. */
    private JSONObject smsLogin(Map<String, String> p) {
        String phone = need(p, "phone");
        if (!PHONE.matcher(phone).matches()) {
            throw new ApiError(BAD_PARAM, "手机号格式不正确");
        }
        checkCode(p.get("smsCodeToken"), p.get("smsCode"), null);
        return userForPhone(phone);
    }

    /**
     * Binds a WeChat account (its code arrives as "unionid") to the account of a phone checked by
     * SMS, which logs in (BindPhoneNumActivity); without a phone, to the signed-in uid (the payout
     * binding, account.ApiFactory), answering with the WeChat account's nick name.
     */
    private Object weiXinBinding(Map<String, String> p, String xToken) {
        JSONObject wx = o("nick_name", "微信用户" + tail(need(p, "unionid"), 4));
        if (empty(p.get("phone")) && !empty(p.get("uid"))) {
            put(accounts(signedIn(p, xToken)), "weixin", wx);
            return wx;
        }
        JSONObject u = smsLogin(p);
        put(accounts(u), "weixin", wx);
        return loginReply(u);
    }

    /** The app stores "name" as the account's phone (LoginActivity, BindWeixinCallback). */
    private static Object loginReply(JSONObject u) {
        return o("uid", u.optString("uid"), "token", u.optString("token"), "name", u.optString("phone"));
    }

    private JSONObject userForPhone(String phone) {
        JSONObject u = findUser("phone", phone);
        if (u == null) {
            int uid = 10001;
            while (findUser("uid", String.valueOf(uid)) != null) {
                uid++;
            }
            u = o("uid", String.valueOf(uid), "phone", phone, "token", "tok-" + uid + "-" + Long.toHexString(random.nextLong() & 0xffffffL),
                    "balance_btc", "0", "withdrawn_btc", "0", "idcard", null,
                    "accounts", new JSONObject(), "devices", new JSONArray(), "trades", new JSONArray(), "redpackets", new JSONArray());
            users.put(u);
        }
        return u;
    }

    private Object validateSmsCode(JSONObject u, Map<String, String> p) {
        checkCode(p.get("smsCodeToken"), p.get("smsCode"), u.optString("uid"));
        String token = "ok-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        verified.put(token, new Ticket("", u.optString("uid")));
        return o("token", token);
    }

    // ---------------------------------------------------------------- wealth and devices

    private Object balance(JSONObject u) {
        JSONObject balance = amount(num(u, "balance_btc"));
        put(balance, "unit", "BTC");
        return balance;
    }

    private Object dashboard(JSONObject u) {
        BigDecimal b = num(u, "balance_btc"), w = num(u, "withdrawn_btc");
        return o("balance", balance(u), "income", amount(b.add(w)), "withdraw", amount(w),
                "onlineWorkNum", devices(u, true).size(), "offlineWorkNum", devices(u, false).size(),
                "idcard", u.optJSONObject("idcard") != null ? "yes" : "no");
    }

    private Object wealth(JSONObject u) {
        List<JSONObject> on = devices(u, true), off = devices(u, false);
        int n = root.optInt("home_list_size", 2);
        double total = 0;
        Map<String, Double> rates = new LinkedHashMap<String, Double>();
        JSONArray onArr = new JSONArray(), offArr = new JSONArray();
        for (JSONObject d : on) {
            total += deviceBtcDay(d);
            JSONArray r = d.optJSONArray("rates");
            for (int i = 0; r != null && i < r.length(); i++) {
                JSONObject x = r.optJSONObject(i);
                Double old = rates.get(x.optString("algorithm"));
                rates.put(x.optString("algorithm"), (old == null ? 0 : old) + x.optDouble("hs", 0));
            }
            if (onArr.length() < n) {
                onArr.put(onlineDevice(d));
            }
        }
        for (JSONObject d : off) {
            if (offArr.length() < n) {
                offArr.put(offlineDevice(d));
            }
        }
        // the title row of the tab has two rate slots: the two algorithms that earn the most a day
        List<Map.Entry<String, Double>> byEarning = new ArrayList<Map.Entry<String, Double>>(rates.entrySet());
        byEarning.sort((a, b) -> Double.compare(b.getValue() * reward(b.getKey()), a.getValue() * reward(a.getKey())));
        JSONArray rateArr = new JSONArray();
        for (Map.Entry<String, Double> e : byEarning.subList(0, Math.min(2, byEarning.size()))) {
            rateArr.put(o("algorithm", e.getKey(), "rate", rate(e.getValue())));
        }
        JSONObject data = o("balance", balance(u),
                "yesterday_income", on.isEmpty() ? "" : cny(BigDecimal.valueOf(total)),
                "activity", root.optJSONArray("activity"),
                "totalfit", o("onlineWorkNum", String.valueOf(on.size()), "profit", btc(BigDecimal.valueOf(total)), "unit", "BTC", "rate", rateArr),
                "onlineWork", onArr,
                "offlineWorkNum", off.size(),
                "offlineWork", offArr);
        if (on.size() > n) {
            put(data, "onlineWorkMore", o("name", "查看全部" + on.size() + "台在线设备", "router", "/activity/OnlineDeviceActivity"));
        }
        if (off.size() > n) {
            put(data, "offlineWorkMore", o("name", "查看全部" + off.size() + "台离线设备", "router", "/activity/OfflineDeviceActivity"));
        }
        return data;
    }

    private JSONObject onlineDevice(JSONObject d) {
        BigDecimal day = BigDecimal.valueOf(deviceBtcDay(d));
        JSONArray rateArr = new JSONArray();
        JSONArray r = d.optJSONArray("rates");
        for (int i = 0; r != null && i < r.length(); i++) {
            JSONObject x = r.optJSONObject(i);
            rateArr.put(o("algorithm", x.optString("algorithm"), "rate", rate(x.optDouble("hs", 0))));
        }
        return o("name", d.optString("name"), "profit", amount(day), "rate", rateArr);
    }

    private static JSONObject offlineDevice(JSONObject d) {
        return o("name", d.optString("name"), "workid", d.optString("workid"));
    }

    private Object workList(JSONObject u, Map<String, String> p) {
        String type = p.get("type");
        if (!"online".equals(type) && !"offline".equals(type)) {
            throw new ApiError(BAD_PARAM, "type must be online or offline");
        }
        List<JSONObject> all = devices(u, "online".equals(type));
        int page = page(p);
        JSONArray list = new JSONArray();
        for (JSONObject d : slice(all, page)) {
            list.put("online".equals(type) ? onlineDevice(d) : offlineDevice(d));
        }
        return o("workList", list, "nextPage", next("mobile/wealth/workList", "type=" + type, page, all.size()));
    }

    private Object deleteOffline(JSONObject u, Map<String, String> p) {
        // the app URL-encodes workid before putting it into the form, so it arrives encoded twice
        String workid = decode(p.get("workid"));
        JSONArray devices = u.optJSONArray("devices"), kept = new JSONArray();
        int deleted = 0;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            boolean hit = !d.optBoolean("online") && (empty(workid) || workid.equals(d.optString("workid")));
            if (hit) {
                deleted++;
            } else {
                kept.put(d);
            }
        }
        if (!empty(workid) && deleted == 0) {
            throw new ApiError(NOT_FOUND, "没有这台离线设备");
        }
        put(u, "devices", kept);
        return o("deleted", deleted, "offlineWorkNum", devices(u, false).size());
    }

    // ---------------------------------------------------------------- history and red packets

    private Object tradeHistory(JSONObject u, Map<String, String> p) {
        BigDecimal b = num(u, "balance_btc"), w = num(u, "withdrawn_btc");
        List<JSONObject> all = list(u.optJSONArray("trades"));
        int page = page(p);
        JSONArray rows = new JSONArray();
        for (JSONObject t : slice(all, page)) {
            BigDecimal amount = num(t, "btc");
            rows.put(o("operation", t.optString("operation"), "status", t.optString("status"),
                    "desc", (amount.signum() > 0 ? "+" : "") + btc(amount) + " BTC", "date", t.optString("date")));
        }
        return o("balance", amount(b), "withdraw", amount(w), "income", amount(b.add(w)),
                "tradeHistory", rows, "nextPage", next("mobile/tradeHistory", "", page, all.size()));
    }

    private Object redPackets(JSONObject u, Map<String, String> p) {
        List<JSONObject> all = list(u.optJSONArray("redpackets"));
        int notSent = 0;
        for (JSONObject r : all) {
            if ("no".equals(r.optString("is_send"))) {
                notSent++;
            }
        }
        int page = page(p);
        JSONArray rows = new JSONArray();
        for (JSONObject r : slice(all, page)) {
            rows.put(r);
        }
        return o("prize_num", String.valueOf(all.size()), "no_active", notSent == 0 ? "" : String.valueOf(notSent),
                "content", rows, "nextPage", next("getApprenticePrizeinfo", "", page, all.size()));
    }

    // ---------------------------------------------------------------- withdrawals

    private JSONObject withdrawRules() {
        return root.optJSONObject("withdraw");
    }

    void setWithdrawRule(String key, String value) {
        put(withdrawRules(), key, value);
    }

    private Object isWithdraw(JSONObject u) {
        JSONObject ali = account(u, "alipay");
        BigDecimal b = num(u, "balance_btc"), sill = num(withdrawRules(), "cny_doorsill");
        boolean can = b.compareTo(sill) >= 0;
        JSONArray notice = new JSONArray();
        if (!can) {
            notice.put("余额满 " + btc(sill) + " BTC 才能提现，当前余额 " + btc(b) + " BTC");
        }
        return o("isbinding", ali != null ? "yes" : "no", "iswithdraw", can ? "yes" : "no",
                "aliname", ali != null ? ali.optString("nick_name") : "", "notice", notice);
    }

    /** The old withdrawal: the whole balance to the bound Alipay account. */
    private Object withdrawAll(JSONObject u) {
        JSONObject ali = account(u, "alipay");
        if (ali == null) {
            throw new ApiError(NOT_BOUND, "请先绑定支付宝");
        }
        BigDecimal b = num(u, "balance_btc");
        if (b.compareTo(num(withdrawRules(), "cny_doorsill")) < 0) {
            throw new ApiError(BELOW_DOORSILL, "余额不足最低提现额度 " + btc(num(withdrawRules(), "cny_doorsill")) + " BTC");
        }
        BigDecimal got = pay(u, b, "提现到支付宝");
        return o("nick_name", ali.optString("nick_name"), "cny", cny(got));
    }

    /** Moves amount out of the balance, records it, and returns what arrives after the fee. */
    private BigDecimal pay(JSONObject u, BigDecimal amount, String operation) {
        put(u, "balance_btc", btc(num(u, "balance_btc").subtract(amount)));
        put(u, "withdrawn_btc", btc(num(u, "withdrawn_btc").add(amount)));
        JSONArray trades = new JSONArray();
        trades.put(o("operation", operation, "status", "to_raise", "btc", btc(amount.negate()), "date", now("yyyy-MM-dd HH:mm")));
        for (JSONObject t : list(u.optJSONArray("trades"))) {
            trades.put(t);
        }
        put(u, "trades", trades);
        return amount.subtract(num(withdrawRules(), "fee_btc")).max(BigDecimal.ZERO);
    }

    private Object showWithdraw(JSONObject u) {
        JSONObject rules = withdrawRules(), settings = root.optJSONObject("settings");
        JSONObject ali = account(u, "alipay"), wx = account(u, "weixin"), wallet = account(u, "wallet");
        BigDecimal b = num(u, "balance_btc"), sill = num(rules, "cny_doorsill");
        return o("canWithdraw", btc(b), "unit", "BTC",
                "cannotWithdraw", b.compareTo(sill) < 0 ? "余额不足最低提现额度 " + btc(sill) + " BTC" : "",
                "withdrawBase", rules.optString("base"), "cny_doorsill", rules.optString("cny_doorsill"),
                "coin_doorsill", rules.optString("coin_doorsill"),
                "aliPayInfo", payInfo(ali, ali == null ? "" : ali.optString("nick_name"), settings.optString("alipay_tip_msg")),
                "wxPayInfo", payInfo(wx, wx == null ? "" : wx.optString("nick_name"), settings.optString("wxpay_tip_msg")),
                "walletInfo", payInfo(wallet, wallet == null ? "" : wallet.optString("address"),
                        "手续费 " + rules.optString("fee_btc") + " BTC，最低提现 " + rules.optString("coin_doorsill") + " BTC"),
                "notice", rules.optJSONArray("notice"));
    }

    private static Object payInfo(JSONObject account, String name, String desc) {
        return o("is_binding", account != null ? "yes" : "no", "nick_name", name, "desc", desc);
    }

    private Object doWithdraw(JSONObject u, Map<String, String> p) {
        String action = p.get("action"), type = p.get("type");
        if (!"confirm".equals(action) && !"withdraw".equals(action)) {
            throw new ApiError(BAD_PARAM, "action must be confirm or withdraw");
        }
        String accountType = "alipay".equals(type) ? "alipay" : "wxpay".equals(type) ? "weixin" : "wallet".equals(type) ? "wallet" : null;
        if (accountType == null) {
            throw new ApiError(BAD_PARAM, "请选择提现账户");
        }
        JSONObject account = account(u, accountType);
        if (account == null) {
            throw new ApiError(NOT_BOUND, "请先绑定提现账户");
        }
        if ("alipay".equals(accountType) && empty(account.optString("account"))) {
            throw new ApiError(NEED_ALIPAY_NUM, "请填写支付宝账号");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.get("btc"));
        } catch (RuntimeException e) {
            throw new ApiError(AMOUNT_BAD, "请输入提现金额");
        }
        JSONObject rules = withdrawRules();
        BigDecimal sill = num(rules, "wallet".equals(accountType) ? "coin_doorsill" : "cny_doorsill");
        if (amount.signum() <= 0) {
            throw new ApiError(AMOUNT_BAD, "请输入提现金额");
        }
        if (amount.compareTo(num(u, "balance_btc")) > 0) {
            throw new ApiError(BALANCE_LOW, "余额不足");
        }
        if (amount.compareTo(sill) < 0) {
            throw new ApiError(BELOW_DOORSILL, "最低提现 " + btc(sill) + " BTC");
        }
        String label = "alipay".equals(accountType) ? "支付宝" : "weixin".equals(accountType) ? "微信" : "BTC钱包";
        String name = "wallet".equals(accountType) ? account.optString("address")
                : account.optString("nick_name") + ("alipay".equals(accountType) ? "(" + account.optString("account") + ")" : "");
        BigDecimal fee = num(rules, "fee_btc");
        BigDecimal arrive = amount.subtract(fee).max(BigDecimal.ZERO);
        if ("confirm".equals(action)) {
            return o("title", "提现到" + label, "account", name, "desc", "wallet".equals(accountType) ? "到账 " + btc(arrive) + " BTC" : "预计 24 小时内到账",
                    "withdrawBtc", btc(amount) + " BTC", "withdrawCny", "≈" + cny(arrive) + "元", "serviceChargeBtc", btc(fee) + " BTC",
                    "hint", "手续费从提现金额中扣除");
        }
        BigDecimal got = pay(u, amount, "提现到" + label);
        return o("nick_name", "wallet".equals(accountType) ? name : account.optString("nick_name"), "cny", cny(got));
    }

    // ---------------------------------------------------------------- bound accounts and id card

    private Object authInfo(JSONObject u) {
        String info = "apiname=com.alipay.account.auth&method=alipay.open.auth.sdk.code.get&auth_type=AUTHACCOUNT&scope=kuaijie"
                + "&target_id=" + u.optString("uid") + "-" + (++counter);
        // The sign here is just the hex SHA-256 of the info string, made without any private key.
        // Alipay checks an RSA signature over this string instead (sign_type RSA or RSA2), so
        // Alipay itself would not accept this authorization request.
        return o("sign", info + "&sign_type=SHA256&sign=" + sha256(info));
    }

    private Object alipayAuthBinding(JSONObject u, Map<String, String> p) {
        String authCode = need(p, "auth_code");
        // BindAccountActivity sends the token of its SMS check; the payout screens' binding
        // (account.AlipayBinder) runs in the signed-in session and sends none
        if (!empty(p.get("token"))) {
            Ticket t = verified.remove(p.get("token"));
            if (t == null || !t.uid.equals(u.optString("uid")) || System.currentTimeMillis() - t.created > TICKET_LIFE_MS) {
                throw new ApiError(VERIFY_EXPIRED, "身份验证已过期，请重新验证");
            }
        }
        JSONObject old = account(u, "alipay");
        String nick = "支付宝用户" + tail(authCode, 4);
        put(accounts(u), "alipay", o("nick_name", nick, "account", old == null ? "" : old.optString("account")));
        return o("nick_name", nick);
    }

    private Object alipayNumBinding(JSONObject u, Map<String, String> p) {
        String number = need(p, "alipay");
        if (!PHONE.matcher(number).matches() && !EMAIL.matcher(number).matches()) {
            throw new ApiError(BAD_PARAM, "支付宝账号应为手机号或邮箱");
        }
        JSONObject ali = account(u, "alipay");
        if (ali == null) {
            ali = o("nick_name", maskPhone(number));
            put(accounts(u), "alipay", ali);
        }
        put(ali, "account", number);
        return null;
    }

    private Object walletBinding(JSONObject u, Map<String, String> p) {
        String address = need(p, "wallet");
        if (!WALLET.matcher(address).matches()) {
            throw new ApiError(WALLET_BAD, "钱包地址格式不正确");
        }
        put(accounts(u), "wallet", o("address", address));
        return null;
    }

    private Object accountBindInfo(JSONObject u) {
        JSONArray list = new JSONArray();
        for (String type : new String[]{"alipay", "weixin", "wallet"}) {
            JSONObject a = account(u, type);
            String name = a == null ? "" : "wallet".equals(type) ? a.optString("address") : a.optString("nick_name");
            String accountName = a == null ? "" : "alipay".equals(type) ? maskPhone(a.optString("account"))
                    : "weixin".equals(type) ? "微信" : "BTC钱包";
            list.put(o("type", type, "is_binding", a != null ? "yes" : "no", "nick_name", name, "account_name", accountName));
        }
        return list;
    }

    private Object releaseBind(JSONObject u, Map<String, String> p) {
        String type = need(p, "type");
        if (!"alipay".equals(type) && !"weixin".equals(type) && !"wallet".equals(type)) {
            throw new ApiError(BAD_PARAM, "未知的账户类型");
        }
        if (account(u, type) == null) {
            throw new ApiError(NOT_BOUND, "该账户未绑定");
        }
        accounts(u).remove(type);
        return null;
    }

    private Object bindIdcard(JSONObject u, Map<String, String> p) {
        // the app URL-encodes the name before putting it into the form
        String name = decode(need(p, "name")), number = need(p, "idcard").toUpperCase(Locale.ROOT);
        if (u.optJSONObject("idcard") != null) {
            throw new ApiError(IDCARD_DONE, "已完成实名认证");
        }
        if (!name.matches("[\\u4e00-\\u9fa5]{2,}")) {
            throw new ApiError(IDCARD_BAD, "姓名有误");
        }
        if (!validIdcard(number)) {
            throw new ApiError(IDCARD_BAD, "身份证号码有误");
        }
        put(u, "idcard", o("name", name, "number", number));
        return null;
    }

    /** 15 digits, or 17 digits and the ISO 7064 MOD 11-2 check character. */
    static boolean validIdcard(String n) {
        if (n.matches("\\d{15}")) {
            return true;
        }
        if (!n.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (n.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == n.charAt(17);
    }

    // ---------------------------------------------------------------- news

    private Object topicList(Map<String, String> p) {
        List<JSONObject> all = list(root.optJSONArray("topics"));
        java.util.Collections.sort(all, new java.util.Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        String lasttime = all.isEmpty() ? "0" : String.valueOf(all.get(0).optLong("time"));
        int page = page(p);
        JSONObject data = o("lasttime", lasttime, "nextPage", next("mobile/topicList", "", page, all.size()));
        long since = parseLong(p.get("time"));
        if (since > 0) {   // a refresh: count what is newer than the app's last time
            int newer = 0;
            for (JSONObject t : all) {
                if (t.optLong("time") > since) {
                    newer++;
                }
            }
            put(data, "updateNum", newer);
            if (newer == 0) {
                return data;
            }
        }
        JSONArray rows = new JSONArray();
        SimpleDateFormat f = format("yyyy-MM-dd HH:mm");
        for (JSONObject t : slice(all, page)) {
            rows.put(o("id", t.optString("id"), "title", t.optString("title"), "source", t.optString("source"),
                    "author", t.optString("author"), "time", f.format(new Date(t.optLong("time") * 1000)),
                    "img", t.optString("img"), "router", site + "page/topic.html?id=" + t.optString("id")));
        }
        put(data, "contents", rows);
        return data;
    }

    String addTopic(String title, String source) {
        long newest = System.currentTimeMillis() / 1000;
        for (JSONObject t : list(root.optJSONArray("topics"))) {
            newest = Math.max(newest, t.optLong("time") + 1);
        }
        String id = "t" + (root.optJSONArray("topics").length() + 1) + "-" + (++counter);
        root.optJSONArray("topics").put(o("id", id, "title", title, "source", source, "author", "", "time", newest, "img", ""));
        return id;
    }

    void clearTopics() {
        put(root, "topics", new JSONArray());
    }

    // ---------------------------------------------------------------- calculator

    private JSONObject calc() {
        return root.optJSONObject("calculator");
    }

    private Object coinsAndCompanys() {
        JSONArray coins = new JSONArray(), companys = new JSONArray();
        for (JSONObject c : list(calc().optJSONArray("coins"))) {
            coins.put(o("coin", c.optString("coin"), "key", c.optInt("key")));
        }
        for (JSONObject c : list(calc().optJSONArray("companys"))) {
            companys.put(o("company", c.optString("company"), "key", c.optInt("key")));
        }
        return o("coins", coins, "companys", companys);
    }

    private Object cpusAndGpus() {
        JSONArray cpus = new JSONArray(), gpus = new JSONArray();
        for (JSONObject c : list(calc().optJSONArray("cpus"))) {
            cpus.put(o("id", c.optInt("id"), "cpu_name", c.optString("cpu_name"), "power_waste", c.optInt("power_waste")));
        }
        for (JSONObject g : list(calc().optJSONArray("gpus"))) {
            gpus.put(o("id", g.optInt("id"), "gpu_name", g.optString("gpu_name"), "power_waste", g.optInt("power_waste")));
        }
        return o("cpus", cpus, "gpus", gpus);
    }

    private Object byCoinAndCompany(Map<String, String> p) {
        JSONObject coin = byKey(calc().optJSONArray("coins"), "key", p.get("coinKey"));
        JSONObject unit = byKey(calc().optJSONArray("companys"), "key", p.get("companyKey"));
        if (coin == null || unit == null) {
            throw new ApiError(BAD_PARAM, "请选择币种和算力单位");
        }
        double force = given(p, "calculationForce"), watt = given(p, "minerPower"), fee = given(p, "electricityFees");
        if (force <= 0) {
            throw new ApiError(BAD_PARAM, "请输入算力");
        }
        double perUnitDay = unit.optDouble("factor", 1) * coin.optDouble("btc_per_hs_day", 0);
        String info = "按当前 " + coin.optString("coin") + " 难度与币价 ¥" + price.toPlainString() + " 估算，"
                + "1" + unit.optString("company") + " 每天产出 " + btc(BigDecimal.valueOf(perUnitDay)) + " BTC";
        JSONObject data = o("maxInfo", info);
        periods(data, force * perUnitDay, watt, fee, force, "元/" + unit.optString("company"));
        return data;
    }

    private Object byGpuAndCpu(Map<String, String> p) {
        JSONObject cpu = byKey(calc().optJSONArray("cpus"), "id", p.get("cpuKey"));
        JSONObject gpu = byKey(calc().optJSONArray("gpus"), "id", p.get("gpuKey"));
        if (cpu == null || gpu == null || (cpu.optInt("id") == 0 && gpu.optInt("id") == 0)) {
            throw new ApiError(BAD_PARAM, "请选择CPU或GPU");
        }
        JSONArray cpuInfo = new JSONArray(), gpuInfo = new JSONArray();
        String[] cpuBest = hardwareRows(cpu, cpuInfo), gpuBest = hardwareRows(gpu, gpuInfo);
        double day = Double.parseDouble(cpuBest[1]) + Double.parseDouble(gpuBest[1]);
        StringBuilder info = new StringBuilder("按收益最高的算法估算：");
        if (cpuBest[0] != null) {
            info.append("CPU ").append(cpuBest[0]);
        }
        if (gpuBest[0] != null) {
            info.append(cpuBest[0] != null ? "，" : "").append("GPU ").append(gpuBest[0]);
        }
        JSONObject data = o("maxInfo", info.toString(), "cpuInfo", cpuInfo, "gpuInfo", gpuInfo);
        periods(data, day, given(p, "powerWaste"), given(p, "electricityFees"), 1, "元");
        return data;
    }

    /** Fills rows {algorithm, rate, profit} for each algorithm of a CPU or GPU; returns {best algorithm, its BTC a day}. */
    private String[] hardwareRows(JSONObject hw, JSONArray rows) {
        String best = null;
        double bestDay = 0;
        JSONObject rates = hw.optJSONObject("rates");
        for (Iterator<String> it = rates == null ? null : rates.keys(); it != null && it.hasNext(); ) {
            String algo = it.next();
            double hs = rates.optDouble(algo, 0), day = hs * reward(algo);
            rows.put(o("algorithm", algo, "rate", rate(hs), "profit", btc(BigDecimal.valueOf(day)) + " BTC/天"));
            if (best == null || day > bestDay) {
                best = algo;
                bestDay = day;
            }
        }
        return new String[]{best, String.valueOf(bestDay)};
    }

    /**
     * infoOfDay/Week/Month from the BTC mined a day, the power draw (W) and the price of power (CNY/kWh);
     * pureIncome is the profit in CNY divided by pureDivisor (the hash rate for a per-unit figure, or 1).
     */
    private void periods(JSONObject data, double btcDay, double watt, double cnyPerKwh, double pureDivisor, String pureUnit) {
        String[] keys = {"infoOfDay", "infoOfWeek", "infoOfMonth"};
        int[] days = {1, 7, 30};
        for (int i = 0; i < keys.length; i++) {
            BigDecimal produce = BigDecimal.valueOf(btcDay * days[i]);
            BigDecimal powerCny = BigDecimal.valueOf(watt * 24 * days[i] / 1000.0 * cnyPerKwh);
            BigDecimal powerBtc = price.signum() == 0 ? BigDecimal.ZERO : powerCny.divide(price, 8, RoundingMode.HALF_UP);
            BigDecimal produceCny = produce.multiply(price).setScale(2, RoundingMode.HALF_UP);
            BigDecimal profitCny = produceCny.subtract(powerCny.setScale(2, RoundingMode.HALF_UP));
            String pure = money(profitCny.divide(BigDecimal.valueOf(pureDivisor), 2, RoundingMode.HALF_UP));
            put(data, keys[i], o("produceBtc", btc(produce) + " BTC", "produceCny", money(produceCny) + "元",
                    "electricityFeesBTC", btc(powerBtc) + " BTC", "electricityFeesCny", money(powerCny) + "元",
                    "profitBTC", btc(produce.subtract(powerBtc)) + " BTC", "profitCny", money(profitCny) + "元",
                    "pureIncome", o("number", pure, "company", pureUnit)));
        }
    }

    private double reward(String algorithm) {
        for (JSONObject c : list(calc().optJSONArray("coins"))) {
            if (c.optString("algorithm").equals(algorithm)) {
                return c.optDouble("btc_per_hs_day", 0);
            }
        }
        return 0;
    }

    private double deviceBtcDay(JSONObject d) {
        double sum = 0;
        JSONArray r = d.optJSONArray("rates");
        for (int i = 0; r != null && i < r.length(); i++) {
            sum += r.optJSONObject(i).optDouble("hs", 0) * reward(r.optJSONObject(i).optString("algorithm"));
        }
        return sum;
    }

    // ---------------------------------------------------------------- HTML pages for the web view

    /** The HTML of /page/NAME.html, or null. */
    String page(String name, Map<String, String> p) {
        String title, body;
        if ("topic".equals(name)) {
            JSONObject t = byKey(root.optJSONArray("topics"), "id", p.get("id"));
            if (t == null) {
                return null;
            }
            title = t.optString("title");
            body = t.optString("source") + " · " + t.optString("author");
        } else {
            JSONObject pg = root.optJSONObject("pages").optJSONObject(name);
            if (pg == null) {
                return null;
            }
            title = pg.optString("title");
            body = pg.optString("body");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1><p>" + html(body) + "</p></body></html>";
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject reply(int code, String msg, Object data) {
        return o("status", o("code", code, "msg", msg), "data", data);
    }

    /** A JSON object from key, value pairs; a null value becomes JSON null. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(j, (String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static void put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject findUser(String key, String value) {
        if (empty(value)) {
            return null;
        }
        for (JSONObject u : list(users)) {
            if (value.equals(u.optString(key))) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject accounts(JSONObject u) {
        JSONObject a = u.optJSONObject("accounts");
        if (a == null) {
            a = new JSONObject();
            put(u, "accounts", a);
        }
        return a;
    }

    /** The bound account of a type (alipay, weixin, wallet), or null. */
    private static JSONObject account(JSONObject u, String type) {
        return accounts(u).optJSONObject(type);
    }

    private static List<JSONObject> devices(JSONObject u, boolean online) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject d : list(u.optJSONArray("devices"))) {
            if (d.optBoolean("online") == online) {
                out.add(d);
            }
        }
        return out;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    private static JSONObject byKey(JSONArray a, String key, String value) {
        for (JSONObject x : list(a)) {
            if (value != null && value.equals(x.optString(key))) {
                return x;
            }
        }
        return null;
    }

    private int pageSize() {
        return Math.max(1, root.optInt("page_size", 10));
    }

    private static int page(Map<String, String> p) {
        return (int) Math.max(1, parseLong(p.get("page")));
    }

    private <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * pageSize());
        return all.subList(from, Math.min(all.size(), from + pageSize()));
    }

    /** The absolute URL of the next page, or "" on the last page; the app appends its common params. */
    private String next(String path, String query, int page, int total) {
        return page * pageSize() < total ? apiBase + path + "?" + (query.isEmpty() ? "" : query + "&") + "page=" + (page + 1) : "";
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (empty(v)) {
            throw new ApiError(BAD_PARAM, "missing parameter " + key);
        }
        return v;
    }

    private static double number(Map<String, String> p, String key) {
        try {
            return empty(p.get(key)) ? 0 : Double.parseDouble(p.get(key));
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_PARAM, "parameter " + key + " is no number");
        }
    }

    /** A number the calculator must be sent (the app sends "0" for a blank field); missing or blank is a bad request. */
    private static double given(Map<String, String> p, String key) {
        if (empty(p.get(key))) {
            throw new ApiError(BAD_PARAM, "parameter " + key + " is missing");
        }
        return number(p, key);
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static BigDecimal num(JSONObject o, String key) {
        String s = o == null ? "" : o.optString(key);
        return empty(s) ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static String btc(BigDecimal v) {
        BigDecimal r = v.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
        return r.signum() == 0 ? "0" : r.toPlainString();
    }

    /** {"btc", "cny"} of a BTC amount. */
    private JSONObject amount(BigDecimal btcAmount) {
        return o("btc", btc(btcAmount), "cny", cny(btcAmount));
    }

    private String cny(BigDecimal btcAmount) {
        return money(btcAmount.multiply(price));
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A hash rate with the largest fitting unit, e.g. 98000000 -> "98 MH/s". */
    static String rate(double hs) {
        int i = 0;
        while (hs >= 1000 && i < UNITS.length - 1) {
            hs /= 1000;
            i++;
        }
        return BigDecimal.valueOf(hs).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " " + UNITS[i];
    }

    private static String maskPhone(String phone) {
        return phone != null && phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String tail(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f;
    }

    private static String now(String pattern) {
        return format(pattern).format(new Date());
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
