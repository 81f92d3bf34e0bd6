// Stand-in for the school login portal and the help pages the app shows in its WebViews, used for
// runs and tests on this machine: plain HTML the server generates.
package edu.evralix.android.apps.traveler.stub.server;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.stub.server.BackendServer.Reply;
import edu.evralix.android.apps.traveler.stub.server.BackendServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import static edu.evralix.android.apps.traveler.stub.server.Store.stamp;
import static edu.evralix.android.apps.traveler.stub.server.Store.str;

/**
 * portal/default.aspx: GET shows a sign-in form (ExternalLoginActivity opens it with userguid,
 * loginguid, appguid, appversion, pid); POST answers a page whose script calls the activity's
 * "Android" bridge: handleLogin(userGuid, loginGuid, userName, userRole, userSchool, lastSyncDate,
 * appGUID) with the school account's guid (the same for the same school and name), after recording
 * it on the app user's person row (isBSUUser, syncUserGuid), or handleError(message) for an empty
 * name or a cancel. home/helpguides[/topic]: the help page.
 */
final class Pages {
    private Pages() {
    }

    static void register(BackendServer s, Store store) {
        s.route("GET", "portal/default.aspx", r -> Reply.html(form(r, "")));
        s.route("POST", "portal/default.aspx", r -> Reply.html(signIn(r, store)));
        s.route("GET", "home/helpguides", r -> Reply.html(help("")));
        s.route("GET", "home/helpguides/{topic}", r -> Reply.html(help(r.vars.get("topic"))));
    }

    private static String form(Req r, String error) {
        String action = "default.aspx?" + query(r, "userguid", "loginguid", "appguid", "appversion", "pid");
        return page("School sign-in",
                (error.isEmpty() ? "" : "<p class=err>" + esc(error) + "</p>")
                        + "<form method=post action=\"" + esc(action) + "\">"
                        + "<label>User name <input name=userName autocomplete=username></label>"
                        + "<label>Password <input name=password type=password></label>"
                        + "<label>School <input name=school value=\"Main Campus\"></label>"
                        + "<label>Role <select name=role><option>Student</option><option>Faculty</option><option>Staff</option></select></label>"
                        + "<button type=submit id=signin>Sign in</button> "
                        + "<button type=button id=cancel onclick=\"if(window.Android)Android.handleError('Sign-in cancelled')\">Cancel</button>"
                        + "</form>");
    }

    private static String signIn(Req r, Store store) {
        String name = r.param("userName", "").trim(), school = r.param("school", "").trim(), role = r.param("role", "Student");
        String loginGuid = r.param("loginguid", ""), appUser = r.param("userguid", ""), app = r.param("appguid", "");
        if (name.isEmpty())
            return page("School sign-in", "<p class=err>User name is required.</p>"
                    + "<script>if(window.Android)Android.handleError('User name is required');</script>");
        String account = UUID.nameUUIDFromBytes(("school|" + school + "|" + name).toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)).toString();
        if (!loginGuid.isEmpty() && !appUser.isEmpty() && store.userOfLogin(loginGuid) == null) store.addLogin(loginGuid, appUser);
        JsonObject person = store.get("person", appUser); // the link, as the app reads it at its next start
        if (person != null) {
            person.addProperty("isBSUUser", true);
            person.addProperty("syncUserGuid", account);
            store.putModel("person", person);
        }
        long last = 0; // the latest change among the school account's rows
        for (String type : Store.GUID.keySet())
            for (JsonObject row : store.raws(type))
                if (account.equals(str(row, "userGuid")) || account.equals(str(row, "ownerUserGuid"))) last = Math.max(last, stamp(row));
        String lastSync = last > 0 ? Long.toString(last) : "";
        String call = "Android.handleLogin(" + js(account) + "," + js(loginGuid) + "," + js(name) + "," + js(role) + ","
                + js(school) + "," + js(lastSync) + "," + js(app) + ")";
        return page("Signed in", "<p>Signed in as <b>" + esc(name) + "</b> (" + esc(role) + ", " + esc(school) + ").</p>"
                + "<p>Account <code id=account>" + esc(account) + "</code></p>"
                + "<script>if(window.Android)" + call + ";</script>");
    }

    private static String help(String topic) {
        String[][] topics = {
                {"trips", "Trips", "Create a trip with its dates and place, then invite fellow travelers to it."},
                {"paths", "Paths", "Record a path from the trip screen; pause and resume it from the notification."},
                {"media", "Photos, notes and more", "Add photos, videos, audio clips, notes, sketches and map markers to a trip or path."},
                {"sync", "Sync", "Sign in and turn sync on in Settings to keep trips on all your devices and share media."},
                {"tours", "Tours", "Explore nearby organizations: their tours, places, events and tour maps."},
                {"backup", "Backup", "Back up and restore the app's database from Settings."}};
        StringBuilder b = new StringBuilder("<ul>");
        for (String[] t : topics)
            if (topic.isEmpty() || topic.equals(t[0]))
                b.append("<li id=").append(t[0]).append("><h2><a href=\"/home/helpguides/").append(t[0]).append("\">")
                        .append(t[1]).append("</a></h2><p>").append(t[2]).append("</p></li>");
        return page("Help guides", b.append("</ul>").toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:1em}label{display:block;margin:.5em 0}"
                + ".err{color:#b00}</style></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String query(Req r, String... names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            if (b.length() > 0) b.append('&');
            try {
                b.append(n).append('=').append(java.net.URLEncoder.encode(r.param(n, ""), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JavaScript string literal, safe inside a script element. */
    static String js(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('\'').toString();
    }
}
