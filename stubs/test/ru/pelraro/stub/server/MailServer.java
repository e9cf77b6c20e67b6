// Test stand-in for the mail service (mail API, new mail API, registration/sign-in, OAuth code,
// configuration, avatars, attachment previews, radar, crash upload, pong): a JDK HttpServer on
// 127.0.0.1 that answers from its in-memory Mailbox.
package ru.pelraro.stub.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in mail service. One server answers for every host key the app reads (see
 * {@link #HOST_KEYS}); {@link #pointApp(Context)} writes them into the app's settings.
 * <p>
 * Sessions: the {@code token} (or {@code access_token}) parameter or an
 * {@code Authorization: Bearer} header (new API), or the {@code Mpop} cookie (legacy API). A bad
 * token gets HTTP 200 with {@code ["AjaxResponse","NoAuth",{...}]} (legacy) or
 * {@code {"status":403,"body":"token"}} (new API), which the app maps to NO_AUTH and so to a new
 * sign-in. Legacy replies are {@code ["AjaxResponse", status, payload, ...]} with status
 * {@code OK}, {@code NoAuth}, {@code SecureFolder} (locked folder) or {@code Error}; new API
 * replies are {@code {"status": n, "body": ..., "last_modified": ...}} with n = 200, 400 (field
 * errors, both at the top and under body), 403 or 404; an unchanged mailbox is HTTP 304.
 * <p>
 * Endpoints. Legacy (mail_api, attach): cgi-bin/checknew (folders at [8], messages of
 * {@code folder} at [9]), cgi-bin/gosearch, cgi-bin/abjs, cgi-bin/folderlogin,
 * cgi-bin/sentmsg (func_name=send|save_draft|get_params: a draft's, or a forwarded message's copy), cgi-bin/bouncemsg, cgi-bin/clearfolder,
 * cgi-bin/spamabuse, cgi-bin/attach_upload2 (upload, or func_name=cbHardDeleteFile).
 * New API (new_mail_api), all under api/v1/: m/threads/status[/smart], m/threads/{remove,
 * services/spam, move, restore, flags, messages}, messages/{message, flags, move, remove, spam, search,
 * send, draft, schedule, attaches/upload}, folders[/add|edit|remove|open|clear|read|move_all],
 * messages/attaches/cloud (save attachments to the account's cloud folder),
 * messages/attaches/money and payment/transaction/cancel (money transfers sent with mail),
 * cloud/{init, info, upload, bundle} (upload files to the cloud and share them at a link),
 * filters[/add|edit|remove], addressbook/{contacts[/add|remove], suggest},
 * user[/edit|avatar|logout|delete|sessions/terminate],
 * payment/phone/info, push/{settings, unsubscribe}, helpers[/save], messages/unsubscribe.
 * Sign-in and registration (registration, goauth): api/v1/auth/token (login+password,
 * login+phone_token or grant_type=refresh_token; sets the Mpop cookie), api/v1/auth/sms/{send,
 * check} (sign-in by phone), api/v1/user/exists[/phone], api/v1/user/signup,
 * api/v1/user/signup/confirm, cgi-bin/{path}?mob_json=1 (OAuth code for a refresh token),
 * o/oauth2/token, auth/second_step[/done] (the second sign-in step's page). Others: mobile/{slot} (configuration), pic (avatars),
 * cgi-bin/readmsg/thumbnail.jpg (attachment previews), attach/{id} (downloads), [radar/]batch,
 * api/2/apps/{key}/crashes/upload, pong, api/v1/app/start (first start of the app on a device),
 * adv/{id} (an ad's link: the click is counted and redirected to where the ad leads).
 * <p>
 * Request fields: ids are {@code ids} (repeated, {@code ids[]}, comma list or JSON array);
 * flags {@code unread, flagged, reply, forward} (or, with no {@code ids}, the id lists
 * {@code unread, read, flagged, unflagged}); {@code date_to} (ms) limits folders/read and move_all; a target {@code folder}; compose {@code to, cc,
 * bcc, from, subject, body.html, body.text, priority, attaches, send_date, id} (the draft it
 * replaces), {@code reply_message_id, forward_message_id, redirect_message_id}; search {@code text, from, to, subject,
 * folder, unread, flagged, attach, date_from, date_to, sort_order, offset, limit}.
 */
public class MailServer {

    /**
     * Every host key the app's host providers read (ru.pelraro.preference_host_&lt;key&gt;); "auth"
     * is for the sign-in commands on the auth_default_host resources.
     */
    public static final List<String> HOST_KEYS = Collections.unmodifiableList(Arrays.asList(
            "mail_api", "new_mail_api", "registration", "auth", "goauth", "config_content", "track_adv", "avatar",
            "attach_preview", "attach", "cloud_referer", "ping", "radar", "hockeyapp_cmd", "ads"));

    private static final String JSON = "application/json; charset=utf-8";

    private final Mailbox mailbox = new Mailbox();
    private final Map<String, Object> configValues = new LinkedHashMap<>();
    /** Top-level sections of the configuration a test set ("promo" plates, "resources"...). */
    private final Map<String, Object> configSections = new LinkedHashMap<>();
    private final Map<String, String> oauthCodes = new LinkedHashMap<>();
    /** Ad links: id to the address a click is sent on to. */
    private final Map<String, String> adLinks = new LinkedHashMap<>();
    /** The ad server's banners (mobile/ads): place ("folder", "message"...), title, text, link; or place, network, placement, error link, "network". */
    private final List<String[]> adBanners = new ArrayList<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Legacy uploads by the compose id ("message") of the message they were uploaded for. */
    private final Map<String, List<String>> composeUploads = new LinkedHashMap<>();
    private String providersInfo;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a server on 127.0.0.1 on a free port. */
    public static MailServer start() throws IOException {
        MailServer mailServer = new MailServer();
        mailServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mailServer.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in mail server");
            thread.setDaemon(true);
            return thread;
        });
        mailServer.server.setExecutor(mailServer.executor);
        mailServer.server.createContext("/", mailServer::handle);
        mailServer.server.start();
        return mailServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port, as written to the host settings. */
    public String authority() {
        return "127.0.0.1:" + port();
    }

    public String baseUrl() {
        return "http://" + authority();
    }

    public Mailbox mailbox() {
        return mailbox;
    }

    /** Adds an account with the system folders; its tokens are already issued. */
    public Mailbox.Account addAccount(String login, String password) {
        return mailbox.addAccount(login, password);
    }

    /** Delivers a message from outside into a folder of the account. */
    public Mailbox.Message addMessage(String login, long folderId, String from, String subject, String text) {
        Mailbox.Message message = new Mailbox.Message(mailbox.newId());
        message.from = from.toLowerCase(Locale.ROOT);
        message.to.add(login.toLowerCase(Locale.ROOT));
        message.subject = subject;
        message.text = text;
        return mailbox.account(login).store(message, folderId);
    }

    /** Attaches a file to a stored message. */
    public Mailbox.Attachment addAttachment(Mailbox.Message message, String name, String contentType, byte[] data) {
        synchronized (mailbox) {
            Mailbox.Attachment attachment = new Mailbox.Attachment(mailbox.newId(), name, contentType, data);
            message.attachments.add(attachment);
            return attachment;
        }
    }

    /** The requests served so far, oldest first. */
    /** An ad link on this server that leads (by a redirect) to the target. */
    public String addAdLink(String target) {
        String id = mailbox.newId();
        synchronized (adLinks) {
            adLinks.put(id, target);
        }
        return baseUrl() + "/adv/" + id;
    }

    /**
     * A banner of the ad server for a place of the app ("folder" for the mail list, "message"
     * for the message view): its title and text, and where a click on it leads (through an ad
     * link of this server).
     */
    public void addAdBanner(String location, String title, String description, String target) {
        String link = addAdLink(target);
        synchronized (adBanners) {
            adBanners.add(new String[]{location, title, description, link});
        }
    }

    /**
     * A banner of the ad server for a place of the app that an outside ad network ("google",
     * "mytarget", "facebook"...) fills on the placement; the provider's failure statistics go to
     * an ad link of this server, which is returned.
     */
    /** How long the app waits for an outside ad network's banner before it hides its place. */
    public static final long AD_NETWORK_TIMEOUT_MILLIS = 2000;

    public String addProviderBanner(String location, String source, String placementId) {
        String errorLink = addAdLink("about:blank");
        synchronized (adBanners) {
            adBanners.add(new String[]{location, source, placementId, errorLink, "network"});
        }
        return errorLink;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request to the path ("/cgi-bin/checknew"), or null. */
    public Request lastRequest(String path) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.equals(path)) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * Holds the answers to the path ("/api/v1/m/threads/status/smart") once they are made, until
     * the test lets them go: the app's request is then under way, as on a slow network.
     */
    public Hold hold(String path) {
        return hold = new Hold(path);
    }

    private volatile Hold hold;

    /** Answers held on their way (see {@link #hold(String)}). */
    public static final class Hold {
        final String path;
        final java.util.concurrent.CountDownLatch arrived = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch released = new java.util.concurrent.CountDownLatch(1);

        Hold(String path) {
            this.path = path;
        }

        /** Whether a request to the path has come and its answer is held. */
        public boolean arrived() {
            return arrived.getCount() == 0;
        }

        public void release() {
            released.countDown();
        }
    }

    /** Adds a value to the "config" section of the configuration the app downloads. */
    public void setConfigValue(String key, Object value) {
        synchronized (configValues) {
            configValues.put(key, value);
        }
    }

    /** Sets a top-level section of the configuration the app downloads, e.g. "promo" with its plates. */
    public void setConfigSection(String name, Object section) {
        synchronized (configValues) {
            configSections.put(name, section);
        }
    }

    /** The provider-info string served in the configuration (see ImapSmtpServer). */
    public void setProvidersInfo(String providersInfo) {
        this.providersInfo = providersInfo;
    }

    /**
     * Points the app at this server: http and 127.0.0.1:port for every host key, in the default
     * SharedPreferences that PreferenceHostProvider reads.
     */
    public void pointApp(Context context) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, String> setting : hostSettings().entrySet()) {
            editor.putString(setting.getKey(), setting.getValue());
        }
        editor.commit();
    }

    /**
     * The host settings that point the app at this server: for every host key its
     * ru.pelraro.preference_scheme_&lt;key&gt; (http) and ru.pelraro.preference_host_&lt;key&gt;
     * (127.0.0.1:port).
     */
    public Map<String, String> hostSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String key : HOST_KEYS) {
            settings.put("ru.pelraro.preference_scheme_" + key, "http");
            settings.put("ru.pelraro.preference_host_" + key, authority());
        }
        return settings;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            requests.add(new Request(call));
            deliverDueMail();
            reply = route(call);
            Hold held = hold;
            if (held != null && held.path.equals(call.path)) {
                held.arrived.countDown();
                held.released.await(30, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean noBody = reply.body.length == 0 || reply.code == 304;
        exchange.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(Call c) throws Exception {
        String p = c.path;
        if (p.equals("/mobile/ads")) {
            return ads();
        }
        if (p.startsWith("/mobile/")) {
            return json(config());
        }
        if (p.startsWith("/adv/")) {
            return adClick(p.substring("/adv/".length()));
        }
        if (p.startsWith("/attach/")) {
            return download(c, p.substring("/attach/".length()), false);
        }
        switch (p) {
            case "/cgi-bin/readmsg/thumbnail.jpg":
                return download(c, c.param("id"), true);
            case "/pic":
                return avatar(c);
            case "/batch":
            case "/radar/batch":
                mailbox.event("radar " + c.param("email") + " " + c.param("batch"));
                return json(new JSONObject().put("status", 200));
            case "/api/v1/app/start":
                // the first start of the app on a device (no session): counted per device
                mailbox.event("app start " + c.param("DeviceID"));
                return json(Wire.envelope(200, new JSONObject().put("device", c.param("DeviceID")), 0));
            case "/pong":
                mailbox.event("pong " + c.query);
                return json(new JSONObject().put("status", 200));
            case "/o/oauth2/token":
                return oauthToken(c);
            case "/api/v1/auth/token":
                return signIn(c);
            case "/api/v1/auth/sms/send":
            case "/api/v1/auth/sms/check":
                return smsSignIn(c);
            case "/api/v1/user/exists":
            case "/api/v1/user/exists/phone":
                return userExists(c);
            case "/api/v1/user/signup":
                return signUp(c);
            case "/api/v1/user/signup/confirm":
                return json(Wire.envelope(200, new JSONObject(), 0));
            case "/auth/second_step":
            case "/auth/second_step/done":
                return secondStep(c);
            default:
                break;
        }
        if (p.matches("/api/2/apps/[^/]+/crashes/upload")) {
            mailbox.event("crash " + p + " " + new String(c.body, StandardCharsets.UTF_8));
            return json(new JSONObject().put("status", "success"));
        }
        if (p.startsWith("/cgi-bin/") && c.param("mob_json") != null) {
            return oauthCode(c);
        }
        if (p.startsWith("/cgi-bin/")) {
            Mailbox.Account account = mailbox.byToken(c.token());
            return account == null ? json(Wire.legacy("NoAuth", new JSONObject().put("Error", "NoAuth")))
                    : legacy(c, account);
        }
        if (p.startsWith("/api/v1/")) {
            Mailbox.Account account = mailbox.byToken(c.token());
            return account == null ? json(Wire.envelope(403, "token", 0)) : api(c, account);
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    /**
     * The ad server's answer (mobile/ads): its banners grouped by place, each with the server's
     * own content (source rb_server) and its click statistics URL; no banners gives no contents.
     */
    private Reply ads() throws JSONException {
        Map<String, JSONArray> byLocation = new LinkedHashMap<>();
        synchronized (adBanners) {
            for (String[] banner : adBanners) {
                JSONObject provider = banner.length == 5
                        ? new JSONObject().put("source", banner[1]).put("placement_id", banner[2]).put("delay_timeout", AD_NETWORK_TIMEOUT_MILLIS)
                                .put("statistics", new JSONArray().put(new JSONObject().put("action", "externalprovidererror").put("url", banner[3])))
                        : new JSONObject()
                        .put("source", "rb_server")
                        .put("banner_type", "native")
                        .put("extras", new JSONObject().put("title", banner[1]).put("description", banner[2])
                                .put("track_link", banner[3]))
                        .put("statistics", new JSONArray().put(new JSONObject().put("action", "click").put("url", banner[3])));
                if (!byLocation.containsKey(banner[0])) {
                    byLocation.put(banner[0], new JSONArray());
                }
                byLocation.get(banner[0]).put(new JSONObject().put("closable", true)
                        .put("mediation", new JSONArray().put(provider)));
            }
        }
        JSONArray contents = new JSONArray();
        for (Map.Entry<String, JSONArray> location : byLocation.entrySet()) {
            contents.put(new JSONObject().put("type", "banners").put("location", location.getKey())
                    .put("settings", new JSONObject().put("first_position", 0).put("interval", 20)
                            .put("foreground_reload", true))
                    .put("banners", location.getValue()));
        }
        return json(new JSONObject().put("name", "stand-in").put("ttl", 3600).put("contents", contents));
    }

    /** Sends the scheduled mail whose time has come. */
    private void deliverDueMail() {
        long now = System.currentTimeMillis() / 1000;
        for (Mailbox.Account account : mailbox.accounts()) {
            synchronized (mailbox) {
                for (Mailbox.Message message : account.scheduled()) {
                    if (message.sendDate <= now) {
                        account.unschedule(message);
                        mailbox.send(account, message);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- legacy cgi-bin API (mail_api, attach)

    private Reply legacy(Call c, Mailbox.Account a) throws JSONException {
        synchronized (mailbox) {
            switch (c.path) {
                case "/cgi-bin/checknew":
                    return checknew(c, a);
                case "/cgi-bin/gosearch": {
                    List<Mailbox.Message> found = search(c, a);
                    int count = c.intParam("count", 100);
                    int page = Math.max(1, c.intParam("page", 1));
                    JSONArray list = new JSONArray();
                    for (Mailbox.Message m : page(found, (page - 1) * count, count)) {
                        list.put(Wire.legacyMessage(m, c.intParam("snippet_limit", 0)));
                    }
                    return json(Wire.legacy("OK", new JSONArray().put(page).put(found.size()).put(list)));
                }
                case "/cgi-bin/abjs":
                    return json(new JSONObject().put("AbjsHash", Integer.toHexString((a.login + c.token()).hashCode())));
                case "/cgi-bin/folderlogin":
                    return folderLogin(c, a);
                case "/cgi-bin/sentmsg":
                    return "get_params".equals(c.param("func_name")) ? mailParams(c, a) : legacySend(c, a, false);
                case "/cgi-bin/bouncemsg":
                    return legacySend(c, a, true);
                case "/cgi-bin/clearfolder": {
                    Mailbox.Folder folder = a.folder(c.longParam("folder", -1));
                    if (folder == null) {
                        return json(Wire.legacy("OK", new JSONObject().put("Error", "no such folder")));
                    }
                    a.clearFolder(folder.id);
                    return json(Wire.legacy("OK", new JSONObject().put("Error", JSONObject.NULL)));
                }
                case "/cgi-bin/spamabuse": {
                    // reported as spam and moved to the Spam folder; the form's fixed "folder"
                    // (and delorig=N: the original is not deleted) names no target
                    List<String> ids = new ArrayList<>(c.params("id"));
                    ids.addAll(c.params("ids"));
                    for (Mailbox.Message m : messages(a, ids)) {
                        mailbox.event("spamabuse " + a.login + " " + m.id);
                        a.move(m, Mailbox.SPAM);
                    }
                    return json(Wire.legacy("OK", new JSONObject()));
                }
                case "/cgi-bin/attach_upload2":
                    if ("cbHardDeleteFile".equals(c.param("func_name"))) {
                        for (String id : c.params("data")) {
                            mailbox.removeUpload(id.replaceAll("[\\[\\]\"]", ""));
                        }
                        return json(Wire.legacy("OK", new JSONObject()));
                    }
                    Mailbox.Attachment uploaded = upload(c);
                    if (c.param("message") != null) {
                        // kept for the message being composed; its send takes it along
                        composeUploads.computeIfAbsent(c.param("message"), k -> new ArrayList<>()).add(uploaded.id);
                    }
                    return json(Wire.legacy("OK", Wire.attachment(uploaded, baseUrl())));
                default:
                    return json(Wire.legacy("Error", new JSONObject().put("Error", "unknown " + c.path)));
            }
        }
    }

    private Reply checknew(Call c, Mailbox.Account a) throws JSONException {
        JSONArray messages = new JSONArray();
        String folderParam = c.param("folder");
        if (folderParam != null) {
            Mailbox.Folder folder = a.folder(Long.parseLong(folderParam));
            if (folder != null && !folder.isOpenFor(c.token())) {
                return json(Wire.legacy("SecureFolder", new JSONObject().put("IsSecure", 1).put("folder", folder.id)));
            }
            if (folder != null) {
                for (Mailbox.Message m : page(a.inFolder(folder.id), c.intParam("start_msg", 0), c.intParam("count", 50))) {
                    messages.put(Wire.legacyMessage(m, 0));
                }
            }
        }
        int unread = 0;
        for (Mailbox.Folder folder : a.folders()) {
            unread += Wire.unread(a.inFolder(folder.id));
        }
        JSONArray reply = Wire.legacy("OK", new JSONObject().put("unread", unread).put("last_modified", a.lastModified()));
        while (reply.length() < 8) {
            reply.put(JSONObject.NULL);
        }
        return json(reply.put(Wire.legacyFolders(a)).put(messages));
    }

    private Reply folderLogin(Call c, Mailbox.Account a) throws JSONException {
        if (c.param("logout_all_folders") != null) {
            for (Mailbox.Folder folder : a.folders()) {
                folder.openedBy.remove(c.token());
            }
            return json(Wire.legacy("OK", new JSONObject()));
        }
        Mailbox.Folder folder = a.folder(c.longParam("folder", -1));
        String password = c.param("password");
        // the app encodes the password once more than the transport does
        password = password == null ? null : URLDecoder.decode(password, StandardCharsets.UTF_8);
        if (folder == null || folder.password == null || !folder.password.equals(password)) {
            return json(Wire.legacy("Error", new JSONObject().put("Error", "password")));
        }
        folder.openedBy.add(c.token());
        return json(Wire.legacy("OK", new JSONObject()));
    }

    private Reply mailParams(Call c, Mailbox.Account a) throws JSONException {
        Mailbox.Message m = a.message(c.param("id"));
        if (m == null) {
            return json(Wire.legacy("Error", new JSONObject().put("Error", "no such message")));
        }
        if (!a.folder(m.folderId).isOpenFor(c.token())) {
            return json(Wire.legacy("OK", new JSONObject().put("IsSecure", 1)));
        }
        JSONArray attachments = new JSONArray();
        // a draft is sent under its own id; a message forwarded gets a new compose id that
        // holds copies of its files, which the send under that id takes along
        String id = m.folderId == Mailbox.DRAFTS ? m.id : mailbox.newId();
        for (Mailbox.Attachment attachment : m.attachments) {
            if (!id.equals(m.id)) {
                attachment = mailbox.upload(attachment.name, attachment.contentType, attachment.data);
                composeUploads.computeIfAbsent(id, k -> new ArrayList<>()).add(attachment.id);
            }
            attachments.put(Wire.attachment(attachment, baseUrl()));
        }
        return json(Wire.legacy("OK", new JSONObject().put("MessageId", id).put("Attachments", attachments)
                .put("Subject", m.subject).put("To", String.join(",", m.to)).put("CC", String.join(",", m.cc))
                .put("Body", m.html.isEmpty() ? m.text : m.html)));
    }

    /** cgi-bin/sentmsg (send or save a draft) and cgi-bin/bouncemsg (redirect). */
    private Reply legacySend(Call c, Mailbox.Account a, boolean redirect) throws JSONException {
        Mailbox.Message m = new Mailbox.Message(mailbox.newId());
        m.composeId = c.param("message");
        m.from = a.login;
        m.fromName = (a.firstName + " " + a.lastName).trim();
        m.to = addresses(c.param("To"));
        m.cc = addresses(c.param("CC"));
        m.bcc = addresses(c.param("BCC"));
        m.subject = nonNull(c.param("Subject"));
        if ("1".equals(c.param("HTMLMessage"))) {
            m.html = nonNull(c.param("Body"));
        } else {
            m.text = nonNull(c.param("Body"));
        }
        String original = c.param("id");
        if (redirect && a.message(original) != null) {
            Mailbox.Message source = a.message(original);
            m.subject = source.subject;
            m.text = source.text;
            m.html = source.html;
            m.attachments.addAll(source.attachments);
        }
        if (!"save_draft".equals(c.param("func_name")) && a.sent().size() >= a.sendLimit) {
            // over the account's outgoing limit: refused, its uploads kept
            return json(Wire.legacy("Error", new JSONObject().put("Error", "limit_exceeded")));
        }
        List<String> uploads = new ArrayList<>(c.params("attach"));
        uploads.addAll(composeUploads.getOrDefault(nonNull(c.param("message")), Collections.emptyList()));
        for (String id : uploads) {
            Mailbox.Attachment upload = mailbox.takeUpload(id);
            if (upload != null) {
                m.attachments.add(upload);
            }
        }
        if ("save_draft".equals(c.param("func_name"))) {
            replaceDraft(a, c.param("message"));
            a.store(m, Mailbox.DRAFTS).unread = false;
            return json(Wire.legacy("OK", new JSONObject().put("Error", "").put("MessageId", m.id)));
        }
        if (m.allRecipients().isEmpty()) {
            return json(Wire.legacy("OK", new JSONObject().put("Error", "no recipients")));
        }
        Mailbox.Message sent = mailbox.send(a, m);
        replaceDraft(a, c.param("message"));
        if (redirect) {
            return json(Wire.legacy("OK", new JSONArray().put(new JSONObject().put("status", "SEND").put("id", sent.id))));
        }
        return json(Wire.legacy("OK", new JSONObject().put("Error", "").put("ShowSecurityImage", 0).put("MessageId", sent.id)));
    }

    /** Deletes the draft with this id or compose id: a newer version or the sent message replaces it. */
    private void replaceDraft(Mailbox.Account a, String draftId) {
        for (Mailbox.Message draft : a.inFolder(Mailbox.DRAFTS)) {
            if (draftId != null && (draftId.equals(draft.id) || draftId.equals(draft.composeId))) {
                a.delete(draft);
            }
        }
    }

    // ---------------------------------------------------------------- new API (new_mail_api), TORNADO_MPOP

    private Reply api(Call c, Mailbox.Account a) throws JSONException {
        synchronized (mailbox) {
            String p = c.path.substring("/api/v1/".length());
            if (p.endsWith("/flags") && c.params("ids").isEmpty()) {
                return markLists(c, a, p.startsWith("m/threads/"));
            }
            switch (p) {
                case "m/threads/status/smart":
                case "m/threads/status":
                    return status(c, a, p.endsWith("smart"));
                case "m/threads/remove":
                case "m/threads/services/spam":
                case "m/threads/move":
                case "m/threads/restore":
                case "m/threads/flags":
                    return threadOperation(c, a, p.substring("m/threads/".length()));
                case "m/threads/messages":
                    return threadMessages(c, a);
                case "messages/message":
                    return messageContent(c, a);
                case "messages/flags":
                case "messages/move":
                case "messages/remove":
                case "messages/spam":
                case "messages/unsubscribe":
                    return messageOperation(c, a, p.substring("messages/".length()));
                case "messages/search": {
                    List<Mailbox.Message> found = search(c, a);
                    JSONArray list = new JSONArray();
                    for (Mailbox.Message m : page(found, c.intParam("offset", 0), c.intParam("limit", 50))) {
                        list.put(Wire.message(m, c.intParam("snippet_limit", 0), baseUrl(), false));
                    }
                    return ok(new JSONObject().put("total", found.size()).put("messages", list), a);
                }
                case "messages/send":
                case "messages/draft":
                case "messages/schedule":
                    return compose(c, a, p.substring("messages/".length()));
                case "messages/attaches/upload":
                    return ok(Wire.attachment(upload(c), baseUrl()), a);
                case "messages/attaches/cloud":
                    return saveToCloud(c, a);
                case "messages/attaches/money":
                case "payment/transaction/cancel":
                    return money(c, a, p);
                case "cloud/init":
                case "cloud/info":
                case "cloud/upload":
                case "cloud/bundle":
                    return cloudUpload(c, a, p);
                case "folders":
                    return ok(new JSONObject().put("folders", Wire.folders(a, c.token())), a);
                case "folders/add":
                case "folders/edit":
                case "folders/remove":
                case "folders/open":
                case "folders/clear":
                case "folders/read":
                case "folders/move_all":
                    return folderOperation(c, a, p.substring("folders/".length()));
                case "filters":
                case "filters/add":
                case "filters/edit":
                case "filters/remove":
                    return filterOperation(c, a, p);
                case "addressbook/contacts":
                case "addressbook/contacts/add":
                case "addressbook/contacts/remove":
                case "addressbook/suggest":
                    return contacts(c, a, p);
                case "user":
                    return ok(Wire.user(a, baseUrl()), a);
                case "user/edit":
                    a.firstName = c.param("name.first", a.firstName);
                    a.lastName = c.param("name.last", a.lastName);
                    a.phone = c.param("phone", a.phone);
                    if (c.param("metathreads_enabled") != null) {
                        a.metaThreadsEnabled = c.bool("metathreads_enabled");
                    }
                    if (c.param("threads_enabled") != null) {
                        a.setHelperState(Mailbox.THREADS_HELPER, c.bool("threads_enabled"));
                    }
                    if (c.param("deny_personal_data") != null) {
                        a.denyPersonalData = c.bool("deny_personal_data");
                    }
                    a.touch();
                    return ok(Wire.user(a, baseUrl()), a);
                case "user/avatar":
                    a.avatar = c.files().isEmpty() ? c.body : c.files().get(0).data;
                    return ok(Wire.user(a, baseUrl()), a);
                case "user/sessions/terminate":
                    // every other session of the account ends; the caller gets fresh tokens
                    a.issueTokens();
                    return json(Wire.envelope(200, tokens(a), a.lastModified()));
                case "user/delete":
                    if (!a.password.equals(c.param("password"))) {
                        return badRequest("password", new JSONObject().put("error", "invalid"));
                    }
                    mailbox.removeAccount(a);
                    return json(Wire.envelope(200, new JSONObject(), 0));
                case "user/logout":
                    a.expireTokens();
                    return json(Wire.envelope(200, new JSONObject(), 0));
                case "user/delete/code":
                case "user/phone/check":
                case "tokens/send":
                case "user/phone/change":
                case "user/phone/change/confirm":
                case "user/phone/check/confirm":
                case "user/delete/confirm":
                    return phoneCode(c, a, p);
                case "payment/phone/info":
                    return a.phone.isEmpty() || !Integer.toHexString(a.phone.hashCode()).equals(c.param("phone_id"))
                            ? json(Wire.envelope(404, new JSONObject().put("phone_id", new JSONObject().put("error", "not_exists")), 0))
                            : ok(new JSONObject().put("operator", a.phoneOperator), a);
                case "push/settings":
                    for (Map.Entry<String, List<String>> entry : c.form.entrySet()) {
                        if (!entry.getKey().equals("token")) {
                            a.pushSettings.put(entry.getKey(), String.join(",", entry.getValue()));
                        }
                    }
                    return ok(new JSONObject(a.pushSettings).put("groups", pushGroups(a)), a);
                case "push/unsubscribe":
                    // a push token names the subscription to drop; without one the account's is dropped
                    if (c.param("push_token") == null || c.param("push_token").equals(a.pushSettings.get("push_token"))) {
                        a.pushSettings.clear();
                    }
                    return ok(new JSONObject(), a);
                case "helpers":
                    return ok(new JSONObject().put("helpers", helpers(a)), a);
                case "helpers/save": {
                    Map<String, String> helper = a.helpers.computeIfAbsent(c.param("id"), k -> new LinkedHashMap<>());
                    helper.putIfAbsent("state", "true");
                    if (c.param("enabled") != null) {
                        helper.put("state", String.valueOf(c.bool("enabled")));
                    }
                    if (c.param("show") != null && c.bool("show")) {
                        helper.merge("show_count", "1", (x, y) -> String.valueOf(Integer.parseInt(x) + 1));
                    }
                    if (c.param("close") != null && c.bool("close")) {
                        helper.merge("close_count", "1", (x, y) -> String.valueOf(Integer.parseInt(x) + 1));
                    }
                    helper.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                    return ok(new JSONObject().put("helpers", helpers(a)), a);
                }
                default:
                    return json(Wire.envelope(404, "unknown " + p, 0));
            }
        }
    }

    private Reply status(Call c, Mailbox.Account a, boolean smart) throws JSONException {
        long folderId = c.longParam("folder", Mailbox.INBOX);
        Mailbox.Folder folder = a.folder(folderId);
        if (folder == null) {
            return badRequest("folder", new JSONObject().put("error", "not_exists").put("value", folderId));
        }
        if (!folder.isOpenFor(c.token())) {
            return badRequest("folder", new JSONObject().put("error", "not_open").put("value", folderId));
        }
        int offset = c.intParam("offset", 0);
        if (offset == 0 && c.longParam("last_modified", 0) == a.lastModified() && c.param("refresh_mailbox") == null) {
            return new Reply(304, null, new byte[0]);
        }
        int snippetLimit = c.intParam("snippet_limit", 0);
        JSONArray items = new JSONArray();
        boolean threadsMode = a.threadsEnabled() || !smart;
        // with meta-threads on, the smart inbox shows each category's messages as one meta-thread
        boolean grouped = smart && a.metaThreadsEnabled && folderId == Mailbox.INBOX;
        if (grouped && offset == 0) {
            for (long metaFolder : Mailbox.META_FOLDERS) {
                List<Mailbox.Message> gathered = a.inFolder(metaFolder);
                if (!gathered.isEmpty()) {
                    items.put(Wire.metaThread(a.folder(metaFolder), a.categoryOfFolder(metaFolder), gathered));
                }
            }
        }
        if (threadsMode) {
            List<List<Mailbox.Message>> threads = a.threads(folderId);
            threads.removeIf(thread -> grouped && thread.get(0).category != null);
            for (List<Mailbox.Message> thread : page(threads, offset, c.intParam("limit", 50))) {
                // a conversation of one letter is sent as its message, but among meta-threads and in
                // their folders as a thread item: the app's threads command (MailThreadsCommand)
                // takes threads only
                items.put(Wire.thread(thread, snippetLimit, baseUrl(), smart && !grouped
                        && java.util.Arrays.stream(Mailbox.META_FOLDERS).noneMatch(meta -> meta == folderId)));
            }
        } else {
            List<Mailbox.Message> messages = a.inFolder(folderId);
            messages.removeIf(m -> grouped && m.category != null);
            for (Mailbox.Message m : page(messages, offset, c.intParam("limit", 50))) {
                items.put(new JSONObject().put("base_message", Wire.message(m, snippetLimit, baseUrl(), false)));
            }
        }
        JSONObject body = new JSONObject().put("folders", Wire.folders(a, c.token())).put("threads", items)
                .put("threads_mode_enabled", threadsMode);
        if (smart) {
            body.put("metathreads_enabled", a.metaThreadsEnabled);
        }
        return ok(body, a);
    }

    /** GET api/v1/m/threads/messages: a page of the messages of the thread "id", newest first. */
    private Reply threadMessages(Call c, Mailbox.Account a) throws JSONException {
        List<Mailbox.Message> thread = a.thread(c.param("id"));
        if (thread.isEmpty()) {
            return badRequest("id", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
        }
        JSONArray messages = new JSONArray();
        for (Mailbox.Message m : page(thread, c.intParam("offset", 0), c.intParam("limit", 50))) {
            messages.put(Wire.message(m, c.intParam("snippet_limit", 0), baseUrl(), false));
        }
        return ok(new JSONObject().put("messages", messages), a);
    }

    private Reply threadOperation(Call c, Mailbox.Account a, String operation) throws JSONException {
        List<List<Mailbox.Message>> threads = new ArrayList<>();
        for (String id : c.params("ids")) {
            List<Mailbox.Message> thread = a.thread(id);
            if (thread.isEmpty()) {
                return badRequest("id", new JSONObject().put("error", "not_exists").put("value", id));
            }
            threads.add(thread);
        }
        String lastId = c.param("message_id_last");
        if (lastId != null && threads.size() == 1 && !threads.get(0).get(0).id.equals(lastId)) {
            return badRequest("message_id_last", new JSONObject().put("error", "not_exists").put("value", lastId));
        }
        Mailbox.Folder target = a.folder(c.longParam("folder", -1));
        // the editors remove letters by moving them to folder -1
        if ("move".equals(operation) && c.longParam("folder", 0) == -1) {
            operation = "remove";
        }
        if ("move".equals(operation) && target == null) {
            return badRequest("folder", new JSONObject().put("error", "not_exists").put("value", c.param("folder")));
        }
        for (List<Mailbox.Message> thread : threads) {
            for (Mailbox.Message m : thread) {
                apply(c, a, operation, m, target);
            }
        }
        a.touch();
        return ok(new JSONObject().put("ids", new JSONArray(c.params("ids"))), a);
    }

    /**
     * messages/flags and m/threads/flags with the marks as id lists ("unread", "read", "flagged",
     * "unflagged"; message or thread ids), as the mark commands send them.
     */
    private Reply markLists(Call c, Mailbox.Account a, boolean threads) throws JSONException {
        JSONArray changed = new JSONArray();
        for (String mark : Arrays.asList("unread", "read", "flagged", "unflagged")) {
            for (String id : c.params(mark)) {
                List<Mailbox.Message> messages = threads ? a.thread(id)
                        : a.message(id) == null ? Collections.<Mailbox.Message>emptyList() : Collections.singletonList(a.message(id));
                if (messages.isEmpty()) {
                    return badRequest("id", new JSONObject().put("error", "not_exists").put("value", id));
                }
                for (Mailbox.Message m : messages) {
                    if (mark.endsWith("read")) {
                        m.unread = mark.equals("unread");
                    } else {
                        m.flagged = mark.equals("flagged");
                    }
                }
                changed.put(id);
            }
        }
        a.touch();
        return ok(new JSONObject().put("ids", changed), a);
    }

    private Reply messageOperation(Call c, Mailbox.Account a, String operation) throws JSONException {
        List<Mailbox.Message> found = new ArrayList<>();
        for (String id : c.params("ids")) {
            Mailbox.Message m = a.message(id);
            if (m == null) {
                return badRequest("id", new JSONObject().put("error", "not_exists").put("value", id));
            }
            found.add(m);
        }
        Mailbox.Folder target = a.folder(c.longParam("folder", -1));
        // the editors remove letters by moving them to folder -1
        if ("move".equals(operation) && c.longParam("folder", 0) == -1) {
            operation = "remove";
        }
        if ("move".equals(operation) && target == null) {
            return badRequest("folder", new JSONObject().put("error", "not_exists").put("value", c.param("folder")));
        }
        for (Mailbox.Message m : found) {
            apply(c, a, operation, m, target);
        }
        a.touch();
        return ok(new JSONObject().put("ids", new JSONArray(c.params("ids"))), a);
    }

    private void apply(Call c, Mailbox.Account a, String operation, Mailbox.Message m, Mailbox.Folder target) {
        switch (operation) {
            case "remove":
                a.delete(m);
                break;
            case "spam":
            case "services/spam":
                a.move(m, Mailbox.SPAM);
                break;
            case "move":
                a.move(m, target.id);
                break;
            case "restore":
                a.restore(m);
                break;
            case "unsubscribe":
                a.unsubscribed.add(m.from);
                break;
            default:
                if (c.param("unread") != null) {
                    m.unread = c.bool("unread");
                }
                if (c.param("flagged") != null) {
                    m.flagged = c.bool("flagged");
                }
                if (c.param("reply") != null) {
                    m.answered = c.bool("reply");
                }
                if (c.param("forward") != null) {
                    m.forwarded = c.bool("forward");
                }
                break;
        }
    }

    private Reply messageContent(Call c, Mailbox.Account a) throws JSONException {
        Mailbox.Message m = a.message(c.param("id"));
        if (m == null) {
            return badRequest("id", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
        }
        if (!a.folder(m.folderId).isOpenFor(c.token())) {
            return badRequest("folder", new JSONObject().put("error", "not_open").put("value", m.folderId));
        }
        return ok(Wire.message(m, 0, baseUrl(), true), a);
    }

    /** messages/send, messages/draft, messages/schedule. */
    private Reply compose(Call c, Mailbox.Account a, String mode) throws JSONException {
        Mailbox.Message m = new Mailbox.Message(mailbox.newId());
        m.from = c.param("from", a.login).toLowerCase(Locale.ROOT);
        m.fromName = (a.firstName + " " + a.lastName).trim();
        m.to = addresses(c.param("to"));
        m.cc = addresses(c.param("cc"));
        m.bcc = addresses(c.param("bcc"));
        m.subject = nonNull(c.param("subject"));
        m.html = nonNull(c.param("body.html"));
        m.text = nonNull(c.param("body.text"));
        m.priority = "HIGH".equalsIgnoreCase(c.param("priority")) ? 1 : "LOW".equalsIgnoreCase(c.param("priority")) ? 5 : 3;
        m.sendDate = c.longParam("send_date", 0);
        String replyTo = c.param("reply_message_id");
        String forwardOf = c.param("forward_message_id");
        Mailbox.Message redirected = a.message(c.param("redirect_message_id"));
        if (redirected != null) {
            // a redirect sends the stored message as it is to the new recipients
            m.subject = redirected.subject;
            m.text = redirected.text;
            m.html = redirected.html;
            m.attachments.addAll(redirected.attachments);
        }
        m.inReplyTo = replyTo != null ? replyTo : forwardOf;
        if ("send".equals(mode) && a.sent().size() >= a.sendLimit) {
            // over the account's outgoing limit: refused, its uploads kept
            return json(Wire.envelope(429, new JSONObject().put("error", "limit_exceeded"), 0));
        }
        for (String id : c.params("attaches")) {
            Mailbox.Attachment upload = mailbox.takeUpload(id);
            if (upload == null) {
                return badRequest("attaches", new JSONObject().put("error", "not_exists").put("value", id));
            }
            m.attachments.add(upload);
        }
        if (!"draft".equals(mode) && m.allRecipients().isEmpty()) {
            return badRequest("to", new JSONObject().put("error", "required"));
        }
        if ("schedule".equals(mode) && m.sendDate <= System.currentTimeMillis() / 1000) {
            return badRequest("send_date", new JSONObject().put("error", "invalid"));
        }
        replaceDraft(a, c.param("id"));
        Mailbox.Message result;
        if ("draft".equals(mode)) {
            result = a.store(m, Mailbox.DRAFTS);
            result.unread = false;
        } else if ("schedule".equals(mode)) {
            result = a.store(m, Mailbox.OUTBOX);
            result.unread = false;
        } else {
            result = mailbox.send(a, m);
            markOriginal(a, replyTo, true);
            markOriginal(a, forwardOf, false);
        }
        return ok(new JSONObject().put("id", result.id).put("thread_id", nonNull(result.threadId)), a);
    }

    private static void markOriginal(Mailbox.Account a, String id, boolean answered) {
        Mailbox.Message original = a.message(id);
        if (original != null) {
            if (answered) {
                original.answered = true;
            } else {
                original.forwarded = true;
            }
        }
    }

    private Reply folderOperation(Call c, Mailbox.Account a, String operation) throws JSONException {
        if ("add".equals(operation)) {
            String name = c.param("name");
            if (name == null || name.trim().isEmpty()) {
                return badRequest("name", new JSONObject().put("error", "required"));
            }
            for (Mailbox.Folder folder : a.folders()) {
                if (folder.name.equalsIgnoreCase(name) && folder.parentId == c.longParam("parent", -1)) {
                    return badRequest("name", new JSONObject().put("error", "exists"));
                }
            }
            Mailbox.Folder folder = a.addFolder(name, c.longParam("parent", -1), c.param("password"));
            return ok(Wire.folder(a, folder, c.token()), a);
        }
        Mailbox.Folder folder = a.folder(c.longParam("id", Long.MIN_VALUE));
        if (folder == null) {
            return badRequest("folder", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
        }
        switch (operation) {
            case "edit":
                if (folder.system && c.param("name") != null) {
                    return badRequest("folder", new JSONObject().put("error", "invalid").put("value", folder.id));
                }
                folder.name = c.param("name", folder.name);
                folder.parentId = c.longParam("parent", folder.parentId);
                if (c.param("password") != null) {
                    folder.password = c.param("password").isEmpty() ? null : c.param("password");
                    folder.openedBy.clear();
                }
                a.touch();
                break;
            case "remove":
                if (!a.removeFolder(folder.id)) {
                    return badRequest("folder", new JSONObject().put("error", "invalid").put("value", folder.id));
                }
                break;
            case "open":
                if (folder.password != null && !folder.password.equals(c.param("password"))) {
                    return badRequest("password", new JSONObject().put("error", "invalid").put("value", folder.id));
                }
                folder.openedBy.add(c.token());
                break;
            case "clear":
                a.clearFolder(folder.id);
                break;
            case "read":
                for (Mailbox.Message m : a.inFolder(folder.id)) {
                    m.unread = m.unread && !before(c, m);
                }
                a.touch();
                break;
            default: {
                Mailbox.Folder target = a.folder(c.longParam("to", Long.MIN_VALUE));
                if (target == null) {
                    return badRequest("to", new JSONObject().put("error", "not_exists").put("value", c.param("to")));
                }
                for (Mailbox.Message m : a.inFolder(folder.id)) {
                    if (before(c, m)) {
                        a.move(m, target.id);
                    }
                }
                break;
            }
        }
        return ok(new JSONObject().put("folders", Wire.folders(a, c.token())), a);
    }

    /** Whether the message came before "date_to" (milliseconds; none means every message). */
    private static boolean before(Call c, Mailbox.Message m) {
        long dateTo = c.longParam("date_to", 0);
        return dateTo == 0 || m.date * 1000 <= dateTo;
    }

    private Reply filterOperation(Call c, Mailbox.Account a, String p) throws JSONException {
        if (p.equals("filters/add") || p.equals("filters/edit")) {
            Mailbox.Filter filter = p.endsWith("add") ? new Mailbox.Filter(mailbox.newId()) : a.filters.get(c.param("id"));
            if (filter == null) {
                return badRequest("id", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
            }
            filter.name = c.param("name", filter.name);
            if (p.endsWith("add") && a.filters.size() >= Mailbox.MAX_FILTERS) {
                return badRequest("filters", new JSONObject().put("error", "over_limit"));
            }
            if (c.param("from") != null || c.param("from[]") != null) {
                filter.fromContains = c.params("from");
            }
            filter.subjectContains = c.param("subject", filter.subjectContains);
            filter.toContains = c.param("to", filter.toContains);
            filter.folderId = c.longParam("folder", filter.folderId);
            filter.markRead = c.param("read") != null ? c.bool("read") : filter.markRead;
            filter.flag = c.param("flag") != null ? c.bool("flag") : filter.flag;
            filter.delete = c.param("delete") != null ? c.bool("delete") : filter.delete;
            filter.enabled = c.param("enabled") != null ? c.bool("enabled") : filter.enabled;
            if (a.folder(filter.folderId) == null) {
                return badRequest("folder", new JSONObject().put("error", "not_exists").put("value", filter.folderId));
            }
            a.addFilter(filter);
            JSONArray filters = new JSONArray();
            for (Mailbox.Filter f : a.filters()) {
                filters.put(Wire.filter(f));
            }
            return ok(new JSONObject().put("id", filter.id).put("filters", filters), a);
        } else if (p.equals("filters/remove")) {
            for (String id : c.params("id")) {
                if (a.filters.remove(id) == null) {
                    return badRequest("id", new JSONObject().put("error", "not_exists").put("value", id));
                }
            }
            a.touch();
        }
        JSONArray filters = new JSONArray();
        for (Mailbox.Filter filter : a.filters()) {
            filters.put(Wire.filter(filter));
        }
        return ok(new JSONObject().put("filters", filters), a);
    }

    /**
     * messages/attaches/money (id): the money transfers of a message; payment/transaction/cancel
     * (id): cancels a pending transfer of the account's mail ("not_exists" for an unknown one,
     * "completed" for one already taken).
     */
    private Reply money(Call c, Mailbox.Account a, String p) throws JSONException {
        if (p.startsWith("messages/")) {
            Mailbox.Message message = a.message(c.param("id"));
            if (message == null) {
                return badRequest("id", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
            }
            JSONArray list = new JSONArray();
            for (Mailbox.MoneyTransfer transfer : message.money) {
                list.put(new JSONObject().put("transaction_id", transfer.transactionId).put("amount", transfer.amount)
                        .put("currency", transfer.currency).put("card_type", transfer.cardType)
                        .put("expiration_date", transfer.expirationDate).put("state", transfer.state));
            }
            return ok(new JSONObject().put("money", list), a);
        }
        for (Mailbox.Folder folder : a.folders()) {
            for (Mailbox.Message message : a.inFolder(folder.id)) {
                for (Mailbox.MoneyTransfer transfer : message.money) {
                    if (transfer.transactionId.equals(c.param("id"))) {
                        if (!transfer.state.equals("PENDING") && !transfer.state.equals("CANCELED")) {
                            return badRequest("id", new JSONObject().put("error", "completed").put("value", c.param("id")));
                        }
                        transfer.state = "CANCELED";
                        a.touch();
                        return ok(new JSONObject().put("state", transfer.state), a);
                    }
                }
            }
        }
        return badRequest("id", new JSONObject().put("error", "not_exists").put("value", c.param("id")));
    }

    /** Copies attachments (ids) into the cloud folder (folder) while they fit; none fitting is "overquota". */
    private Reply saveToCloud(Call c, Mailbox.Account a) throws JSONException {
        String folder = c.param("folder", "/");
        JSONArray saved = new JSONArray();
        for (String id : c.params("ids")) {
            Mailbox.Attachment attachment = mailbox.attachment(id);
            if (attachment == null) {
                return badRequest("ids", new JSONObject().put("error", "not_exists").put("value", id));
            }
            if (attachment.data.length <= a.cloudFreeBytes) {
                a.cloudFreeBytes -= attachment.data.length;
                a.cloud.computeIfAbsent(folder, k -> new ArrayList<>()).add(attachment.name);
                saved.put(id);
            }
        }
        if (saved.length() == 0 && !c.params("ids").isEmpty()) {
            return badRequest("cloud", new JSONObject().put("error", "overquota"));
        }
        return ok(new JSONObject().put("folder", folder).put("saved", saved), a);
    }

    /**
     * Uploads to the cloud: init names an upload (cloud_id) and its shared link; info tells how
     * much of a file (hash) came; upload appends a multipart file from offset; bundle puts a
     * fully uploaded file (hash, size) under its name into the files at the link.
     */
    private Reply cloudUpload(Call c, Mailbox.Account a, String p) throws JSONException {
        switch (p) {
            case "cloud/init": {
                String cloudId = mailbox.newId();
                return ok(new JSONObject().put("cloud_id", cloudId).put("cloud_url", baseUrl() + "/cloud/" + cloudId), a);
            }
            case "cloud/info": {
                java.io.ByteArrayOutputStream uploaded = a.cloudUploads.get(c.param("hash"));
                if (uploaded == null) {
                    return badRequest("hash", new JSONObject().put("error", "not_exists").put("value", c.param("hash")));
                }
                return ok(new JSONObject().put("uploaded", uploaded.size()), a);
            }
            case "cloud/upload": {
                List<Mailbox.Attachment> files = c.files();
                if (files.isEmpty() || c.param("hash") == null) {
                    return badRequest("file", new JSONObject().put("error", "required"));
                }
                java.io.ByteArrayOutputStream uploaded = a.cloudUploads.computeIfAbsent(c.param("hash"), k -> new java.io.ByteArrayOutputStream());
                if (uploaded.size() != c.longParam("offset", 0)) {
                    return badRequest("offset", new JSONObject().put("error", "invalid").put("value", uploaded.size()));
                }
                uploaded.writeBytes(files.get(0).data);
                return ok(new JSONObject().put("uploaded", uploaded.size()), a);
            }
            default: {
                java.io.ByteArrayOutputStream uploaded = a.cloudUploads.get(c.param("hash"));
                if (uploaded == null || uploaded.size() != c.longParam("size", -1)) {
                    return badRequest("hash", new JSONObject().put("error", "not_exists").put("value", c.param("hash")));
                }
                a.cloud.computeIfAbsent(c.param("cloud_url"), k -> new ArrayList<>()).add(c.param("name"));
                return ok(new JSONObject().put("url", c.param("cloud_url")), a);
            }
        }
    }

    private Reply contacts(Call c, Mailbox.Account a, String p) throws JSONException {
        if (p.endsWith("/add")) {
            String email = c.param("email");
            if (email == null || !email.contains("@")) {
                return badRequest("email", new JSONObject().put("error", "invalid"));
            }
            a.addContact(email, c.param("name"));
        } else if (p.endsWith("/remove")) {
            for (String id : c.params("ids")) {
                a.contacts.values().removeIf(contact -> contact.id.equals(id));
            }
        }
        String query = p.endsWith("suggest") ? c.param("q", "").toLowerCase(Locale.ROOT) : "";
        JSONArray list = new JSONArray();
        for (Mailbox.Contact contact : a.contacts()) {
            if (contact.email.contains(query) || contact.name.toLowerCase(Locale.ROOT).contains(query)) {
                list.put(Wire.contact(contact).put("weight", weight(a, contact.email)));
            }
        }
        return ok(new JSONObject().put("contacts", list), a);
    }

    /** How many of the account's messages the address sent or received. */
    private static int weight(Mailbox.Account a, String email) {
        int weight = 0;
        synchronized (a.messages) {
            for (Mailbox.Message m : a.messages.values()) {
                if (m.from.equalsIgnoreCase(email) || m.to.contains(email) || m.cc.contains(email)) {
                    weight++;
                }
            }
        }
        return weight;
    }

    /** The notification groups the account's push settings hold ("key:state" filters), each under its place as id. */
    private static JSONArray pushGroups(Mailbox.Account a) throws JSONException {
        JSONArray list = new JSONArray();
        String filters = a.pushSettings.get("filters");
        if (filters != null && !filters.isEmpty()) {
            String[] groups = filters.split(",");
            for (int i = 0; i < groups.length; i++) {
                String[] group = groups[i].split(":", 2);
                list.put(new JSONObject().put("id", i + 1).put("type", group[0])
                        .put("state", group.length < 2 || Boolean.parseBoolean(group[1])));
            }
        }
        return list;
    }

    private static JSONArray helpers(Mailbox.Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Map<String, String>> helper : a.helpers.entrySet()) {
            list.put(new JSONObject(helper.getValue()).put("id", helper.getKey()));
        }
        return list;
    }

    /** Search by the request's fields: text, from, to, subject, folder, unread, flagged, attach, date_from, date_to. */
    private List<Mailbox.Message> search(Call c, Mailbox.Account a) {
        List<Mailbox.Message> found = new ArrayList<>();
        String folder = c.param("folder");
        for (Mailbox.Folder f : a.folders()) {
            if (folder == null ? f.id == Mailbox.SPAM || f.id == Mailbox.TRASH : !folder.equals(String.valueOf(f.id))) {
                continue;
            }
            if (!f.isOpenFor(c.token())) {
                continue;
            }
            for (Mailbox.Message m : a.inFolder(f.id)) {
                if (has(m.subject + " " + m.text + " " + m.html + " " + m.from + " " + m.fromName, c.param("text"))
                        && has(m.from + " " + m.fromName, c.param("from"))
                        && has(String.join(" ", m.to) + " " + String.join(" ", m.cc), c.param("to"))
                        && has(m.subject, c.param("subject"))
                        && (c.param("unread") == null || m.unread == c.bool("unread"))
                        && (c.param("flagged") == null || m.flagged == c.bool("flagged"))
                        && (c.param("attach") == null || m.attachments.isEmpty() != c.bool("attach"))
                        && m.date >= c.longParam("date_from", Long.MIN_VALUE)
                        && m.date <= c.longParam("date_to", Long.MAX_VALUE)) {
                    found.add(m);
                }
            }
        }
        found.sort((x, y) -> "asc".equalsIgnoreCase(c.param("sort_order")) ? Long.compare(x.date, y.date) : Long.compare(y.date, x.date));
        return found;
    }

    private static boolean has(String value, String part) {
        return part == null || value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- sign-in, registration, OAuth (registration, goauth)

    /** POST api/v1/auth/token: login+password, or grant_type=refresh_token with refresh_token. */
    private Reply signIn(Call c) throws JSONException {
        Mailbox.Account account;
        synchronized (mailbox) {
            if ("refresh_token".equals(c.param("grant_type"))) {
                account = mailbox.byRefreshToken(c.param("refresh_token"));
                if (account != null) {
                    account.issueTokens();
                }
            } else if (c.param("phone_token") != null) {
                // sign-in by a checked phone: the token names the phone, the login one of its accounts
                String phone = smsTokens.get(c.param("phone_token"));
                account = mailbox.account(c.param("login"));
                if (account == null || phone == null || !phone.equals(normalizePhone(account.phone))) {
                    account = null;
                } else {
                    account.issueTokens();
                }
            } else {
                account = mailbox.signIn(c.param("login"), nonNull(c.param("password")));
            }
        }
        if (account == null) {
            return json(Wire.envelope(403, new JSONObject().put("error", "invalid_credentials").put("code", 713), 0));
        }
        if (account.secondStep && c.param("password") != null && !secondStepsPassed.remove(account.login)) {
            // the password was right; the tokens come only after the second step on the service's page
            return json(Wire.envelope(200, new JSONObject().put("login", account.login)
                    .put("second_step_url", baseUrl() + "/auth/second_step?login=" + account.login), 0));
        }
        Reply reply = json(Wire.envelope(200, tokens(account), 0));
        reply.headers.put("Set-Cookie", "Mpop=" + account.mpopToken() + "; Path=/; HttpOnly");
        return reply;
    }

    /**
     * Sign-in by phone. sms/send (phone, voice): a new code goes to the phone ({@link #lastCode});
     * asking again within the wait is "rate_limit"; a phone without digits is "invalid".
     * sms/check (phone, code): the right code gives the accounts of that phone and a phone token
     * for auth/token; a wrong one is "invalid".
     */
    private Reply smsSignIn(Call c) throws JSONException {
        String phone = normalizePhone(c.param("phone"));
        if (phone.isEmpty()) {
            return badRequest("phone", new JSONObject().put("error", "invalid"));
        }
        long now = System.currentTimeMillis() / 1000;
        if (c.path.endsWith("/send")) {
            Long sent = smsSent.get(phone);
            JSONObject info = new JSONObject().put("phone", phone).put("length", CODE_LENGTH);
            if (sent != null && now - sent < SMS_WAIT) {
                return badRequest("phone", info.put("error", "rate_limit").put("wait", SMS_WAIT - (now - sent)));
            }
            smsSent.put(phone, now);
            sendCode(phone);
            mailbox.event("sms code " + phone + (c.bool("voice") ? " by call" : ""));
            return json(Wire.envelope(200, info.put("wait", SMS_WAIT), 0));
        }
        if (!smsSent.containsKey(phone) || !nonNull(c.param("code")).equals(lastCode(phone))) {
            return badRequest("code", new JSONObject().put("error", "invalid"));
        }
        JSONArray emails = new JSONArray();
        for (Mailbox.Account account : mailbox.accounts()) {
            if (phone.equals(normalizePhone(account.phone))) {
                emails.put(account.login);
            }
        }
        String token = UUID.randomUUID().toString();
        smsTokens.put(token, phone);
        return json(Wire.envelope(200, new JSONObject().put("emails", emails).put("token", token), 0));
    }

    private static String normalizePhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static JSONObject tokens(Mailbox.Account account) throws JSONException {
        return new JSONObject().put("login", account.login).put("access_token", account.accessToken())
                .put("refresh_token", account.refreshToken()).put("mpop", account.mpopToken()).put("expires_in", 3600);
    }

    /** cgi-bin/{path} with mob_json=1: an OAuth code for the account of the refresh token. */
    private Reply oauthCode(Call c) throws JSONException {
        Mailbox.Account account = mailbox.byRefreshToken(c.param("refresh_token"));
        if (account == null) {
            return json(new JSONObject().put("status", "fail").put("error", "invalid refresh_token"));
        }
        String code = UUID.randomUUID().toString();
        synchronized (oauthCodes) {
            oauthCodes.put(code, account.login);
        }
        return json(new JSONObject().put("status", "ok").put("code", code));
    }

    /** o/oauth2/token: exchanges a code (or a refresh token) for tokens. */
    private Reply oauthToken(Call c) throws JSONException {
        Mailbox.Account account;
        if ("refresh_token".equals(c.param("grant_type"))) {
            account = mailbox.byRefreshToken(c.param("refresh_token"));
        } else {
            synchronized (oauthCodes) {
                account = mailbox.account(oauthCodes.remove(nonNull(c.param("code"))));
            }
        }
        if (account == null) {
            return json(new JSONObject().put("error", "invalid_grant"));
        }
        return json(tokens(account).put("token_type", "Bearer"));
    }

    /** api/v1/user/exists[/phone]: whether the login is taken, and free alternatives. */
    private Reply userExists(Call c) throws JSONException {
        String first = c.param("name.first");
        String last = c.param("name.last");
        if (first == null || first.isEmpty()) {
            return badRequest("name.first", new JSONObject().put("error", "required"));
        }
        if (last == null || last.isEmpty()) {
            return badRequest("name.last", new JSONObject().put("error", "required"));
        }
        String domain = c.param("domain", "example.test");
        String login = c.param("login");
        String base = (first + "." + last).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "");
        JSONArray alternatives = new JSONArray();
        for (int i = 0; alternatives.length() < 3; i++) {
            String candidate = (i == 0 ? base : base + i) + "@" + domain;
            if (mailbox.account(candidate) == null) {
                alternatives.put(candidate);
            }
        }
        String email = login == null ? null : (login.contains("@") ? login : login + "@" + domain);
        JSONObject body = new JSONObject().put("alternatives", alternatives).put("exists", email != null && mailbox.account(email) != null);
        return json(Wire.envelope(200, body, 0).put("email", email == null ? JSONObject.NULL : email));
    }

    /** api/v1/user/signup: creates the account (domain, login, password, name.first, name.last). */
    private Reply signUp(Call c) throws JSONException {
        String login = nonNull(c.param("login")).toLowerCase(Locale.ROOT);
        String password = nonNull(c.param("password"));
        String email = login.contains("@") ? login : login + "@" + c.param("domain", "example.test");
        if (login.isEmpty()) {
            return badRequest("login", new JSONObject().put("error", "required"));
        }
        if (mailbox.account(email) != null) {
            return badRequest("login", new JSONObject().put("error", "exists"));
        }
        if (password.length() < 6) {
            return badRequest("password", new JSONObject().put("error", "invalid_weak"));
        }
        if (password.equalsIgnoreCase(login)) {
            return badRequest("password", new JSONObject().put("error", "invalid_like_username"));
        }
        Mailbox.Account account = mailbox.addAccount(email, password);
        account.firstName = c.param("name.first", "");
        account.lastName = c.param("name.last", "");
        return json(Wire.envelope(200, tokens(account).put("email", account.login), 0));
    }

    // ---------------------------------------------------------------- files, avatars, configuration

    private Mailbox.Attachment upload(Call c) {
        List<Mailbox.Attachment> files = c.files();
        if (!files.isEmpty()) {
            Mailbox.Attachment file = files.get(0);
            return mailbox.upload(file.name, file.contentType, file.data);
        }
        return mailbox.upload(c.param("filename", "file"), c.header("Content-Type"), c.body);
    }

    private Reply download(Call c, String id, boolean preview) {
        Mailbox.Attachment attachment = id == null ? null : mailbox.attachment(id);
        if (attachment == null || (preview && !attachment.contentType.startsWith("image/"))) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        if (attachment.etag().equals(c.header("If-None-Match"))) {
            return new Reply(304, null, new byte[0]);
        }
        Reply reply = new Reply(200, attachment.contentType, attachment.data);
        reply.headers.put("ETag", attachment.etag());
        reply.headers.put("Cache-Control", "max-age=3600");
        if (!preview) {
            reply.headers.put("Content-Disposition", "attachment; filename=\"" + attachment.name + "\"");
        }
        return reply;
    }

    /** adv/{id}: counts the ad's click and redirects (302) to where the ad leads; an unknown ad is 404. */
    private Reply adClick(String id) {
        String target;
        synchronized (adLinks) {
            target = adLinks.get(id);
        }
        if (target == null) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        mailbox.event("ad click " + id);
        Reply reply = new Reply(302, "text/plain", new byte[0]);
        reply.headers.put("Location", target);
        return reply;
    }

    /** pic?email=..&width=..: the account's avatar, or a square in a colour made from the address. */
    private Reply avatar(Call c) {
        String email = nonNull(c.param("email")).toLowerCase(Locale.ROOT);
        Mailbox.Account account = mailbox.account(email);
        int size = Math.min(512, Math.max(1, c.intParam("width", 1)));
        byte[] image = account != null && account.avatar != null ? account.avatar : Wire.image(email.hashCode(), size);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(image)) + "\"";
        if (etag.equals(c.header("If-None-Match"))) {
            return new Reply(304, null, new byte[0]);
        }
        Reply reply = new Reply(200, "image/png", image);
        reply.headers.put("ETag", etag);
        reply.headers.put("Cache-Control", "max-age=3600");
        if (account != null && account.avatar != null) {
            reply.headers.put("X-Icon_Type", "avatar");
        }
        return reply;
    }

    /** The configuration (mobile/{slot}): built from the accounts and the values a test set. */
    private JSONObject config() throws JSONException {
        JSONArray domains = new JSONArray();
        for (Mailbox.Account account : mailbox.accounts()) {
            boolean seen = false;
            for (int i = 0; i < domains.length(); i++) {
                seen |= domains.getString(i).equals(account.domain());
            }
            if (!seen) {
                domains.put(account.domain());
            }
        }
        JSONObject values = new JSONObject();
        synchronized (configValues) {
            for (Map.Entry<String, Object> entry : configValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject sections = new JSONObject();
        synchronized (configValues) {
            for (Map.Entry<String, Object> entry : configSections.entrySet()) {
                sections.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject config = new JSONObject().put("jsonname", "stand-in " + authority())
                .put("auth_flow", new JSONObject()
                        .put("smartlock", new JSONObject().put("enable", false))
                        .put("account_manager", new JSONObject().put("enable", true).put("domains", domains)))
                .put("config", values);
        for (java.util.Iterator<String> names = sections.keys(); names.hasNext(); ) {
            String name = names.next();
            config.put(name, sections.get(name));
        }
        if (providersInfo != null) {
            config.put("imap_redirect", providersInfo);
        }
        return config;
    }

    // ---------------------------------------------------------------- phone codes (server2)

    /** Registration token → {target, phone, code} of the call it was issued for. */
    private final Map<String, String[]> phoneTokens = new HashMap<>();
    /** Seconds before another sign-in code may go to the same phone. */
    public static final int SMS_WAIT = 60;
    /** Sign-in codes sent: phone (digits) to when (s). */
    private final Map<String, Long> smsSent = new java.util.concurrent.ConcurrentHashMap<>();
    /** Phone tokens of checked sign-in codes: token to phone. */
    private final Map<String, String> smsTokens = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * tokens/send issues a token for a call to a phone (target delete_account, check_phone or
     * change_phone), user/delete/code and user/phone/check one for a code sent to the account's
     * phone; the other paths check the code under a token issued for their target and
     * do the operation: user/phone/check/confirm answers a token proving the current phone,
     * user/phone/change (that token and a phone) issues a token for a code sent to the new phone,
     * user/phone/change/confirm binds the called phone to the account.
     */
    private Reply phoneCode(Call c, Mailbox.Account a, String p) throws JSONException {
        if (p.equals("user/phone/change")) {
            String[] checked = phoneTokens.remove(nonNull(c.param("reg_token.id")));
            if (checked == null || !checked[0].equals("phone_checked") || normalizePhone(c.param("phone")).isEmpty()) {
                return badRequest("reg_token", new JSONObject().put("error", "invalid"));
            }
            String token = UUID.randomUUID().toString();
            phoneTokens.put(token, new String[] {"change_phone", nonNull(c.param("phone")), sendCode(c.param("phone"))});
            return ok(new JSONObject().put("reg_token", new JSONObject()
                    .put("id", token).put("length", CODE_LENGTH).put("wait", 60)), a);
        }
        if (p.equals("tokens/send") || p.equals("user/delete/code") || p.equals("user/phone/check")) {
            String token = UUID.randomUUID().toString();
            String target = p.equals("tokens/send") ? nonNull(c.param("target"))
                    : p.equals("user/delete/code") ? "delete_account" : "check_phone";
            String phone = p.equals("tokens/send") ? nonNull(c.param("phone")) : a.phone;
            phoneTokens.put(token, new String[] {target, phone, sendCode(phone)});
            return ok(new JSONObject().put("reg_token", new JSONObject()
                    .put("id", token).put("length", CODE_LENGTH).put("wait", 60)), a);
        }
        String[] issued = phoneTokens.get(nonNull(c.param("reg_token.id")));
        String target = p.startsWith("user/delete") ? "delete_account"
                : p.startsWith("user/phone/check") ? "check_phone" : "change_phone";
        if (issued == null || !issued[0].equals(target)) {
            return badRequest("reg_token", new JSONObject().put("error", "invalid"));
        }
        if (!issued[2].equals(c.param("reg_token.value"))) {
            return badRequest("reg_token.value", new JSONObject().put("error", "invalid"));
        }
        phoneTokens.remove(nonNull(c.param("reg_token.id")));
        switch (p) {
            case "user/phone/change/confirm":
                a.phone = issued[1];
                a.touch();
                return ok(new JSONObject().put("phone", a.phone), a);
            case "user/phone/check/confirm":
                String checked = UUID.randomUUID().toString();
                phoneTokens.put(checked, new String[] {"phone_checked", a.phone});
                return ok(new JSONObject().put("token", checked), a);
            case "user/delete/confirm":
                mailbox.removeAccount(a);
                return json(Wire.envelope(200, new JSONObject(), 0));
            default:
                return ok(new JSONObject(), a);
        }
    }

    // ---------------------------------------------------------------- codes sent to phones, second sign-in step

    /** The digits of a code sent by SMS or call. */
    public static final int CODE_LENGTH = 4;
    private final java.util.Random random = new java.util.Random();
    /** The codes each phone (digits) received, by SMS or call, the last one last. */
    private final Map<String, List<String>> sentCodes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Logins whose second sign-in step passed: their next password sign-in gets the tokens. */
    private final java.util.Set<String> secondStepsPassed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Makes a new code (four digits, 1000 to 8999) and sends it to the phone. */
    private String sendCode(String phone) {
        String code = String.valueOf(1000 + random.nextInt(8000));
        sentCodes.computeIfAbsent(normalizePhone(phone), k -> Collections.synchronizedList(new ArrayList<>())).add(code);
        return code;
    }

    /** The last code the phone received, as the user reads it there; null when it received none. */
    public String lastCode(String phone) {
        List<String> codes = sentCodes.get(normalizePhone(phone));
        return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /**
     * The second sign-in step's page (auth/second_step?login=..): a code goes to the account's
     * phone and the page asks for it; posted back right (login, code), the page leads to
     * auth/second_step/done and the login's next password sign-in gets the tokens; a wrong code
     * shows the page again.
     */
    private Reply secondStep(Call c) {
        Mailbox.Account account = mailbox.account(c.param("login"));
        if (account == null || !account.secondStep) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        if (c.path.endsWith("/done")) {
            return new Reply(200, "text/html; charset=utf-8", "<p>Signed in</p>".getBytes(StandardCharsets.UTF_8));
        }
        if ("POST".equals(c.method) && nonNull(c.param("code")).equals(lastCode(account.phone))) {
            secondStepsPassed.add(account.login);
            Reply reply = new Reply(302, "text/plain", new byte[0]);
            reply.headers.put("Location", baseUrl() + "/auth/second_step/done?login=" + account.login);
            return reply;
        }
        if (!"POST".equals(c.method)) {
            sendCode(account.phone);
        }
        String page = "<form method=\"post\" action=\"/auth/second_step\"><input type=\"hidden\" name=\"login\" value=\""
                + account.login + "\"><p>" + ("POST".equals(c.method) ? "Wrong code. " : "")
                + "Type the code sent to your phone</p><input name=\"code\"><input type=\"submit\"></form>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private Reply ok(Object body, Mailbox.Account a) throws JSONException {
        return json(Wire.envelope(200, body, a.lastModified()));
    }

    /** A 400 with the field error both at the top level and under body, as the callers read either. */
    private static Reply badRequest(String field, JSONObject error) throws JSONException {
        JSONObject errors = new JSONObject().put(field, error);
        return json(Wire.envelope(400, errors, 0).put(field, error));
    }

    private static Reply json(Object json) {
        return new Reply(200, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static List<String> addresses(String list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String part : list.split("[,;]")) {
                String address = part.replaceAll(".*<([^>]*)>.*", "$1").trim().toLowerCase(Locale.ROOT);
                if (!address.isEmpty()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    private static List<Mailbox.Message> messages(Mailbox.Account a, List<String> ids) {
        List<Mailbox.Message> result = new ArrayList<>();
        for (String id : ids) {
            Mailbox.Message m = a.message(id);
            if (m != null) {
                result.add(m);
            }
        }
        return result;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    /** A request as the server received it: method, path, query and form parameters, headers. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query parameters, then form parameters. */
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        private Request(Call call) {
            method = call.method;
            path = call.path;
            call.queryParams.forEach((name, values) -> params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
            call.form.forEach((name, values) -> params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
            call.exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, new ArrayList<>(values)));
        }

        /** The first value of a parameter, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** An HTTP answer. */
    private static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One request: path, query and form parameters, cookies, body and multipart files. */
    private static final class Call {
        final String method;
        final String path;
        final String query;
        final byte[] body;
        final Map<String, List<String>> form;
        private final Map<String, List<String>> queryParams;
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
            query = exchange.getRequestURI().getRawQuery();
            queryParams = parse(query);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            String type = nonNull(header("Content-Type"));
            form = type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : multipartFields(type);
        }

        /** The text fields of a multipart form (its parts without a file name). */
        private Map<String, List<String>> multipartFields(String type) {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            int at = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || at < 0) {
                return fields;
            }
            String separator = "--" + type.substring(at + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(separator))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                if (headers.contains("filename=") || !headers.matches("(?s).*name=\"[^\"]*\".*")) {
                    continue;
                }
                String value = part.substring(headersEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
            return fields;
        }

        private static Map<String, List<String>> parse(String encoded) {
            Map<String, List<String>> params = new LinkedHashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
            return params;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A form value wins over a query value of the same name. */
        String param(String name) {
            List<String> values = form.containsKey(name) ? form.get(name) : queryParams.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value == null ? fallback : value;
        }

        /** All values of a list parameter: repeated, "name[]", comma-separated or a JSON array. */
        List<String> params(String name) {
            List<String> raw = new ArrayList<>();
            for (Map<String, List<String>> source : Arrays.asList(queryParams, form)) {
                raw.addAll(source.getOrDefault(name, Collections.emptyList()));
                raw.addAll(source.getOrDefault(name + "[]", Collections.emptyList()));
            }
            List<String> values = new ArrayList<>();
            for (String value : raw) {
                for (String part : value.replaceAll("[\\[\\]\"]", "").split(",")) {
                    if (!part.trim().isEmpty()) {
                        values.add(part.trim());
                    }
                }
            }
            return values;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        long longParam(String name, long fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }

        boolean bool(String name) {
            String value = nonNull(param(name)).toLowerCase(Locale.ROOT);
            return value.equals("1") || value.equals("true") || value.equals("on") || value.equals("yes");
        }

        /** The session token: the token or access_token parameter, a Bearer header, else the Mpop cookie. */
        String token() {
            String token = param("token") != null ? param("token") : param("access_token");
            String authorization = nonNull(header("Authorization"));
            if (token == null && authorization.startsWith("Bearer ")) {
                token = authorization.substring("Bearer ".length()).trim();
            }
            if (token != null) {
                return token;
            }
            for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("Mpop")) {
                        return pair[1];
                    }
                }
            }
            return null;
        }

        /** The file parts of a multipart/form-data body. */
        List<Mailbox.Attachment> files() {
            List<Mailbox.Attachment> files = new ArrayList<>();
            String type = nonNull(header("Content-Type"));
            int at = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || at < 0) {
                return files;
            }
            byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String separator = new String(boundary, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(separator))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                if (name.equals(headers)) {
                    continue;
                }
                String partType = headers.matches("(?is).*content-type:\\s*([^\\r\\n]+).*")
                        ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : null;
                files.add(new Mailbox.Attachment("", name, partType, content.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return files;
        }
    }
}
