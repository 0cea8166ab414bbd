// Stand-in for the app's sign-in service (a plain stand-in, not the real server): answers the five
// api.Urls paths on 127.0.0.1 at the port of the "api.base" setting, from the accounts in /accounts.json.
// Fields come from the query string and the POST form body; a password only from the body.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import api.Urls;

public class LoginServer {

    // one entry of accounts.json: a login (admin type 1 or worker type 2) and the companies (地盤) it belongs to
    static class Account {
        String account;
        String password;
        int type;
        long adminId;
        String phone;
        List<Company> companies = new ArrayList<>();
    }

    static class Company {
        long compId;
        String label;
        String cwr;
    }

    static class AccountsFile {
        List<Account> accounts = new ArrayList<>();
    }

    private static HttpServer server;
    private static List<Account> accounts;
    private static final AtomicInteger requests = new AtomicInteger();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try (Reader reader = new InputStreamReader(LoginServer.class.getResourceAsStream("/accounts.json"), StandardCharsets.UTF_8)) {
            accounts = new Gson().fromJson(reader, AccountsFile.class).accounts;
            URI base = URI.create(Urls.passwordLoginUrl);
            int port = base.getPort() > 0 ? base.getPort() : 80;
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext(URI.create(Urls.passwordLoginUrl).getPath(), handler("password"));
            s.createContext(URI.create(Urls.accountLoginUrl).getPath(), handler("account"));
            s.createContext(URI.create(Urls.companyLoginUrl).getPath(), handler("company"));
            s.createContext(URI.create(Urls.adminInfoUrl).getPath(), handler("admin"));
            s.createContext(URI.create(Urls.staffInfoUrl).getPath(), handler("staff"));
            s.start();
            server = s;
        } catch (BindException e) {
            throw new IllegalStateException("LoginServer: port of " + Urls.passwordLoginUrl + " is in use", e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // how many requests were answered (tests check that nothing was sent)
    public static int requests() {
        return requests.get();
    }

    private static HttpHandler handler(final String kind) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                Map<String, String> fields = query(exchange.getRequestURI().getRawQuery());
                fields.remove("password");      // a password in the url is not taken
                fields.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Map<String, Object> answer = answer(kind, fields);
                byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, Object> answer(String kind, Map<String, String> q) {
        String account = q.get("account");
        String password = q.get("password");
        int type = q.containsKey("type") ? Integer.parseInt(q.get("type")) : 0;
        switch (kind) {
            case "password":
                if (type == 4) {
                    return phoneLogin(account, password);
                }
                return accountLogin(find(account, type), password);
            case "account":
                // type 4: the phone number is itself an account of either kind
                return accountLogin(type == 4 ? find(account, 0) : find(account, type), password);
            case "company": {
                Account a = find(account, type);
                Company c = a == null ? null : company(a, parseLong(q.get("compId")));
                if (c == null) {
                    return error(404, "地盤不存在");
                }
                return ok(tokenData(a, c));
            }
            case "admin":
                for (Account a : accounts) {
                    if (a.type == 1 && String.valueOf(a.adminId).equals(q.get("adminId"))) {
                        Map<String, Object> data = new LinkedHashMap<>();
                        data.put("adminId", a.adminId);
                        return ok(data);
                    }
                }
                return error(404, "管理員不存在");
            case "staff":
                for (Account a : accounts) {
                    if (a.type != 2) {
                        continue;   // staff info is only for worker accounts
                    }
                    for (Company c : a.companies) {
                        if (String.valueOf(c.compId).equals(q.get("compId")) && Objects.equals(c.cwr, q.get("cwr"))) {
                            Map<String, Object> data = new LinkedHashMap<>();
                            data.put("compId", c.compId);
                            data.put("cwr", c.cwr);
                            return ok(data);
                        }
                    }
                }
                return error(404, "員工不存在");
        }
        return error(404, "not found");
    }

    // 密码或账号登录：一个地盘直接给 token，多个地盘给列表
    private static Map<String, Object> accountLogin(Account a, String password) {
        if (a == null || !a.password.equals(password)) {
            return error(400, "賬號或密碼錯誤");
        }
        if (a.companies.size() == 1) {
            return ok(tokenData(a, a.companies.get(0)));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accounts", items(a));
        return ok(data);
    }

    // 手机登录：列出此手机号下的企业（管理员）与员工（工人）；没有则由 app 以账号登录
    private static Map<String, Object> phoneLogin(String phone, String password) {
        List<Map<String, Object>> companies = new ArrayList<>();
        List<Map<String, Object>> staffs = new ArrayList<>();
        boolean known = false;
        for (Account a : accounts) {
            if (phone.equals(a.phone) || phone.equals(a.account)) {
                if (!a.password.equals(password)) {
                    return error(400, "賬號或密碼錯誤");
                }
                known = true;
                if (phone.equals(a.phone)) {
                    (a.type == 1 ? companies : staffs).addAll(items(a));
                }
            }
        }
        if (!known) {
            return error(400, "賬號或密碼錯誤");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("companies", companies);
        data.put("staffs", staffs);
        return ok(data);
    }

    private static List<Map<String, Object>> items(Account a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Company c : a.companies) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("compId", c.compId);
            item.put("admin", a.type == 1);
            item.put("label", c.label + " " + a.account);
            item.put("account", a.account);
            list.add(item);
        }
        return list;
    }

    private static Map<String, Object> tokenData(Account a, Company c) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", "tk-" + a.account + "-" + c.compId);
        data.put("adminId", a.adminId);
        data.put("compId", c.compId);
        data.put("cwr", c.cwr);
        return data;
    }

    // type 0: any kind
    private static Account find(String account, int type) {
        for (Account a : accounts) {
            if (a.account.equals(account) && (type == 0 || a.type == type)) {
                return a;
            }
        }
        return null;
    }

    private static Company company(Account a, long compId) {
        for (Company c : a.companies) {
            if (c.compId == compId) {
                return c;
            }
        }
        return null;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", 200);
        map.put("msg", "success");
        map.put("data", data);
        return map;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }
}
