/*
 * STAND-IN, not the real service: a small working replacement for the two servers the app talks
 * to and that these machines lack, the mail API server (MailServerConnector, XML over HTTP POST)
 * and the push server (PushServerConnector, plain text over HTTP POST). It runs on the JDK's
 * HttpServer on 127.0.0.1, keeps its state in memory and loads its users, contacts and first
 * mails from a data file (stubs/mail-data.txt). The wire format is the one in
 * MailServerMessageParser. Run alone: java stub.MailServerStub <port> <data file>.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a mail API and a push endpoint over HTTP on the loopback address, with users, folders,
 * mails, contacts and POP accounts held in memory and seeded from a tab-separated data file when
 * it is constructed. Each request goes through handle, which merges query and form parameters and
 * sends push requests to push, attachment downloads to download and everything else to serve.
 * serve picks the action from the last path segment and the call parameter and wraps its answer in
 * a result element with a numeric code. serve, download, push, deliver and the public state
 * accessors synchronize on the instance, so their state changes run one at a time, and the
 * notifyAll in deliver wakes a push poll that is waiting for new inbox mail. Callers can also set
 * unavailable, shorten the timeouts, expire sessions and read the list of calls served.
 */
public class MailServerStub {

    /** The domains this server serves; a login to any other answers -120. */
    public static final List<String> SERVED_DOMAINS = Arrays.asList("163.com", "126.com", "188.com",
            "vip.163.com", "yeah.net", "vip.126.com");
    public static final int PAGE_SIZE = 1000;
    public static final int PREVIEW_PAGE_SIZE = 200;
    public static final int MAX_POP_ACCOUNTS = 3;
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>;,\"]+@[^\\s<>;,\"]+");
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A session unused for longer answers -100 until its user logs in again. */
    public long sessionTimeoutMillis = 30 * 60 * 1000L;
    /** How long a push poll waits for a mail before it answers "0 0". */
    public long pushWaitMillis = 1000;
    /** While set, every request answers HTTP 503 with a short text page, as a server down for maintenance. */
    public volatile boolean unavailable;

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<String> popDomains = new ArrayList<String>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, Integer> pushClients = new HashMap<String, Integer>();
    private int counter;
    private final List<String> calls = new ArrayList<String>();

    public static class User {
        public String address, password, name, sessionId, coreCookie, sessionCookie;
        public long lastUsed;
        public boolean expired;
        public final Map<Integer, String> folders = new LinkedHashMap<Integer, String>();
        public final List<Mail> mails = new ArrayList<Mail>();
        public final List<String[]> contacts = new ArrayList<String[]>();
        public final List<String[]> pops = new ArrayList<String[]>();
    }

    public static class Mail {
        public String id, from, to, cc, bcc, subject, body, origin;
        public int fid, seq;
        public boolean read, replied, forwarded;
        public long date;
        public final List<Upload> attachments = new ArrayList<Upload>();
    }

    public static class Upload {
        public String name;
        public byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    public MailServerStub(int port, String dataFile) throws IOException {
        load(Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MailServerStub stub = new MailServerStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Mail and push server stand-in at " + stub.mailServerUrl() + " and " + stub.pushServerUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String mailServerUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public String pushServerUrl() {
        return "http://127.0.0.1:" + port() + "/pushserver/client";
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls served so far, as "type call", oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    public synchronized User user(String address) {
        return users.get(address);
    }

    /** The user's mails in one folder, newest first. */
    public synchronized List<Mail> mails(String address, int fid) {
        List<Mail> result = new ArrayList<Mail>();
        for (Mail mail : users.get(address).mails) {
            if (mail.fid == fid) {
                result.add(mail);
            }
        }
        result.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.seq - a.seq);
        return result;
    }

    /** Makes every live session answer -100 until its user logs in again. */
    public synchronized void expireSessions() {
        for (User user : users.values()) {
            user.expired = true;
        }
    }

    /** Delivers a new mail into the inbox of every served user among the recipients. */
    public synchronized List<Mail> deliver(String from, String to, String cc, String bcc, String subject,
            String body, List<Upload> attachments) {
        List<Mail> delivered = new ArrayList<Mail>();
        Matcher m = ADDRESS.matcher(to + ";" + cc + ";" + bcc);
        while (m.find()) {
            User user = users.get(m.group());
            if (user != null) {
                Mail mail = newMail(user, 1, from, to, cc, subject, body);
                mail.attachments.addAll(attachments);
                delivered.add(mail);
            }
        }
        notifyAll();
        return delivered;
    }

    private Mail newMail(User user, int fid, String from, String to, String cc, String subject, String body) {
        Mail mail = new Mail();
        mail.id = "m" + (++counter);
        mail.seq = counter;
        mail.fid = fid;
        mail.from = from;
        mail.to = to;
        mail.cc = cc;
        mail.subject = subject;
        mail.body = body;
        mail.date = System.currentTimeMillis() / 1000 * 1000;
        user.mails.add(mail);
        return mail;
    }

    private void load(List<String> lines) {
        long date = System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000L;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("user")) {
                User user = new User();
                user.address = f[1];
                user.password = f[2];
                user.name = f[3];
                user.sessionId = "sid" + users.size();
                user.coreCookie = "core" + users.size();
                user.sessionCookie = "sess" + users.size();
                String[] names = {"", "Inbox", "", "Sent", "Trash", "Spam"};
                for (int fid = 1; fid < names.length; fid++) {
                    if (!names[fid].isEmpty()) {
                        user.folders.put(fid, names[fid]);
                    }
                }
                users.put(user.address, user);
            } else if (f[0].equals("contact")) {
                users.get(f[1]).contacts.add(new String[] {f[2], f[3], f[4]});
            } else if (f[0].equals("popdomain")) {
                popDomains.add(f[1]);
            } else if (f[0].equals("mail") || f[0].equals("mails")) {
                User user = users.get(f[1]);
                int count = f[0].equals("mail") ? 1 : Integer.parseInt(f[3]);
                int at = f[0].equals("mail") ? 3 : 4;
                for (int i = 1; i <= count; i++) {
                    String suffix = count == 1 ? "" : " " + i;
                    Mail mail = newMail(user, Integer.parseInt(f[2]), f[at], user.address, null,
                            f[at + 1] + suffix, f[at + 2].replace("\\n", "\n") + suffix);
                    mail.date = date -= 60 * 1000L;
                    if (f.length > at + 4) {
                        mail.attachments.add(new Upload(f[at + 3],
                                f[at + 4].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)));
                    }
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            String type = path.substring(path.lastIndexOf('/') + 1);
            if (!type.equals("upload.z")) {
                params.putAll(decode(new String(body, StandardCharsets.UTF_8)));
            }
            String sess = exchange.getRequestHeaders().getFirst("X-Set-NTES-SESS");
            String core = exchange.getRequestHeaders().getFirst("X-Set-COREMAIL");
            byte[] answer;
            int status = 200;
            String contentType = "text/xml; charset=utf-8";
            if (unavailable) {
                status = 503;
                answer = "Service unavailable".getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain; charset=utf-8";
            } else if (path.endsWith("/pushserver/client")) {
                answer = push(sess, core, params).getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain; charset=utf-8";
            } else if ("down".equals(params.get("call"))) {
                answer = download(sess, params);
                contentType = "application/octet-stream";
                if (answer == null) {
                    status = 403;
                    answer = "No such attachment in this session".getBytes(StandardCharsets.UTF_8);
                    contentType = "text/plain; charset=utf-8";
                }
            } else {
                answer = serve(type, params, sess, body).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (InterruptedException e) {
            exchange.sendResponseHeaders(500, -1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private synchronized String serve(String type, Map<String, String> p, String sess, byte[] body) {
        String call = p.get("call");
        calls.add(type + " " + call);
        StringBuilder out = new StringBuilder();
        try {
            if (type.equals("user.z") && (call.equals("loginex") || call.equals("login"))) {
                User user = login(p.get("email"), p.get("pass"));
                out.append("<account core=\"").append(user.coreCookie).append("\" sess=\"")
                        .append(user.sessionCookie).append("\" sid=\"").append(user.sessionId).append("\"/>");
                if (call.equals("loginex")) {
                    folders(user, out);
                    list(user, 1, 0, number(p.get("limit"), 10), p.get("knowns"), out);
                }
                return result(200, out);
            }
            User user = session(sess);
            if (type.equals("upload.z")) {
                Upload upload = upload(p.get("attachid"));
                upload.data = body;
                return result(200, out.append(uploadXml(p.get("attachid"), body.length)));
            }
            switch (type + " " + call) {
            case "user.z listSyncPopAccount":
                pops(user, out);
                break;
            case "user.z createSyncPopAccount":
                createPop(user, p.get("popuser"), p.get("server"), p.get("port"));
                pops(user, out);
                break;
            case "folder.z list":
                folders(user, out);
                break;
            case "contact.z list":
                for (String[] c : user.contacts) {
                    out.append("<contact id=\"").append(user.contacts.indexOf(c)).append("\" name=\"")
                            .append(xml(c[0])).append("\" email=\"").append(xml(c[1])).append("\" phone=\"")
                            .append(xml(c[2])).append("\"/>");
                }
                break;
            case "message.z list":
                list(user, number(p.get("fid"), 1), number(p.get("start"), 0), number(p.get("limit"), 20),
                        p.get("knowns"), out);
                break;
            case "message.z listall":
                listAll(user, p.get("fid").split(";"), p.get("timestamp").split(";"), out);
                break;
            case "message.z integrate": {
                Mail mail = mail(user, p.get("mid"));
                out.append("<mails>");
                folderXml(user, mail.fid, out);
                mailXml(mail, null, out);
                out.append("</mails>");
                content(mail, 0, out);
                break;
            }
            case "message.z content":
                for (String id : p.get("mid").split(";")) {
                    Mail mail = mail(user, id);
                    content(mail, number(p.get("page"), 0), out);
                    if ("1".equals(p.get("markread"))) {
                        mail.read = true;
                    }
                }
                break;
            case "message.z search":
                search(user, p.get("fid"), p.get("keywords"), number(p.get("start"), 0), number(p.get("limit"), 15), out);
                break;
            case "message.z read":
            case "message.z unread":
            case "message.z move":
            case "message.z delete":
                for (String id : p.get("mid").split(";")) {
                    Mail mail = mail(user, id);
                    if (call.equals("move")) {
                        mail.fid = number(p.get("fid"), mail.fid);
                    } else if (call.equals("delete")) {
                        mail.fid = 4;
                    } else {
                        mail.read = call.equals("read");
                    }
                }
                break;
            case "message.z send":
            case "message.z reply":
            case "message.z forward":
                send(user, call, p);
                break;
            case "attach.z upload": {
                String token = "t" + (++counter);
                uploads.put(token, new Upload(p.get("filename"), new byte[0]));
                out.append(uploadXml(token, 0));
                break;
            }
            case "attach.z preview": {
                Mail mail = mail(user, p.get("mid"));
                int attachId = number(p.get("attachid"), 0);
                int page = number(p.get("page"), 0);
                String[] pages = previewPages(mail, attachId);
                if (page >= pages.length) {
                    throw new Failure(-302);
                }
                out.append("<preview mid=\"").append(mail.id).append("\" attachid=\"").append(attachId)
                        .append("\" page=\"").append(page).append("\" total=\"").append(pages.length).append("\">")
                        .append(xml(previewHtml(mail, attachId, pages, page))).append("</preview>");
                break;
            }
            case "attach.z navigate": {
                String[] parts = p.get("url").split("/");
                if (parts.length != 4 || !parts[0].equals("preview")) {
                    throw new Failure(-302);
                }
                Mail mail = mail(user, parts[1]);
                int attachId = number(parts[2], 0);
                int page = number(parts[3], 0);
                String[] pages = previewPages(mail, attachId);
                if (page >= pages.length) {
                    throw new Failure(-302);
                }
                out.append("<navigate>").append(xml(previewHtml(mail, attachId, pages, page))).append("</navigate>");
                break;
            }
            default:
                throw new Failure(-1);
            }
            return result(200, out);
        } catch (Failure f) {
            return result(f.code, new StringBuilder());
        }
    }

    private static String result(int code, CharSequence children) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><result code=\"" + code + "\">" + children + "</result>";
    }

    private User login(String email, String passMd5) throws Failure {
        String domain = email == null ? "" : email.substring(email.indexOf('@') + 1);
        if (!SERVED_DOMAINS.contains(domain)) {
            throw new Failure(-120);
        }
        User user = users.get(email);
        if (user == null || !md5(user.password).equals(passMd5)) {
            throw new Failure(-320);
        }
        if (user.expired) {
            // an expired session is gone: this login opens a new one
            user.sessionId = "sid" + (++counter);
            user.coreCookie = "core" + counter;
            user.sessionCookie = "sess" + counter;
        }
        user.expired = false;
        user.lastUsed = System.currentTimeMillis();
        return user;
    }

    private User session(String sess) throws Failure {
        for (User user : users.values()) {
            if (user.sessionCookie.equals(sess)) {
                long now = System.currentTimeMillis();
                if (user.expired || now - user.lastUsed > sessionTimeoutMillis) {
                    user.expired = true;
                    throw new Failure(-100);
                }
                user.lastUsed = now;
                return user;
            }
        }
        throw new Failure(-100);
    }

    private Upload upload(String token) throws Failure {
        Upload upload = uploads.get(token);
        if (upload == null) {
            throw new Failure(-400);
        }
        return upload;
    }

    private static String uploadXml(String token, int finished) {
        return "<upload token=\"" + token + "\" finished=\"" + finished + "\"/>";
    }

    private Mail mail(User user, String id) throws Failure {
        for (Mail mail : user.mails) {
            if (mail.id.equals(id)) {
                return mail;
            }
        }
        throw new Failure(-301);
    }

    private void folders(User user, StringBuilder out) {
        for (int fid : user.folders.keySet()) {
            folderXml(user, fid, out);
        }
    }

    private void folderXml(User user, int fid, StringBuilder out) {
        int unread = 0;
        int total = 0;
        for (Mail mail : user.mails) {
            if (mail.fid == fid) {
                total++;
                unread += mail.read ? 0 : 1;
            }
        }
        out.append("<folder id=\"").append(fid).append("\" name=\"").append(xml(user.folders.get(fid)))
                .append("\" unread=\"").append(unread).append("\" total=\"").append(total).append("\"/>");
    }

    private void list(User user, int fid, int start, int limit, String knowns, StringBuilder out) {
        List<String> known = Arrays.asList((knowns == null ? "" : knowns).split(";"));
        List<Mail> mails = mails(user.address, fid);
        out.append("<mails>");
        folderXml(user, fid, out);
        for (Mail mail : mails.subList(Math.min(start, mails.size()), Math.min(start + limit, mails.size()))) {
            mailXml(mail, known, out);
        }
        out.append("</mails>");
    }

    private void listAll(User user, String[] fids, String[] times, StringBuilder out) {
        for (int i = 0; i < fids.length; i++) {
            long since = 0;
            try {
                since = times[i].equals("0") ? 0 : new SimpleDateFormat(DATE_FORMAT).parse(times[i]).getTime();
            } catch (java.text.ParseException e) {
                // 0: every mail is new
            }
            int fid = Integer.parseInt(fids[i]);
            StringBuilder list = new StringBuilder();
            for (Mail mail : mails(user.address, fid)) {
                if (mail.date > since) {
                    mailXml(mail, null, list);
                }
            }
            if (list.length() > 0) {
                out.append("<mails>");
                folderXml(user, fid, out);
                out.append(list).append("</mails>");
            }
        }
    }

    private void search(User user, String fids, String keywords, int start, int limit, StringBuilder out) {
        List<String> folders = Arrays.asList((fids == null ? "" : fids).split(";"));
        String word = keywords.toLowerCase();
        List<Mail> found = new ArrayList<Mail>();
        for (int fid : user.folders.keySet()) {
            if (fids == null || folders.contains(String.valueOf(fid))) {
                for (Mail mail : mails(user.address, fid)) {
                    if ((mail.subject + "\n" + mail.from + "\n" + mail.body).toLowerCase().contains(word)) {
                        found.add(mail);
                    }
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.date, a.date));
        out.append("<mails>");
        for (Mail mail : found.subList(Math.min(start, found.size()), Math.min(start + limit, found.size()))) {
            mailXml(mail, null, out);
        }
        out.append("</mails>");
    }

    private static int pages(Mail mail) {
        return Math.max(1, (mail.body.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private void mailXml(Mail mail, List<String> known, StringBuilder out) {
        out.append("<mail id=\"").append(mail.id).append("\" read=\"").append(mail.read ? 1 : 0)
                .append("\" replied=\"").append(mail.replied ? 1 : 0).append("\" forwarded=\"")
                .append(mail.forwarded ? 1 : 0).append('"');
        if (known == null || !known.contains(mail.id)) {
            attr(out, "fid", String.valueOf(mail.fid));
            attr(out, "from", mail.from);
            attr(out, "to", mail.to);
            attr(out, "cc", mail.cc);
            attr(out, "bcc", mail.bcc);
            attr(out, "subject", mail.subject);
            attr(out, "summary", mail.body.length() > 100 ? mail.body.substring(0, 100) : mail.body);
            attr(out, "date", new SimpleDateFormat(DATE_FORMAT).format(new Date(mail.date)));
            attr(out, "size", String.valueOf(mail.body.length()));
            attr(out, "priority", "3");
            attr(out, "attachments", String.valueOf(mail.attachments.size()));
            attr(out, "pages", String.valueOf(pages(mail)));
            attr(out, "origin", mail.origin);
        }
        out.append("/>");
    }

    private void content(Mail mail, int page, StringBuilder out) throws Failure {
        int pages = pages(mail);
        if (page < 0 || page >= pages) {
            throw new Failure(-302);
        }
        String text = mail.body.substring(page * PAGE_SIZE, Math.min(mail.body.length(), (page + 1) * PAGE_SIZE));
        boolean html = mail.body.startsWith("<");
        out.append("<content mid=\"").append(mail.id).append("\" pages=\"").append(pages).append("\"><page index=\"")
                .append(page).append("\" images=\"").append(html && text.contains("<img") ? 1 : 0)
                .append("\" proxy=\"1\">").append(xml(html ? text : html(text).replace("\n", "<br/>")
                        .replaceAll("\\d{7,}", "<a href=\"ydscript:call?$0\">$0</a>")))
                .append("</page>");
        for (int i = 0; i < mail.attachments.size(); i++) {
            Upload a = mail.attachments.get(i);
            out.append("<attach id=\"").append(i).append("\" name=\"").append(xml(a.name)).append("\" size=\"")
                    .append(a.data.length).append("\" preview=\"").append(a.name.endsWith(".txt") ? 1 : 0)
                    .append("\"/>");
        }
        out.append("</content>");
    }

    private String[] previewPages(Mail mail, int attachId) throws Failure {
        if (attachId < 0 || attachId >= mail.attachments.size() || !mail.attachments.get(attachId).name.endsWith(".txt")) {
            throw new Failure(-301);
        }
        String text = new String(mail.attachments.get(attachId).data, StandardCharsets.UTF_8);
        int count = Math.max(1, (text.length() + PREVIEW_PAGE_SIZE - 1) / PREVIEW_PAGE_SIZE);
        String[] pages = new String[count];
        for (int i = 0; i < count; i++) {
            pages[i] = text.substring(i * PREVIEW_PAGE_SIZE, Math.min(text.length(), (i + 1) * PREVIEW_PAGE_SIZE));
        }
        return pages;
    }

    private static String previewHtml(Mail mail, int attachId, String[] pages, int page) {
        String html = "<div>" + html(pages[page]).replace("\n", "<br/>") + "</div>";
        if (page + 1 < pages.length) {
            html += "<a href=\"ydscript:attach?preview/" + mail.id + "/" + attachId + "/" + (page + 1) + "\">"
                    + (page + 2) + "/" + pages.length + "</a>";
        }
        return html;
    }

    private void pops(User user, StringBuilder out) {
        for (String[] pop : user.pops) {
            out.append("<pop fid=\"").append(pop[0]).append("\" name=\"").append(xml(pop[1]))
                    .append("\" username=\"").append(xml(pop[1])).append("\" delegated=\"1\"/>");
        }
    }

    private void createPop(User user, String popUser, String server, String port) throws Failure {
        String domain = popUser.substring(popUser.indexOf('@') + 1);
        if ((server == null || port == null) && !popDomains.contains(domain)) {
            throw new Failure(-321);
        }
        for (String[] pop : user.pops) {
            if (pop[1].equals(popUser)) {
                throw new Failure(-322);
            }
        }
        if (user.pops.size() >= MAX_POP_ACCOUNTS) {
            throw new Failure(-323);
        }
        int fid = 100 + user.pops.size();
        user.folders.put(fid, popUser);
        user.pops.add(new String[] {String.valueOf(fid), popUser});
    }

    private void send(User user, String call, Map<String, String> p) throws Failure {
        List<Upload> attachments = new ArrayList<Upload>();
        Mail origin = p.get("mid") == null ? null : mail(user, p.get("mid"));
        if (origin != null && call.equals("reply")) {
            origin.replied = true;
        } else if (origin != null && call.equals("forward")) {
            origin.forwarded = true;
            if ("1".equals(p.get("option"))) {
                attachments.addAll(origin.attachments);
            }
        }
        for (String token : (p.get("attachment") == null ? "" : p.get("attachment")).split(";")) {
            if (!token.isEmpty()) {
                attachments.add(upload(token));
            }
        }
        String from = p.get("from") == null ? user.address : p.get("from");
        String text = p.get("text") == null ? "" : p.get("text");
        Mail sent = newMail(user, 3, from, p.get("to"), p.get("cc"), p.get("subject"), text);
        sent.read = true;
        sent.bcc = p.get("bcc");
        sent.origin = p.get("mid");
        sent.attachments.addAll(attachments);
        deliver(from, p.get("to"), p.get("cc"), p.get("bcc"), p.get("subject"), text, attachments);
    }

    private synchronized byte[] download(String sess, Map<String, String> p) {
        calls.add("attach.z down");
        try {
            Mail mail = mail(session(sess), p.get("mid"));
            byte[] data = mail.attachments.get(number(p.get("attachid"), 0)).data;
            int offset = Math.min(number(p.get("offset"), 0), data.length);
            return Arrays.copyOfRange(data, offset, data.length);
        } catch (Failure | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private synchronized String push(String sess, String core, Map<String, String> p) throws InterruptedException {
        calls.add("push " + (p.get("cid") == null ? "login" : "poll"));
        User user = users.get(p.get("un"));
        String cid = p.get("cid");
        if (cid == null) {
            if (user == null || user.expired || !user.sessionCookie.equals(sess) || !user.coreCookie.equals(core)) {
                return "1 0";
            }
            cid = "c" + (++counter);
            pushClients.put(cid, counter);
            return "0 2 " + cid;
        }
        if (user == null || !pushClients.containsKey(cid)) {
            return "2 0";
        }
        int since = pushClients.get(cid);
        for (Mail mail : user.mails) {
            if (mail.id.equals(p.get("mhid"))) {
                since = Math.max(since, mail.seq);
            }
        }
        long end = System.currentTimeMillis() + pushWaitMillis;
        while (true) {
            Mail newest = null;
            for (Mail mail : user.mails) {
                if (mail.fid == 1 && mail.seq > since && (newest == null || mail.seq > newest.seq)) {
                    newest = mail;
                }
            }
            if (newest != null) {
                pushClients.put(cid, newest.seq);
                return "0 4 " + newest.id;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return "0 0";
            }
            wait(left);
        }
    }

    private static void attr(StringBuilder out, String name, String value) {
        if (value != null) {
            out.append(' ').append(name).append("=\"").append(xml(value)).append('"');
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String xml(String text) {
        return html(text).replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;");
    }

    private static int number(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> decode(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
