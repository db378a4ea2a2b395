/*
 * A small stand-in for the broker's servers, written from the app's callers (requests, parsers,
 * MockData, LocationManager) and PROTOCOL.md. Plain JDK: com.sun.net.httpserver, a tiny JSON
 * reader/writer below, all state in memory.
 *
 * 127.0.0.1:443 (HTTPS) routes by the Host header: secure.broker.example and
 * secure-test.broker.example serve /rest/... and /pay/<id>, mtsat.broker.example serves POST /
 * (balances), reference.forexapp.example serves GET /CountriesRegionsCities.json.
 * 127.0.0.1:80 (HTTP) serves only the location file, for reference.broker.example.
 *
 * Paths are relative to the working directory (the project root): data stubs/broker/clients.json,
 * location file src/main/assets/countriesRegionsCities.txt, key store target/broker.p12 (made with
 * the JDK's keytool when missing). Clients run with -Djdk.net.hosts.file=stubs/broker/hosts
 * -Djavax.net.ssl.trustStore=target/broker.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Run alone from the project root: java stubs/broker/BrokerServer.java
 */
package broker;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves canned broker answers from in-memory state: start() builds a TLS context from a key store
 * (running the JDK keytool when it is missing), loads clients and payment methods from the data
 * file, then binds HTTPS and HTTP on the address read from the hosts file, and treats a taken port
 * 443 as a server already running. Each request goes through Router, which reads the body and
 * calls route() while holding LOCK, so every endpoint and state helper runs one at a time. route()
 * picks the endpoint by host, method and path, and answers 401 on account and payment endpoints
 * unless the session header names an id handed out by login or register. Accounts begin as
 * WAIT_DEALING, and accountInfo activates one on its second query, giving it a random code,
 * password and hash that then serve the account list, the balances endpoint and pay. pay stores a
 * Payment under a random id, and its link leads to the /pay/<id> page.
 */
public final class BrokerServer {

