/*
 * Stand-in for the shop backend's business side: the merchants, markets, categories, goods, orders, bank
 * accounts, withdrawals and SMS codes the merchant app works on through
 * HOST + "/shopV2/?service=Group.Method". Everything is kept in memory, seeded from backend/seed.json, and
 * every service below answers from that state. ShopServer carries the services over HTTP.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Shop {

    /** A business error: answered with data.code 1 and this message. */
    static final class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    /** A malformed call (unknown service, missing parameter): answered with ret 400 and this message. */
    static final class BadRequest extends RuntimeException {
        BadRequest(String msg) { super(msg); }
    }

    /** One uploaded file part. */
    static final class Upload {
        final String filename;
        final byte[] bytes;
        Upload(String filename, byte[] bytes) { this.filename = filename; this.bytes = bytes; }
    }

    static final class Merchant {
        String pid, phone, password, real_name = "", sname = "", scope_business = "", marketid = "", address = "";
        String pic = "", card_pic = "", business_license = "", food_license = "";
        String balance = "0.00", money = "0.00", accid = "", token = "", cameraid = "", roomid = "";
        String status = "1"; // shop open flag: "0" open, "1" closed
        String device_number = "", examine = "", examine_info = "", start_time = "";
        int is_appointment;
        transient String phoneType, pushToken;
    }

    static final class Category { int id; String pid, parentid, name; }

    static final class Goods { String id, pid, cid, gname, price, unit, state = "0"; }

    static final class Good { String gname, amount, unit, price; }

    static final class Order {
        String order_sn, pid, ctime, pay_status = "1", remark = "", service_time = "", is_appointment = "0";
        String consignee = "", phone = "", address = "", uid = "";
        int type;           // normal 1 待配货 2 配送中 3 已完成; appointment 0 待打印 1..3
        int day;            // seed only: days from today
        String time;        // seed only: HH:mm:ss
        boolean printed;
        List<Good> goods = new ArrayList<>();
    }

    static final class Bank { String id, sid, type, real_name, name_bank, bank, open_bank, state; }

    static final class Withdrawal { int id; int day; String sid, name_bank, bank, money, ctime, time; }

    static final class Version { int android; String content, url; }

    /** The seed file's shape. */
    static final class Seed {
        String appName;
        Version version;
        List<Map<String, String>> markets, banks;
        List<Category> classes, categories;
        List<Merchant> merchants;
        List<Goods> goods;
        List<Bank> bankAccounts;
        List<Withdrawal> withdrawals;
        List<Order> orders;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] ORDER_STATUS = {"0", "1", "6", "7"};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final Map<String, Merchant> merchants = new LinkedHashMap<>();
    private final List<Category> categories = new ArrayList<>();
    private final Map<String, Goods> goods = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Bank> bankAccounts = new LinkedHashMap<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 10000, orderSeq; // new ids stay above the seed's
    String host = "";

    Shop() {
        try (Reader in = new InputStreamReader(Shop.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("backend/seed.json not readable", e);
        }
        for (Merchant m : seed.merchants) merchants.put(m.pid, m);
        categories.addAll(seed.categories);
        for (Goods g : seed.goods) goods.put(g.id, g);
        for (Bank b : seed.bankAccounts) bankAccounts.put(b.id, b);
        for (Withdrawal w : seed.withdrawals) {
            w.ctime = LocalDate.now().plusDays(w.day).atTime(LocalTime.parse(w.time)).format(TIME);
            withdrawals.add(w);
        }
        for (Order o : seed.orders) {
            LocalDateTime at = LocalDate.now().plusDays(o.day).atTime(LocalTime.parse(o.time));
            o.ctime = at.format(TIME);
            o.order_sn = newOrderSn(at);
            o.printed = "0".equals(o.is_appointment) || o.type > 0;
            orders.add(o);
        }
    }

    synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    synchronized byte[] file(String path) { return files.get(path); }

    /** Runs one service; returns the payload put under data.info. */
    synchronized Object call(String service, Map<String, String> p, Map<String, Upload> uploads) {
        if (service == null) throw new BadRequest("缺少参数 service");
        switch (service) {
            // ---- User ----
            case "User.UserLogin": {
                Merchant m = byPhone(req(p, "phone"));
                if (m == null) throw new Fail("该手机号未注册");
                if (!m.password.equals(req(p, "password"))) throw new Fail("密码错误");
                return merchantJson(m);
            }
            case "User.Postyzm": {
                String phone = req(p, "phone").trim();
                if (phone.isEmpty()) throw new Fail("请输入手机号");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("[SMS] " + phone + ": 您的验证码是 " + code);
                return "";
            }
            case "User.Checkyzm": {
                String phone = req(p, "phone");
                checkCode(phone, req(p, "yzm"));
                verifiedPhones.add(phone);
                return true;
            }
            case "User.GetListMarket": return seed.markets;
            case "User.AddReg12": {
                String phone = req(p, "phone").trim();
                checkCode(phone, req(p, "yzm"));
                if (byPhone(phone) != null) throw new Fail("该手机号已注册");
                if (req(p, "password").length() < 6) throw new Fail("密码不能少于6位");
                Merchant m = new Merchant();
                m.pid = String.valueOf(merchants.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
                m.phone = phone;
                m.password = p.get("password");
                m.real_name = req(p, "real_name");
                m.sname = req(p, "sname");
                m.scope_business = req(p, "scope_business");
                m.address = req(p, "address");
                m.marketid = req(p, "marketid");
                m.accid = "m" + m.pid;
                m.token = Long.toHexString(random.nextLong());
                merchants.put(m.pid, m);
                return Integer.valueOf(m.pid);
            }
            case "User.AddReg3": {
                Merchant m = merchant(p, "pid");
                Map<String, String> r = new LinkedHashMap<>();
                r.put("pic", store(m, uploads, "pic") ? m.pic : "");
                r.put("card_pic", store(m, uploads, "card_pic") ? m.card_pic : "");
                return r;
            }
            case "User.AddReg4": {
                Merchant m = merchant(p, "pid");
                Map<String, String> r = new LinkedHashMap<>();
                r.put("business_license", store(m, uploads, "business_license") ? m.business_license : "");
                r.put("food_license", store(m, uploads, "food_license") ? m.food_license : "");
                return r;
            }
            case "User.SetPassword": {
                String phone = req(p, "phone");
                Merchant m = byPhone(phone);
                if (m == null) throw new Fail("该手机号未注册");
                if (!verifiedPhones.remove(phone)) throw new Fail("请先验证手机号");
                if (req(p, "newpwd").length() < 6) throw new Fail("密码不能少于6位");
                m.password = p.get("newpwd");
                return new ArrayList<>();
            }
            case "User.ModifyPhone": {
                Merchant m = merchant(p, "pid");
                String newPhone = req(p, "newphone").trim();
                if (!m.phone.equals(req(p, "oldphone"))) throw new Fail("原手机号不正确");
                checkCode(newPhone, req(p, "yzm"));
                if (byPhone(newPhone) != null) throw new Fail("该手机号已被绑定");
                m.phone = newPhone;
                return true;
            }
            case "User.ModifyPassword": {
                Merchant m = merchant(p, "pid");
                if (!m.password.equals(req(p, "oldpwd"))) throw new Fail("原密码错误");
                if (req(p, "newpwd").length() < 6) throw new Fail("密码不能少于6位");
                m.password = p.get("newpwd");
                return true;
            }
            case "User.LoginOut": merchant(p, "pid"); return null;
            case "User.EditShopInfo": {
                Merchant m = merchant(p, "pid");
                m.sname = req(p, "sname");
                m.scope_business = req(p, "scope_business");
                m.address = req(p, "address");
                m.marketid = req(p, "marketid");
                return true;
            }
            case "User.UpdatePush": {
                Merchant m = merchant(p, "pid");
                m.phoneType = req(p, "phoneType");
                m.pushToken = req(p, "pushToken");
                return null;
            }
            case "User.PushExamine": {
                Merchant m = merchant(p, "pid");
                if (m.pic.isEmpty() || m.card_pic.isEmpty() || m.business_license.isEmpty() || m.food_license.isEmpty())
                    throw new Fail("请先上传全部资质照片");
                if (!"1".equals(m.examine)) {
                    m.examine = "0";
                    m.examine_info = "资料已提交，请等待审核";
                }
                Map<String, String> r = new LinkedHashMap<>();
                r.put("examine", m.examine);
                r.put("examine_info", m.examine_info);
                return r;
            }
            // ---- Index ----
            case "Index.GetListClass": {
                String pid = p.get("pid");
                if (pid == null || pid.isEmpty()) return seed.classes;
                merchant(p, "pid");
                return categories.stream().filter(c -> c.pid.equals(pid)).map(c -> map("id", c.id, "name", c.name))
                        .collect(Collectors.toList());
            }
            case "Index.AddCategory": {
                Merchant m = merchant(p, "pid");
                String name = req(p, "name").trim();
                if (name.isEmpty()) throw new Fail("分类名称不能为空");
                Category c = new Category();
                c.id = ++nextId;
                c.pid = m.pid;
                c.parentid = p.getOrDefault("parentid", m.scope_business);
                c.name = name;
                categories.add(c);
                return String.valueOf(c.id);
            }
            case "Index.DelCategory": {
                Merchant m = merchant(p, "pid");
                Set<String> ids = ids(req(p, "ids"));
                List<Category> gone = categories.stream()
                        .filter(c -> c.pid.equals(m.pid) && ids.contains(String.valueOf(c.id))).collect(Collectors.toList());
                categories.removeAll(gone);
                goods.values().removeIf(g -> g.pid.equals(m.pid) && ids.contains(g.cid));
                return gone.size();
            }
            case "Index.EditGoodsType": {
                Category c = category(merchant(p, "pid"), req(p, "id"));
                String name = req(p, "name").trim();
                if (name.isEmpty()) throw new Fail("分类名称不能为空");
                c.name = name;
                return null;
            }
            case "Index.GetListGoods": {
                Merchant m = merchant(p, "pid");
                String cid = p.get("cid"), keyword = p.getOrDefault("keyword", "");
                List<Object> list = goods.values().stream()
                        .filter(g -> g.pid.equals(m.pid) && (cid == null || cid.equals(g.cid)) && g.gname.contains(keyword))
                        .map(this::goodsJson).collect(Collectors.toList());
                return map("list", page(list, p), "total", list.size());
            }
            case "Index.AddGoods": {
                Merchant m = merchant(p, "pid");
                Category c = category(m, req(p, "cid"));
                String id = p.get("goods_id");
                Goods g;
                if (id == null || id.isEmpty()) {
                    g = new Goods();
                    g.id = String.valueOf(++nextId);
                    g.pid = m.pid;
                } else if ((g = goods.get(id)) == null || !g.pid.equals(m.pid)) {
                    throw new Fail("商品不存在");
                }
                g.cid = String.valueOf(c.id);
                g.gname = req(p, "gname");
                g.price = money(req(p, "price"));
                g.unit = req(p, "unit");
                if (id != null && !id.isEmpty()) return null;
                goods.put(g.id, g);
                return g.id;
            }
            case "Index.EidtGoods": {
                for (JsonElement e : gson.fromJson(req(p, "list"), JsonArray.class)) {
                    JsonObject o = e.getAsJsonObject();
                    Goods g = goods.get(o.get("id").getAsString());
                    if (g == null) throw new Fail("商品不存在");
                    if (o.has("cid")) g.cid = String.valueOf(category(merchants.get(g.pid), o.get("cid").getAsString()).id);
                    if (o.has("gname")) g.gname = o.get("gname").getAsString();
                    if (o.has("price")) g.price = money(o.get("price").getAsString());
                    if (o.has("unit")) g.unit = o.get("unit").getAsString();
                }
                return true;
            }
            case "Index.DelGoods": {
                Set<String> ids = ids(req(p, "ids"));
                String behavior = req(p, "behavior");
                if (!goods.keySet().containsAll(ids)) throw new Fail("商品不存在");
                for (String id : ids) {
                    if ("0".equals(behavior)) goods.remove(id);
                    else if ("1".equals(behavior)) goods.get(id).state = "0";
                    else if ("2".equals(behavior)) goods.get(id).state = "1";
                    else throw new BadRequest("参数错误 behavior");
                }
                return null;
            }
            case "Index.CheckAppVersion": {
                Version v = new Version();
                v.android = seed.version.android;
                v.content = seed.version.content;
                v.url = seed.version.url.startsWith("/") ? host + seed.version.url : seed.version.url;
                return v;
            }
            case "Index.CloseBusinessV2": {
                Merchant m = merchant(p, "pid");
                String status = req(p, "status");
                if (!"0".equals(status) && !"1".equals(status)) throw new BadRequest("参数错误 status");
                m.status = status;
                return true;
            }
            case "Index.CheckStatus": return map("status", Integer.parseInt(merchant(p, "pid").status));
            case "Index.GetShopManageInfo": {
                Merchant m = merchant(p, "pid");
                String today = LocalDate.now().toString(), yesterday = LocalDate.now().minusDays(1).toString();
                List<Order> now = select(o -> o.pid.equals(m.pid) && "1".equals(o.pay_status) && o.ctime.startsWith(today));
                List<Order> yes = select(o -> o.pid.equals(m.pid) && "1".equals(o.pay_status) && o.ctime.startsWith(yesterday));
                return map("balance", m.balance, "withdraw", m.balance, "turnoverNow", sum(now), "turnoverYes", sum(yes),
                        "countNow", String.valueOf(now.size()), "countYes", String.valueOf(yes.size()));
            }
            case "Index.GetShopTime": {
                Merchant m = merchant(p, "pid");
                String start = req(p, "start_time");
                if (!start.matches("\\d+")) throw new BadRequest("参数错误 start_time");
                m.start_time = start;
                m.is_appointment = 1;
                return null;
            }
            case "Index.EditShopStatus": {
                Merchant m = merchant(p, "pid");
                String on = req(p, "is_appointment");
                if (!"0".equals(on) && !"1".equals(on)) throw new BadRequest("参数错误 is_appointment");
                m.is_appointment = Integer.parseInt(on);
                m.start_time = "";
                return null;
            }
            // ---- Order ----
            case "Order.GetOrderByStatus": {
                Merchant m = merchant(p, "pid");
                int type = num(p, "type");
                String today = LocalDate.now().toString();
                return orderList(select(o -> o.pid.equals(m.pid) && "0".equals(o.is_appointment) && o.type == type
                        && o.ctime.startsWith(today)), p);
            }
            case "Order.GetAppointmentOrderStatus": {
                Merchant m = merchant(p, "pid");
                int type = num(p, "type");
                return orderList(select(o -> o.pid.equals(m.pid) && "1".equals(o.is_appointment) && o.type == type), p);
            }
            case "Order.GetAppointmentOrderCount": {
                Merchant m = merchant(p, "pid");
                return map("orderTotal", select(o -> o.pid.equals(m.pid) && "1".equals(o.is_appointment) && o.type == 0).size());
            }
            case "Order.OrderPrintV2": {
                Order o = order(req(p, "order_sn"));
                if ("1".equals(o.is_appointment) && o.type == 0) o.type = 1;
                o.printed = true;
                return null;
            }
            case "Order.OrderPrint": order(req(p, "order_sn")).printed = true; return null;
            case "Order.BluetoothPrint": return printData(order(req(p, "order_sn")));
            case "Order.GetListOrder": {
                Merchant m = merchant(p, "pid");
                return months(select(o -> o.pid.equals(m.pid)), p);
            }
            case "Order.SearchOrdersn": {
                Merchant m = merchant(p, "pid");
                String sn = req(p, "order_sn").trim();
                return months(select(o -> o.pid.equals(m.pid) && !sn.isEmpty() && o.order_sn.contains(sn)), p);
            }
            case "Order.SearchOrder": {
                Merchant m = merchant(p, "pid");
                String day = req(p, "ctime").trim();
                return orderList(select(o -> o.pid.equals(m.pid) && o.ctime.startsWith(day + " ")), p);
            }
            case "Order.GetUnListOrder": {
                Merchant m = merchant(p, "pid");
                return orderList(select(o -> o.pid.equals(m.pid) && "1".equals(o.pay_status) && o.type < 3), p);
            }
            case "Order.UpdateOrderStatus": {
                Order o = order(req(p, "order_sn"));
                int status = num(p, "status");
                if (status < ("1".equals(o.is_appointment) ? 0 : 1) || status > 3) throw new BadRequest("参数错误 status");
                if (status == 3 && o.type < 3 && "1".equals(o.pay_status)) {
                    Merchant m = merchants.get(o.pid);
                    m.balance = new BigDecimal(m.balance).add(new BigDecimal(total(o))).setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
                o.type = status;
                return true;
            }
            case "Order.PlaceOrder": return placeOrder(p);
            // ---- Bank ----
            case "Bank.GetBankName": return seed.banks;
            case "Bank.AddShopBank": {
                Merchant m = merchant(p, "sid");
                String type = req(p, "type"), bank = req(p, "bank").trim();
                if (!"1".equals(type) && !"2".equals(type)) throw new BadRequest("参数错误 type");
                if (bank.length() < 4) throw new Fail("1".equals(type) ? "请输入正确的银行卡号" : "请输入正确的支付宝账号");
                Bank b = new Bank();
                b.id = String.valueOf(++nextId);
                b.sid = m.pid;
                b.type = type;
                b.bank = bank;
                b.real_name = p.getOrDefault("real_name", "");
                b.name_bank = p.get("name_bank");
                b.open_bank = p.getOrDefault("open_bank", "");
                b.state = "0";
                bankAccounts.put(b.id, b);
                if ("1".equals(p.get("state")) || banks(m.pid).size() == 1) makeDefault(b);
                return null;
            }
            case "Bank.GetShopBank": return banks(merchant(p, "sid").pid);
            case "Bank.EditShopBank": {
                Bank b = bank(req(p, "id"));
                if ("1".equals(req(p, "state"))) makeDefault(b);
                return true;
            }
            case "Bank.DelShopBank": {
                Bank b = bank(req(p, "id"));
                bankAccounts.remove(b.id);
                List<Bank> rest = banks(b.sid);
                if ("1".equals(b.state) && !rest.isEmpty()) makeDefault(rest.get(0));
                return true;
            }
            // ---- Withdraw ----
            case "Withdraw.AddWithdraw": {
                Merchant m = merchant(p, "sid");
                String phone = req(p, "phone");
                if (!m.phone.equals(phone)) throw new Fail("手机号与账号不符");
                checkCode(phone, req(p, "yzm"));
                Bank b = bank(req(p, "bankid"));
                if (!b.sid.equals(m.pid)) throw new Fail("提现账户不存在");
                BigDecimal amount, balance = new BigDecimal(m.balance);
                try {
                    amount = new BigDecimal(req(p, "money").trim());
                } catch (NumberFormatException e) {
                    throw new Fail("请输入正确的提现金额");
                }
                if (amount.signum() <= 0) throw new Fail("请输入正确的提现金额");
                if (amount.compareTo(balance) > 0) throw new Fail("余额不足");
                m.balance = balance.subtract(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                Withdrawal w = new Withdrawal();
                w.id = ++nextId;
                w.sid = m.pid;
                w.name_bank = "2".equals(b.type) ? null : b.name_bank;
                w.bank = b.bank;
                w.money = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
                w.ctime = LocalDateTime.now().format(TIME);
                withdrawals.add(w);
                return w.id;
            }
            case "Withdraw.GetListWithdraw": {
                Merchant m = merchant(p, "sid");
                Map<String, List<Object>> byMonth = new LinkedHashMap<>();
                withdrawals.stream().filter(w -> w.sid.equals(m.pid)).sorted(Comparator.comparing((Withdrawal w) -> w.ctime).reversed())
                        .forEach(w -> byMonth.computeIfAbsent(w.ctime.substring(0, 7), k -> new ArrayList<>())
                                .add(map("ctime", w.ctime.substring(0, 16), "name_bank", w.name_bank, "bank", w.bank, "money", w.money)));
                return byMonth.entrySet().stream().map(e -> map("months", e.getKey(), "list", e.getValue())).collect(Collectors.toList());
            }
            default: throw new BadRequest("非法请求：服务 " + service + " 不存在");
        }
    }

    /**
     * The customer's side, which the app never calls: a customer places an order with the merchant pid.
     * goods = "goodsId:amount,goodsId:amount" (the merchant's goods on shelf); service_time non-empty makes
     * it an appointment order (待打印), otherwise a normal order (待配货). Answers the new order_sn.
     */
    private String placeOrder(Map<String, String> p) {
        Merchant m = merchant(p, "pid");
        Order o = new Order();
        o.pid = m.pid;
        for (String item : req(p, "goods").split(",")) {
            String[] part = item.trim().split(":");
            Goods g = goods.get(part[0]);
            if (g == null || !g.pid.equals(m.pid)) throw new Fail("商品不存在");
            if (!"0".equals(g.state)) throw new Fail("商品已下架：" + g.gname);
            Good line = new Good();
            line.gname = g.gname;
            line.unit = g.unit;
            line.price = g.price;
            try {
                line.amount = new BigDecimal(part.length > 1 ? part[1] : "1").stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                throw new BadRequest("参数错误 goods");
            }
            if (new BigDecimal(line.amount).signum() <= 0) throw new BadRequest("参数错误 goods");
            o.goods.add(line);
        }
        o.service_time = p.getOrDefault("service_time", "");
        o.is_appointment = o.service_time.isEmpty() ? "0" : "1";
        o.type = o.service_time.isEmpty() ? 1 : 0;
        o.pay_status = p.getOrDefault("pay_status", "1");
        o.remark = p.getOrDefault("remark", "");
        o.consignee = p.getOrDefault("consignee", "");
        o.phone = p.getOrDefault("phone", "");
        o.address = p.getOrDefault("address", "");
        o.uid = p.getOrDefault("uid", "");
        LocalDateTime now = LocalDateTime.now();
        o.ctime = now.format(TIME);
        o.order_sn = newOrderSn(now);
        orders.add(o);
        System.out.println("[ORDER] " + o.order_sn + " for merchant " + m.pid + ", total " + total(o));
        return o.order_sn;
    }

    // ---- helpers ----

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new BadRequest("缺少参数 " + name);
        return v;
    }

    private static int num(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(req(p, name).trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("参数错误 " + name);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Set<String> ids(String csv) {
        Set<String> s = new HashSet<>();
        for (String id : csv.split(",")) if (!id.trim().isEmpty()) s.add(id.trim());
        return s;
    }

    private static String money(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            throw new Fail("请输入正确的价格");
        }
    }

    private <T> List<T> page(List<T> list, Map<String, String> p) {
        int page = p.containsKey("page") ? Math.max(1, num(p, "page")) : 1;
        int limit = p.containsKey("limit") ? Math.max(1, num(p, "limit")) : 20;
        long from = (long) (page - 1) * limit;
        return from >= list.size() ? new ArrayList<>() : list.subList((int) from, (int) Math.min(list.size(), from + limit));
    }

    private Merchant byPhone(String phone) {
        return merchants.values().stream().filter(m -> m.phone.equals(phone)).findFirst().orElse(null);
    }

    private Merchant merchant(Map<String, String> p, String name) {
        Merchant m = merchants.get(req(p, name));
        if (m == null) throw new Fail("商家不存在");
        return m;
    }

    private Category category(Merchant m, String id) {
        return categories.stream().filter(c -> c.pid.equals(m.pid) && String.valueOf(c.id).equals(id)).findFirst()
                .orElseThrow(() -> new Fail("分类不存在"));
    }

    private Order order(String sn) {
        return orders.stream().filter(o -> o.order_sn.equals(sn)).findFirst().orElseThrow(() -> new Fail("订单不存在"));
    }

    private Bank bank(String id) {
        Bank b = bankAccounts.get(id);
        if (b == null) throw new Fail("账户不存在");
        return b;
    }

    private List<Bank> banks(String sid) {
        return bankAccounts.values().stream().filter(b -> b.sid.equals(sid)).collect(Collectors.toList());
    }

    private void makeDefault(Bank b) {
        for (Bank o : banks(b.sid)) o.state = o == b ? "1" : "0";
    }

    private void checkCode(String phone, String code) {
        String sent = smsCodes.get(phone.trim());
        if (sent == null) throw new Fail("请先获取验证码");
        if (!sent.equals(code.trim())) throw new Fail("验证码错误");
    }

    private boolean store(Merchant m, Map<String, Upload> uploads, String field) {
        Upload u = uploads.get(field);
        if (u == null || u.bytes.length == 0) return false;
        if ("0".equals(m.examine)) throw new Fail("店铺审核中，暂时不能上传");
        int dot = u.filename == null ? -1 : u.filename.lastIndexOf('.');
        String path = "/uploads/" + m.pid + "/" + field + "_" + (++nextId) + (dot < 0 ? ".jpg" : u.filename.substring(dot).toLowerCase());
        files.put(path, u.bytes);
        switch (field) {
            case "pic": m.pic = path; break;
            case "card_pic": m.card_pic = path; break;
            case "business_license": m.business_license = path; break;
            default: m.food_license = path;
        }
        return true;
    }

    private String newOrderSn(LocalDateTime at) {
        return at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%03d", ++orderSeq % 1000);
    }

    private List<Order> select(Predicate<Order> filter) {
        return orders.stream().filter(filter)
                .sorted(Comparator.comparing((Order o) -> o.ctime).thenComparing(o -> o.order_sn).reversed())
                .collect(Collectors.toList());
    }

    private static String total(Order o) {
        BigDecimal t = BigDecimal.ZERO;
        for (Good g : o.goods) t = t.add(new BigDecimal(g.price).multiply(new BigDecimal(g.amount)));
        return t.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String sum(List<Order> list) {
        BigDecimal t = BigDecimal.ZERO;
        for (Order o : list) t = t.add(new BigDecimal(total(o)));
        return t.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private Object merchantJson(Merchant m) {
        JsonObject j = gson.toJsonTree(m).getAsJsonObject();
        j.remove("password");
        seed.classes.stream().filter(c -> String.valueOf(c.id).equals(m.scope_business)).findFirst()
                .ifPresent(c -> j.addProperty("classname", c.name));
        seed.markets.stream().filter(k -> k.get("marketidid").equals(m.marketid)).findFirst()
                .ifPresent(k -> j.addProperty("ename", k.get("ename")));
        j.addProperty("un_getmoney", sum(select(o -> o.pid.equals(m.pid) && "1".equals(o.pay_status) && o.type < 3)));
        return j;
    }

    private Object goodsJson(Goods g) {
        String name = categories.stream().filter(c -> String.valueOf(c.id).equals(g.cid)).map(c -> c.name).findFirst().orElse("");
        return map("id", g.id, "pid", g.pid, "cid", g.cid, "gname", g.gname, "price", g.price, "unit", g.unit,
                "state", g.state, "name", name);
    }

    private Object orderList(List<Order> list, Map<String, String> p) {
        List<Object> rows = page(list, p).stream().map(o -> map("order_sn", o.order_sn, "ctime", o.ctime, "total", total(o),
                "pay_status", o.pay_status, "order_status", ORDER_STATUS[o.type], "remark", o.remark,
                "service_time", o.service_time, "goods", o.goods)).collect(Collectors.toList());
        return map("list", rows, "total", list.size());
    }

    /** DailyOrderList: month groups, newest first, paged by group; total counts the groups. */
    private Object months(List<Order> list, Map<String, String> p) {
        Map<String, List<Object>> byMonth = new LinkedHashMap<>();
        for (Order o : list) {
            byMonth.computeIfAbsent(o.ctime.substring(0, 7), k -> new ArrayList<>()).add(map("order_sn", o.order_sn,
                    "ctime", o.ctime, "total", total(o), "pay_status", o.pay_status, "is_confirm", o.printed ? "1" : "0",
                    "is_appointment", o.is_appointment, "goods", o.goods));
        }
        List<Object> groups = byMonth.entrySet().stream().map(e -> map("months", e.getKey(), "list", e.getValue()))
                .collect(Collectors.toList());
        return map("list", page(groups, p), "total", groups.size());
    }

    private Object printData(Order o) {
        return map("specialStr", "1".equals(o.is_appointment) ? "预约单" : "", "service_time", o.service_time,
                "appName", seed.appName, "uid", o.uid, "goodsTitle", "商品", "goodsAmount", "数量", "goodsPrice", "金额",
                "goodsList", o.goods,
                "totalPrice_title", "合计", "totalPrice_value", total(o) + "元",
                "orderTime_title", "下单时间", "orderTime_value", o.ctime.substring(0, 16),
                "orderSn_title", "订单号", "orderSn_value", o.order_sn,
                "registerPhone_title", "下单手机", "registerPhone_value", o.phone,
                "consigneePhone_title", "预留手机", "consigneePhone_value", o.phone,
                "consignee_title", "收货人", "consignee_value", o.consignee,
                "userAddress_title", "收货地址", "userAddress_value", o.address,
                "remark_title", "备注", "remark_value", o.remark);
    }
}