    static final String DATA_FILE = "stubs/broker/clients.json";
    static final String LOCATION_FILE = "src/main/assets/countriesRegionsCities.txt";
    static final String KEY_STORE = "target/broker.p12";
    /** The clients' hosts file; the server listens on the address it gives the broker's names. */
    static final String HOSTS_FILE = "stubs/broker/hosts";
    static final String STORE_PASSWORD = "changeit";
    static final String SESSION_HEADER = "X-Fx-Session-Id";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String LOCATION_PATH = "/CountriesRegionsCities.json";
    static final String SAN = "SAN=dns:localhost,dns:secure.broker.example,dns:secure-test.broker.example,"
            + "dns:mtsat.broker.example,dns:reference.forexapp.example,dns:reference.broker.example,ip:127.0.0.1";
    static final String HEX = "0123456789abcdef";
    static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String WAIT_DEALING = "WAIT_DEALING";
    static final String ACTIVE = "ACTIVE";
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** Account type -> title in the account list, and the server title given to new accounts. */
    static final Map<String, String> TYPE_TITLES = new HashMap<String, String>();
    static final Map<String, String> NEW_SERVER_TITLES = new HashMap<String, String>();
    static {
        TYPE_TITLES.put("mt4", "MT4-Instant");
        TYPE_TITLES.put("mt4-market", "MT4-Market");
        NEW_SERVER_TITLES.put("mt4", "Broker-Instant");
        NEW_SERVER_TITLES.put("mt4-market", "Broker-Market");
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static boolean started;
    private static boolean verbose;

    // State, guarded by LOCK.
    private static final List<Object> paymentMethods = new ArrayList<Object>();
    private static final Map<String, Client> clientsByLogin = new HashMap<String, Client>();
    private static final Map<String, Client> sessions = new HashMap<String, Client>();
    private static final Map<Long, Account> accountsById = new HashMap<Long, Account>();
    private static final Map<String, Account> accountsByHash = new HashMap<String, Account>();
    private static final Map<Long, Account> accountsByCode = new HashMap<Long, Account>();
    private static final Map<String, Payment> payments = new HashMap<String, Payment>();
    private static long nextAccountId = 1;
    private static long nextClientId = 1;

    static final class Client {
        String login, passwordHash;
        long clientId;
        final List<Account> accounts = new ArrayList<Account>();
    }

    static final class Account {
        long id, code;
        String type, status, password, serverTitle, hash;
        double balance;
        int infoAsks;
        Client client;
    }

    static final class Payment {
        Account account;
        double amount;
        String currency, payPlugin;
    }

    /** One answer: status, optional body with its type, optional session and Last-Modified headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String session, lastModified;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private BrokerServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        start();
        System.out.println("BrokerServer running: https://127.0.0.1:443 and http://127.0.0.1:80 (hosts file "
                + "stubs/broker/hosts, trust store " + KEY_STORE + ", password " + STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) return;
        try {
            SSLContext sslContext = sslContext();
            loadData();
            ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "broker-server");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            final HttpsServer https;
            final HttpServer http;
            String address = new String(Files.readAllBytes(new File(HOSTS_FILE).toPath()),
                    StandardCharsets.UTF_8).trim().split("\\s+")[0];
            try {
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            } catch (BindException e) {
                // Another JVM (a parallel test fork or a manual run) already serves these ports.
                System.err.println("BrokerServer: " + address + ":443 is taken, using the server already there");
                started = true;
                return;
            }
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            } catch (IOException e) {
                https.stop(0);
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            https.createContext("/", new Router(true));
            http.createContext("/", new Router(false));
            https.setExecutor(executor);
            http.setExecutor(executor);
            // The servers' dispatcher threads take the daemon flag of the thread that starts them.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    https.start();
                    http.start();
                }
            }, "broker-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("BrokerServer failed to start: " + e, e);
        }
    }

    // ---- setup ----

    @SuppressWarnings("unchecked")
    private static void loadData() throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8));
        synchronized (LOCK) {
            // A start that failed earlier may have loaded it already.
            paymentMethods.clear();
            for (Map<?, ?> map : Arrays.asList(clientsByLogin, sessions, accountsById, accountsByHash, accountsByCode)) {
                map.clear();
            }
            paymentMethods.addAll((List<Object>) data.get("paymentMethods"));
            for (Object item : (List<Object>) data.get("clients")) {
                Map<String, Object> c = (Map<String, Object>) item;
                Client client = new Client();
                client.login = (String) c.get("login");
                client.clientId = ((Number) c.get("clientId")).longValue();
                client.passwordHash = str(c.get("password"));
                clientsByLogin.put(key(client.login), client);
                nextClientId = Math.max(nextClientId, client.clientId + 1);
                for (Object a : (List<Object>) c.get("accounts")) {
                    Map<String, Object> fields = (Map<String, Object>) a;
                    Account account = newAccount(client, (String) fields.get("type"));
                    account.balance = ((Number) fields.get("balance")).doubleValue();
                    activate(account, ((Number) fields.get("code")).longValue(), (String) fields.get("serverTitle"));
                }
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        File store = new File(KEY_STORE);
        if (!store.exists()) createKeyStore(store);
        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void createKeyStore(File store) throws Exception {
        File dir = store.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot create " + dir);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "broker", "-keyalg", "RSA",
                "-keysize", "2048", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD, "-validity", "3650", "-dname", "CN=broker.example", "-ext", SAN, "-noprompt")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (process.waitFor() != 0) throw new IOException("keytool failed with exit code " + process.exitValue());
    }

    // ---- HTTP ----

    static final class Router implements HttpHandler {
        private final boolean secure;

        Router(boolean secure) {
            this.secure = secure;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            try {
                byte[] body = readAll(exchange.getRequestBody());
                synchronized (LOCK) {
                    reply = route(secure, host, method, path, exchange.getRequestHeaders(), body);
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                reply = json(400, map("code", 400, "errorMessage", "Malformed request"));
            } catch (Exception e) {
                e.printStackTrace();
                reply = json(500, map("code", 500, "errorMessage", "Internal error: " + e));
            }
            if (verbose) {
                System.out.println(method + " " + (secure ? "https://" : "http://") + host + path + " -> " + reply.status);
            }
            send(exchange, reply);
        }
    }

    static Reply route(boolean secure, String host, String method, String path, Headers headers, byte[] body)
            throws IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (!secure || "reference.forexapp.example".equals(host)) {
            String locationHost = secure ? "reference.forexapp.example" : "reference.broker.example";
            return get && locationHost.equals(host) && LOCATION_PATH.equals(path) ? locationFile() : empty(404);
        }
        if ("mtsat.broker.example".equals(host)) {
            return post && "/".equals(path) ? balances(Json.parse(text(body))) : empty(404);
        }
        if (!"secure.broker.example".equals(host) && !"secure-test.broker.example".equals(host)) return empty(404);
        if (get && path.startsWith("/pay/")) return payPage(path.substring("/pay/".length()));
        String endpoint = (post ? "POST " : get ? "GET " : method + " ") + path;
        switch (endpoint) {
            case "POST /rest/auth/login":
                return login(object(body));
            case "POST /rest/reg/registerClient":
                return register(object(body), headers.getFirst("Authorization"));
            case "GET /rest/payment/params":
                return json(200, map("paymentMethod", paymentMethods));
            case "POST /rest/account/create":
            case "POST /rest/account/info":
            case "GET /rest/account/list":
            case "POST /rest/payment/pay":
                break;
            default:
                return empty(404);
        }
        String sessionId = headers.getFirst(SESSION_HEADER);
        Client client = sessionId == null ? null : sessions.get(sessionId);
        if (client == null) return empty(401);
        if ("GET /rest/account/list".equals(endpoint)) return accountList(client);
        Map<String, Object> request = object(body);
        if ("POST /rest/account/create".equals(endpoint)) return createAccount(client, request);
        if ("POST /rest/account/info".equals(endpoint)) return accountInfo(client, request);
        return pay(client, request, host);
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (reply.type != null) headers.set("Content-Type", reply.type);
        if (reply.lastModified != null) headers.set("Last-Modified", reply.lastModified);
        // Header names are case-insensitive; the JDK writes this one as "X-fx-session-id".
        if (reply.session != null) headers.set(SESSION_HEADER, reply.session);
        boolean noBody = reply.body == null || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    // ---- endpoints ----

    static Reply locationFile() throws IOException {
        File file = new File(LOCATION_FILE);
        if (!file.isFile()) return empty(404);
        Reply reply = new Reply(200, JSON_TYPE, Files.readAllBytes(file.toPath()));
        reply.lastModified = HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified()));
        return reply;
    }

    static Reply login(Map<String, Object> request) {
        Client client = clientsByLogin.get(key(str(request.get("login"))));
        List<Object> errors = new ArrayList<Object>();
        Map<String, Object> answer = map("errors", map("error", errors));
        if (client == null || !Objects.equals(client.passwordHash, str(request.get("password")))) {
            errors.add(error("login", "Wrong login or password"));
            return json(200, answer);
        }
        answer.put("clientId", client.clientId);
        return withSession(json(200, answer), client);
    }

    static Reply register(Map<String, Object> request, String authorization) {
        Map<String, Object> fields = object(request.get("client"));
        List<Object> constraints = new ArrayList<Object>();
        for (String name : new String[] {"firstName", "lastName", "factCountryIso3", "factCity", "phone", "docNumber"}) {
            if (blank(fields.get(name))) constraints.add(constraint(name, "Must not be empty"));
        }
        String email = str(fields.get("email"));
        if (email == null || !email.contains("@")) {
            constraints.add(constraint("email", "Invalid e-mail address"));
        } else if (clientsByLogin.containsKey(key(email))) {
            constraints.add(constraint("email", "This e-mail is already registered"));
        }
        try {
            if (LocalDate.parse(String.valueOf(fields.get("birthDay"))).plusYears(18).isAfter(LocalDate.now())) {
                constraints.add(constraint("birthDay", "You must be at least 18 years old"));
            }
        } catch (DateTimeException e) {
            constraints.add(constraint("birthDay", "Invalid date, expected yyyy-MM-dd"));
        }
        if (blank(basicPassword(authorization))) constraints.add(constraint("password", "Must not be empty"));
        if (!constraints.isEmpty()) {
            return json(400, map("code", 400, "errorMessage", "Validation failed", "validationConstraints", constraints));
        }
        String type = str(object(request.get("account")).get("type"));
        if (!TYPE_TITLES.containsKey(type)) return json(400, map("code", 400, "errorMessage", "Unknown account type"));
        Client client = new Client();
        client.login = email;
        client.clientId = nextClientId++;
        client.passwordHash = str(fields.get("password"));
        clientsByLogin.put(key(email), client);
        Account account = newAccount(client, type);
        return withSession(json(200, map("errors", new ArrayList<Object>(), "clientId", client.clientId,
                "account", accountJson(account))), client);
    }

    static Reply createAccount(Client client, Map<String, Object> request) {
        String type = str(request.get("type"));
        if (!TYPE_TITLES.containsKey(type)) return listError("type", "Unknown account type");
        Account account = newAccount(client, type);
        return json(200, map("errors", new ArrayList<Object>(),
                "account", map("id", account.id, "status", account.status, "code", account.code)));
    }

    static Reply accountInfo(Client client, Map<String, Object> request) {
        Object id = request.get("accountId");
        Account account = id instanceof Number ? accountsById.get(((Number) id).longValue()) : null;
        if (account == null || account.client != client) return listError("accountId", "Unknown account");
        account.infoAsks++;
        if (WAIT_DEALING.equals(account.status) && account.infoAsks >= 2) {
            long code = 1000000 + RANDOM.nextInt(9000000);
            while (accountsByCode.containsKey(code)) code = 1000000 + RANDOM.nextInt(9000000);
            activate(account, code, NEW_SERVER_TITLES.get(account.type));
        }
        return json(200, map("errors", new ArrayList<Object>(), "account", accountJson(account)));
    }

    static Reply accountList(Client client) {
        List<Object> list = new ArrayList<Object>();
        for (Account account : client.accounts) {
            if (!ACTIVE.equals(account.status)) continue;
            list.add(map("code", account.code, "hash", account.hash,
                    "accountTypeTitle", TYPE_TITLES.get(account.type), "serverTitle", account.serverTitle));
        }
        return json(200, list);
    }

    static Reply balances(Object request) {
        if (!(request instanceof List)) throw new IllegalArgumentException("expected an array of hashes");
        List<Object> answer = new ArrayList<Object>();
        for (Object hash : (List<?>) request) {
            Account account = hash instanceof String ? accountsByHash.get(hash) : null;
            answer.add(account != null ? map("B", account.balance) : map("E", "Unknown account"));
        }
        return json(200, answer);
    }

    static Reply pay(Client client, Map<String, Object> request, String host) {
        List<Object> errors = new ArrayList<Object>();
        Object code = request.get("code");
        Account account = code instanceof Number ? accountsByCode.get(((Number) code).longValue()) : null;
        if (account == null || account.client != client) errors.add(error("code", "Unknown account"));
        String plugin = str(request.get("payPlugin"));
        Map<?, ?> method = null;
        for (Object item : paymentMethods) {
            if (((Map<?, ?>) item).get("payPlugin").equals(plugin)) method = (Map<?, ?>) item;
        }
        Object amount = request.get("amount");
        if (method == null) {
            errors.add(error("payPlugin", "Unknown payment method"));
        } else {
            Object currency = method.get("currency");
            if (!currency.equals(request.get("currency"))) {
                errors.add(error("payPlugin", "This payment method takes " + currency + " only"));
            }
            Number min = (Number) method.get("minAmount");
            Number max = (Number) method.get("maxAmount");
            if (!(amount instanceof Number) || ((Number) amount).doubleValue() < min.doubleValue()
                    || ((Number) amount).doubleValue() > max.doubleValue()) {
                errors.add(error("amount", "The amount must be from " + min + " to " + max + " " + currency));
            }
        }
        if (!errors.isEmpty()) return json(200, map("errors", errors));
        Payment payment = new Payment();
        payment.account = account;
        payment.amount = ((Number) amount).doubleValue();
        payment.currency = (String) method.get("currency");
        payment.payPlugin = plugin;
        String id = random(HEX, 16);
        payments.put(id, payment);
        return json(200, map("errors", new ArrayList<Object>(), "link", "https://" + host + "/pay/" + id));
    }

    static Reply payPage(String id) {
        Payment payment = payments.get(id);
        if (payment == null) return empty(404);
        String amount = String.format(Locale.US, "%.2f %s", payment.amount, payment.currency);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment " + id
                + "</title></head><body><h1>Payment</h1><p>Amount: " + amount + "</p><p>Account: "
                + payment.account.code + "</p><p>Method: " + payment.payPlugin + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- state helpers (callers hold LOCK) ----

    static Account newAccount(Client client, String type) {
        Account account = new Account();
        account.id = nextAccountId++;
        account.type = type;
        account.status = WAIT_DEALING;
        account.client = client;
        client.accounts.add(account);
        accountsById.put(account.id, account);
        return account;
    }

    static void activate(Account account, long code, String serverTitle) {
        byte[] hash = new byte[16];
        RANDOM.nextBytes(hash);
        account.status = ACTIVE;
        account.code = code;
        account.serverTitle = serverTitle;
        account.password = random(PASSWORD_CHARS, 8);
        account.hash = Base64.getEncoder().encodeToString(hash);
        accountsByCode.put(code, account);
        accountsByHash.put(account.hash, account);
    }

    static Map<String, Object> accountJson(Account account) {
        return map("id", account.id, "status", account.status, "code", account.code,
                "password", account.password, "serverTitle", account.serverTitle);
    }

    static Reply withSession(Reply reply, Client client) {
        String id = random(HEX, 32);
        sessions.put(id, client);
        reply.session = id;
        return reply;
    }

    // ---- small helpers ----

    static Reply json(int status, Object value) {
        return new Reply(status, JSON_TYPE, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply empty(int status) { return new Reply(status, null, null); }

    static Reply listError(String name, String message) {
        return json(200, map("errors", Collections.singletonList(error(name, message))));
    }

    static Map<String, Object> error(String name, String message) { return map("name", name, "errorMsg", message); }

    static Map<String, Object> constraint(String name, String message) {
        return map("parameterName", name, "errorMessage", message);
    }

    /** An ordered JSON object from name/value pairs; a null value leaves its name out. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (value instanceof byte[]) value = Json.parse(text((byte[]) value));
        if (value == null) return new HashMap<String, Object>();
        if (!(value instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) value;
    }

    static String str(Object value) { return value instanceof String ? (String) value : null; }

    static boolean blank(Object value) { return !(value instanceof String) || ((String) value).trim().isEmpty(); }

    static String key(String login) { return login == null ? null : login.trim().toLowerCase(Locale.ROOT); }

    static String basicPassword(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
            String pair = new String(decoded, StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : pair.substring(colon + 1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    static String text(byte[] body) { return new String(body, StandardCharsets.UTF_8); }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** A tiny JSON reader (objects as LinkedHashMap, arrays as ArrayList, Long or Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (json.i < text.length()) throw json.fail();
            return value;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (eat('}')) return map;
                do {
                    String name = string();
                    expect(':');
                    map.put(name, value());
                } while (eat(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<Object>();
                if (eat(']')) return list;
                do list.add(value()); while (eat(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            try {
                if (number.matches("-?\\d{1,18}")) return Long.valueOf(number);
                return Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw fail();
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail();
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = i < s.length() ? s.charAt(i++) : 0;
                int escape = "bfnrt\"\\/".indexOf(e);
                if (escape >= 0) {
                    out.append("\b\f\n\r\t\"\\/".charAt(escape));
                } else if (e == 'u' && i + 4 <= s.length()) {
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    throw fail();
                }
            }
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            skip();
            boolean found = i < s.length() && s.charAt(i) == c;
            if (found) i++;
            return found;
        }

        private void expect(char c) { if (!eat(c)) throw fail(); }

        private IllegalArgumentException fail() { return new IllegalArgumentException("bad JSON at " + i); }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            String separator = "";
            if (value instanceof Map) {
                out.append('{');
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    quote(out.append(separator), String.valueOf(entry.getKey()));
                    write(out.append(':'), entry.getValue());
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (Object item : (List<?>) value) {
                    write(out.append(separator), item);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                quote(out, (String) value);
            } else {
                out.append(value);
            }
        }

        private static void quote(StringBuilder out, String text) {
            out.append('"');
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
