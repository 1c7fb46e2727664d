// Stands in for the app's PHP web API (SERVER_URL/apps/books/{tr|en}/dbf/*.php) and its image folders, over H2.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request whose path matches API from a handler picked by endpoint name, run on one of
 * two in-memory H2 databases built from schema.sql and seed.sql with {BASE} set to the server's
 * URL. Query and form-body parameters merge into one map, and empty or "null" values bind as SQL
 * NULL. Handlers answer JSON of string-valued rows or short strings such as "ok", "exists" or a
 * generated key. Unknown endpoints get 404 and endpoints in failing get 500, both with no body,
 * while a thrown exception answers "error". Other paths return uploaded image bytes or
 * placeholder.png, and ensureStarted starts one server per JVM.
 */
public class Backend {

    interface Handler {
        String handle(Connection db, Map<String, String> p) throws Exception;
    }

    static final Pattern API = Pattern.compile("/apps/books/(tr|en)/dbf/(\\w+)\\.php");
    // ?1 is the asking user, ?2 the asking device (guests' likes have no UserID).
    static final String OWNER = "COALESCE(L.UserID=?1, L.UserID IS NULL AND L.DevID=?2)";
    static final String BOOKS = "SELECT B.ID, B.ID BookID, B.Name, B.Name BookName, B.Year, B.AuthorID, A.Name AuthorName, A.Name Author, "
            + count(1, "B.ID") + " LikeCount, " + count(1, "B.ID") + " FavCount, " + liked(1, "B.ID") + " isLiked, " + liked(1, "B.ID") + " IsFav"
            + " FROM book B JOIN author A ON A.ID=B.AuthorID";
    static final String AUTHORS = "SELECT A.ID, A.ID AuthorID, A.Name, COALESCE(A.Info, '') info, " + count(3, "A.ID") + " LikeCount, "
            + count(3, "A.ID") + " FavCount, " + count(3, "A.ID") + " favCount, " + liked(3, "A.ID") + " isLiked, " + liked(3, "A.ID") + " IsFav, "
            + liked(3, "A.ID") + " isFav FROM author A";
    static final String QUOTES = "SELECT Q.ID QuoteID, Q.ID QID, Q.Text, Q.BookID, B.Name BookName, B.Name, B.AuthorID, A.Name AuthorName, Q.AddUserID, "
            + "Q.AddUserID UserID, U.Username AddUserName, U.Username, U.Username UserName, COALESCE(U.Image, '') UserImage, COALESCE(U.Image, '') Image, "
            + "U.FirebaseID, Q.AddDate, " + count(2, "Q.ID") + " LikeCount, " + count(2, "Q.ID") + " Count, " + liked(2, "Q.ID") + " isLiked, "
            + liked(2, "Q.ID") + " IsLiked FROM quote Q JOIN book B ON B.ID=Q.BookID JOIN author A ON A.ID=B.AuthorID LEFT JOIN users U ON U.ID=Q.AddUserID";
    static final String POSTS = "SELECT P.ID PostID, P.UserID, P.Created DateTime, P.Text, COALESCE(P.ImageURL, '') ImageURL, " + count(4, "P.ID")
            + " LikeCount, U.Username, COALESCE(U.Image, '') UserImageURL, (SELECT MAX(L.Created) FROM likes L WHERE L.ObjType=4 AND L.ObjID=P.ID"
            + " AND L.UserID=?1) UserLiked, U.FirebaseID FROM post P JOIN users U ON U.ID=P.UserID";
    static final String USERS = "SELECT U.ID, U.ID UserID, U.Username, U.Username UserName, COALESCE(U.Image, '') Image, COALESCE(U.Image, '') ImageURL,"
            + " U.FirebaseID, CASE WHEN EXISTS(SELECT 1 FROM follow F WHERE F.Follower=?1 AND F.Following=U.ID) THEN '1' ELSE '0' END isFollow FROM users U";
    static final String PROFILE = "SELECT U.ID, U.Username, U.FirebaseID, U.Mail, COALESCE(U.Image, '') Image, U.Location, U.Birthday, U.Instagram,"
            + " Q.BookID BioBookID, U.BioQuoteID, B.Name BioBookName, Q.Text BioText, COALESCE(U.MessageRestriction, 0) MessageRestriction,"
            + " (SELECT COUNT(*) FROM comment C WHERE C.UserID=?1) commentCount, (SELECT COUNT(*) FROM follow F WHERE F.Following=?1) followersCount,"
            + " (SELECT COUNT(*) FROM follow F WHERE F.Follower=?1) followingCount, " + mine(3) + " authorsCount, " + mine(2) + " quotesCount, "
            + mine(1) + " booksCount, (SELECT COUNT(*) FROM quote Q2 WHERE Q2.AddUserID=?1) addQuotesCount,"
            + " (SELECT COUNT(*) FROM post P WHERE P.UserID=?1) postsCount, " + mine(4) + " favPostsCount,"
            + " CASE WHEN EXISTS(SELECT 1 FROM follow F WHERE F.Follower=?3 AND F.Following=?1) THEN '1' ELSE '0' END isFollowing,"
            + " CASE WHEN EXISTS(SELECT 1 FROM follow F WHERE F.Follower=?1 AND F.Following=?3) THEN '1' ELSE '0' END isFollowed"
            + " FROM SYSTEM_RANGE(1, 1) LEFT JOIN users U ON U.ID=?1 LEFT JOIN quote Q ON Q.ID=U.BioQuoteID LEFT JOIN book B ON B.ID=Q.BookID";
    static final String TIMELINE = "SELECT E.*, U.Username UserName, COALESCE(U.Image, '') Image, U.FirebaseID,"
            + " GREATEST(0, DATEDIFF(SECOND, E.Date, LOCALTIMESTAMP)) TimeDiff, U2.Username UserName2, COALESCE(U2.Image, '') Image2, U2.FirebaseID FirebaseID2 FROM ("
            + "SELECT C.UserID, C.ID ObjectID, C.Created Date, 'COMMENT' Action, C.BookID, B.Name BookName, C.Comment, NULL Text, NULL Name, NULL AuthorID"
            + " FROM comment C JOIN book B ON B.ID=C.BookID"
            + " UNION ALL SELECT Follower, Following, Created, 'FOLLOW', NULL, NULL, NULL, NULL, NULL, NULL FROM follow"
            + " UNION ALL SELECT L.UserID, L.ObjID, L.Created, 'LIKE_QUOTE', Q.BookID, NULL, NULL, Q.Text, NULL, NULL FROM likes L JOIN quote Q ON L.ObjType=2 AND Q.ID=L.ObjID"
            + " UNION ALL SELECT L.UserID, L.ObjID, L.Created, 'LIKE_BOOK', B.ID, NULL, NULL, NULL, B.Name, NULL FROM likes L JOIN book B ON L.ObjType=1 AND B.ID=L.ObjID"
            + " UNION ALL SELECT L.UserID, L.ObjID, L.Created, 'LIKE_AUTHOR', NULL, NULL, NULL, NULL, A.Name, A.ID FROM likes L JOIN author A ON L.ObjType=3 AND A.ID=L.ObjID"
            + " UNION ALL SELECT AddUserID, ID, AddDate, 'ADD_QUOTE', BookID, NULL, NULL, Text, NULL, NULL FROM quote"
            + ") E JOIN users U ON U.ID=E.UserID LEFT JOIN users U2 ON E.Action='FOLLOW' AND U2.ID=E.ObjectID WHERE 1=1";
    static final String[] KINDS = {BOOKS, QUOTES, AUTHORS, POSTS}, KIND_IDS = {"B.ID", "Q.ID", "A.ID", "P.ID"};
    static final String[] FIND = {BOOKS + " WHERE LOCATE(?3, LOWER(B.Name || ' ' || A.Name)) > 0 ORDER BY LikeCount DESC, B.ID",
            QUOTES + " WHERE LOCATE(?3, LOWER(Q.Text)) > 0 ORDER BY LikeCount DESC, Q.ID", USERS + " WHERE LOCATE(?3, LOWER(U.Username)) > 0 ORDER BY U.Username"};

    /** Endpoints (such as "set_like_fav") that a test has taken down: they store nothing and answer HTTP 500 with no body, as a failing server does. */
    public static final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    final Map<String, Connection> dbs = new HashMap<>();
    final Map<String, Handler> api = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final byte[] placeholder;
    final String base;

    public static String ensureStarted() {
        synchronized (System.getProperties()) {
            String url = System.getProperty("kitapsozleri.server");
            if (url == null)
                System.setProperty("kitapsozleri.server", url = start(0));
            return url;
        }
    }

    public static String start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            Backend backend = new Backend("http://127.0.0.1:" + server.getAddress().getPort());
            server.createContext("/", backend::serve);
            // The server's thread takes this daemon's kind, so it never keeps a test run alive.
            Thread thread = new Thread(server::start);
            thread.setDaemon(true);
            thread.start();
            thread.join();
            return backend.base;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    Backend(String base) throws Exception {
        this.base = base;
        placeholder = resource("placeholder.png");
        for (String lang : new String[] {"tr", "en"}) {
            Connection db = new org.h2.Driver().connect("jdbc:h2:mem:" + base.replaceAll("\\D", "") + lang
                    + ";DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=YEAR", new Properties());
            String script = new String(resource("schema.sql"), StandardCharsets.UTF_8) + new String(resource("seed.sql"), StandardCharsets.UTF_8);
            try (Statement st = db.createStatement()) {
                for (String sql : script.replace("{BASE}", base).split(";\\s*\\n"))
                    if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty())
                        st.execute(sql);
            }
            dbs.put(lang, db);
        }

        api.put("get_single_book_info", (db, p) -> {
            Object[] a = {p.get("userid"), p.get("devid"), p.get("bookid"), p.get("from"), p.get("count")};
            JsonObject book = new JsonObject();
            book.add("book_header", rows(db, BOOKS + " WHERE B.ID=?3", a).get(0));
            book.add("quotes", rows(db, QUOTES + " WHERE Q.BookID=?3 ORDER BY " + (String.valueOf(p.get("orderby")).contains("AddDate")
                    ? "Q.AddDate DESC, Q.ID DESC" : "LikeCount DESC, Q.ID") + " LIMIT ?5 OFFSET ?4", a));
            book.add("quotes_liked", rows(db, "SELECT L.ObjID QuoteID FROM likes L JOIN quote Q ON L.ObjType=2 AND Q.ID=L.ObjID WHERE Q.BookID=?3 AND "
                    + OWNER, a));
            JsonArray data = new JsonArray();
            data.add(book);
            return json("book_data", data);
        });
        api.put("get_comment_count", (db, p) -> one(db, "SELECT COUNT(*) FROM comment WHERE BookID=?1", p.get("bookid")));
        api.put("get_authors", (db, p) -> json("authors", rows(db, AUTHORS + " ORDER BY A.Name", p.get("userid"), p.get("devid"))));
        api.put("get_books_by_authorid", (db, p) -> json("book_data", rows(db, BOOKS + " WHERE B.AuthorID=?3 ORDER BY B.Name", null, null, p.get("authorid"))));
        api.put("get_author_fav_count", (db, p) -> json("author_fav", rows(db, AUTHORS + " WHERE A.ID=?3", p.get("userid"), p.get("devid"), p.get("authorid"))));
        api.put("get_recent_books", (db, p) -> json("books", rows(db, BOOKS + " ORDER BY B.AddDate DESC, B.ID DESC LIMIT ?4 OFFSET ?3",
                null, null, p.get("from"), p.get("count"))));

        api.put("set_new_quote", (db, p) -> ok(run(db, "INSERT INTO quote(AddUserID, Text, BookID) VALUES(?1, ?2, ?3)", p.get("userid"), p.get("quote"), p.get("bookid"))));
        api.put("delete_quote", (db, p) -> ok(run(db, "DELETE FROM likes WHERE ObjType=2 AND ObjID=?1", p.get("quoteid"))
                + run(db, "UPDATE users SET BioQuoteID=NULL WHERE BioQuoteID=?1", p.get("quoteid")) + run(db, "DELETE FROM quote WHERE ID=?1", p.get("quoteid"))));
        api.put("set_bio", (db, p) -> ok(run(db, "UPDATE users SET BioQuoteID=?2 WHERE ID=?1", p.get("userid"), p.get("quoteid"))));
        api.put("get_recent_quotes", (db, p) -> json("quote_info", rows(db, QUOTES + " ORDER BY Q.AddDate DESC, Q.ID DESC LIMIT ?4 OFFSET ?3",
                p.get("userid"), p.get("devid"), p.get("from"), p.get("count"))));
        api.put("get_single_quote", (db, p) -> json("quote_info", rows(db, QUOTES + " WHERE Q.ID=?3", p.get("userid"), p.get("devid"), p.get("quoteid"))));
        api.put("get_quote_info", api.get("get_single_quote"));
        api.put("get_user_quotes_new", (db, p) -> json("quotes", rows(db, QUOTES + " WHERE Q.AddUserID=?3 ORDER BY Q.AddDate DESC, Q.ID DESC LIMIT ?5 OFFSET ?4",
                p.get("myuserid"), null, p.get("userid"), p.get("from"), p.get("count"))));
        api.put("set_belonging", (db, p) -> {
            Object[] a = {p.get("quoteid"), p.get("userid"), p.get("type")};
            if (!one(db, "SELECT COUNT(*) FROM belonging WHERE QuoteID=?1 AND UserID=?2 AND Type=?3", a).equals("0"))
                return "exists";
            return ok(run(db, "INSERT INTO belonging(QuoteID, UserID, Type) VALUES(?1, ?2, ?3)", a));
        });

        api.put("set_like_fav", (db, p) -> {
            Object[] a = {p.get("userid"), p.get("devid"), p.get("objtype"), p.get("objid")};
            run(db, "DELETE FROM likes L WHERE ObjType=?3 AND ObjID=?4 AND " + OWNER, a);
            if ("1".equals(p.get("liketype")))
                run(db, "INSERT INTO likes(UserID, DevID, ObjType, ObjID) VALUES(?1, ?2, ?3, ?4)", a);
            return one(db, "SELECT COUNT(*) FROM likes WHERE ObjType=?3 AND ObjID=?4", a);
        });
        api.put("get_trending", (db, p) -> {
            int kind = Integer.parseInt(p.get("type")) - 1;
            return json(new String[] {"fav_books", "fav_quotes", "fav_authors"}[kind], rows(db, KINDS[kind] + " ORDER BY LikeCount DESC, " + KIND_IDS[kind]
                    + " LIMIT ?4 OFFSET ?3", p.get("userid"), p.get("devid"), p.get("from"), p.get("count")));
        });
        api.put("get_favorites", (db, p) -> {
            int kind = Integer.parseInt(p.get("type")) - 1;
            return json(new String[] {"fav_books", "fav_quotes", "fav_authors", "fav_posts"}[kind], rows(db, KINDS[kind] + " JOIN likes O ON O.ObjType="
                    + (kind + 1) + " AND O.ObjID=" + KIND_IDS[kind] + " AND COALESCE(O.UserID=?3, O.UserID IS NULL AND O.DevID=?2)"
                    + " ORDER BY O.Created DESC LIMIT ?5 OFFSET ?4", p.get("myuserid"), p.get("devid"), p.get("userid"), p.get("from"), p.get("count")));
        });
        api.put("get_likers", (db, p) -> json("likers", rows(db, "SELECT L.Created DateTime, U.ID UserID, L.ObjID ObjectID, U.FirebaseID, U.Mail, U.Username,"
                + " COALESCE(U.Image, '') Image FROM likes L JOIN users U ON U.ID=L.UserID WHERE L.ObjType=?1 AND L.ObjID=?2 ORDER BY L.Created DESC"
                + " LIMIT ?4 OFFSET ?3", p.get("type"), p.get("objectID"), p.get("from"), p.get("count"))));

        api.put("get_comments", (db, p) -> json("comments", rows(db, "SELECT C.ID, C.Created DateTime, C.BookID, COALESCE(C.DevID, '') DeviceID, C.Comment,"
                + " C.Author, C.UserID, COALESCE(U.Username, '') Username, COALESCE(U.Image, '') Image, U.FirebaseID FROM comment C"
                + " LEFT JOIN users U ON U.ID=C.UserID WHERE C.BookID=?1 ORDER BY C.Created DESC, C.ID DESC LIMIT ?3 OFFSET ?2",
                p.get("bookid"), p.get("from"), p.get("count"))));
        api.put("set_comment", (db, p) -> p.getOrDefault("comment", "").isEmpty() ? "error" : run(db, "INSERT INTO comment(DevID, BookID, Comment, Author, UserID)"
                + " VALUES(?1, ?2, ?3, COALESCE(?4, ''), COALESCE(?5, 0))", p.get("devid"), p.get("bookid"), p.get("comment"), p.get("authors"), p.get("userid")));
        api.put("delete_comment", (db, p) -> ok(run(db, "DELETE FROM comment WHERE ID=?1", p.get("comid"))));
        api.put("get_user_comments", (db, p) -> json("comments", rows(db, "SELECT C.BookID, B.Name, C.Comment FROM comment C JOIN book B ON B.ID=C.BookID"
                + " WHERE C.UserID=?1 ORDER BY C.Created DESC, C.ID DESC", p.get("userid"))));

        api.put("get_recent_posts", (db, p) -> json("posts", rows(db, POSTS + " WHERE P.UserID NOT IN (SELECT Blocked FROM block WHERE Blocker=?1 AND Type=1)"
                + " ORDER BY P.Created DESC, P.ID DESC LIMIT ?3 OFFSET ?2", p.get("myuserid"), p.get("from"), p.get("count"))));
        api.put("get_user_posts", (db, p) -> json("posts", rows(db, POSTS + " WHERE P.UserID=?2 ORDER BY P.Created DESC, P.ID DESC LIMIT ?4 OFFSET ?3",
                p.get("myuserid"), p.get("userid"), p.get("from"), p.get("count"))));
        api.put("set_new_post", (db, p) -> ok(run(db, "INSERT INTO post(UserID, Text) VALUES(?1, ?2)", p.get("userid"), p.get("text"))));
        api.put("delete_post", (db, p) -> ok(run(db, "DELETE FROM likes WHERE ObjType=4 AND ObjID=?1", p.get("postid"))
                + run(db, "DELETE FROM post WHERE ID=?1", p.get("postid"))));
        api.put("set_block", (db, p) -> {
            Object[] a = {p.get("blocker"), p.get("blocked"), p.get("type")};
            run(db, "DELETE FROM block WHERE Blocker=?1 AND Blocked=?2 AND Type=?3", a);
            return ok("1".equals(p.get("operation")) ? run(db, "INSERT INTO block(Blocker, Blocked, Type) VALUES(?1, ?2, ?3)", a) : "");
        });
        api.put("get_posts_blocked_users", (db, p) -> json("users", rows(db, USERS + " JOIN block K ON K.Blocked=U.ID AND K.Blocker=?1 AND K.Type=1"
                + " ORDER BY U.Username LIMIT ?3 OFFSET ?2", p.get("userid"), p.get("from"), p.get("count"))));

        api.put("search2", (db, p) -> {
            int kind = Integer.parseInt(p.get("type")) - 1;
            return json(new String[] {"books", "quotes", "users"}[kind], rows(db, FIND[kind] + " LIMIT ?5 OFFSET ?4",
                    p.get("userid"), null, p.get("searchtext"), p.get("from"), p.get("count")));
        });
        api.put("get_search_page_data", (db, p) -> {
            int page = Integer.parseInt(p.get("page")), users = Integer.parseInt(p.get("count_user")), authors = Integer.parseInt(p.get("count_author"));
            int books = Integer.parseInt(p.get("count_book")), searches = Integer.parseInt(p.get("count_search"));
            JsonObject data = new JsonObject();
            data.add("users", rows(db, USERS + " WHERE COALESCE(U.ID<>?1, TRUE) ORDER BY (SELECT COUNT(*) FROM follow F WHERE F.Following=U.ID) DESC, U.ID"
                    + " LIMIT ?3 OFFSET ?2", p.get("userid"), page * users, users));
            data.add("authors", rows(db, AUTHORS + " ORDER BY LikeCount DESC, A.ID LIMIT ?4 OFFSET ?3", null, null, page * authors, authors));
            data.add("books", rows(db, BOOKS + " ORDER BY LikeCount DESC, B.ID LIMIT ?4 OFFSET ?3", null, null, page * books, books));
            data.add("searches", rows(db, "SELECT Text, Count FROM search ORDER BY Count DESC, Text LIMIT ?2 OFFSET ?1", page * searches, searches));
            return data.toString();
        });
        api.put("set_search_count", (db, p) -> ok(run(db, "MERGE INTO search S USING (SELECT CAST(?1 AS VARCHAR) T) N ON S.Text=N.T"
                + " WHEN MATCHED THEN UPDATE SET Count=Count+1 WHEN NOT MATCHED THEN INSERT VALUES(N.T, 1)", p.get("text"))));

        api.put("sign_in2", (db, p) -> {
            String id = one(db, "SELECT MIN(ID) FROM users WHERE Mail=?1 OR FirebaseID=?2", p.get("mail"), p.get("fbid"));
            if (id == null)
                return "new#" + run(db, "INSERT INTO users(Mail, FirebaseID, Username, Image, SignIns, LastSignIn) VALUES(?1, ?2, ?3, COALESCE(?4, ''), 1, LOCALTIMESTAMP)",
                        p.get("mail"), p.get("fbid"), p.get("username"), p.get("image"));
            run(db, "UPDATE users SET FirebaseID=COALESCE(?2, FirebaseID), Image=COALESCE(NULLIF(Image, ''), ?3, ''), SignIns=SignIns+1, LastSignIn=LOCALTIMESTAMP"
                    + " WHERE ID=?1", id, p.get("fbid"), p.get("image"));
            return "existing#" + id + "#" + one(db, "SELECT Username || '#' || Image FROM users WHERE ID=?1", id);
        });
        api.put("get_user_info_counts", (db, p) -> json("profileData", rows(db, PROFILE, p.get("userid"), p.get("devid"), p.get("follower"))));
        api.put("set_username", (db, p) -> taken(db, p.get("userid"), p.get("username")) ? "exists"
                : ok(run(db, "UPDATE users SET Username=?2 WHERE ID=?1", p.get("userid"), p.get("username"))));
        api.put("update_user_info", (db, p) -> taken(db, p.get("userid"), p.get("username")) ? "exists"
                : ok(run(db, "UPDATE users SET Username=COALESCE(?2, Username), Birthday=?3, Location=?4, Instagram=?5 WHERE ID=?1",
                p.get("userid"), p.get("username"), p.get("birthday"), p.get("location"), p.get("instagram"))));
        api.put("delete_image", (db, p) -> ok(run(db, "UPDATE users SET Image='' WHERE ID=?1", p.get("userId"))));
        api.put("get_follow", (db, p) -> json("followData", rows(db, USERS + " JOIN follow F ON " + ("FOLLOWERS".equals(p.get("type"))
                ? "F.Follower=U.ID AND F.Following=?2" : "F.Following=U.ID AND F.Follower=?2") + " ORDER BY F.Created DESC", p.get("signin_userId"), p.get("userid"))));
        api.put("set_follow", (db, p) -> {
            Object[] a = {p.get("follower"), p.get("following")};
            run(db, "DELETE FROM follow WHERE Follower=?1 AND Following=?2", a);
            if ("insert".equals(p.get("command")))
                run(db, "INSERT INTO follow(Follower, Following) VALUES(?1, ?2)", a);
            return one(db, "SELECT COUNT(*) FROM follow WHERE Follower=?1 AND Following=?2", a);
        });
        api.put("send_follow_notify", (db, p) -> ok(run(db, "INSERT INTO push(Target, Title, Body, Sender) VALUES(?1, ?2, ?3, ?4)",
                p.containsKey("fbid") ? p.get("fbid") : p.get("userid"), p.get("title"), p.get("body"), p.get("senderfbid"))));
        api.put("send_message_notify", api.get("send_follow_notify"));
        api.put("get_message_settings", (db, p) -> one(db, "SELECT COALESCE(MAX(MessageRestriction), 0) FROM users WHERE ID=?1", p.get("userid")));
        api.put("set_message_restriction", (db, p) -> ok(run(db, "UPDATE users SET MessageRestriction=?2 WHERE ID=?1", p.get("userid"), p.get("type"))));
        api.put("get_time_line3", (db, p) -> json("time_line", rows(db, TIMELINE
                + (p.getOrDefault("userid", "").isEmpty() ? "" : " AND E.UserID IN (SELECT Following FROM follow WHERE Follower=?1)")
                + (p.getOrDefault("from", "").isEmpty() ? "" : " AND E.Date < ?2") + " ORDER BY E.Date DESC LIMIT 20", p.get("userid"), p.get("from"))));

        api.put("set_device_info", (db, p) -> ok(run(db, "MERGE INTO device(DevID, Token, Country, UserID, FirebaseID, TimeZone) KEY(DevID) VALUES(?1, ?2, ?3, ?4, ?5, ?6)",
                p.get("devid"), p.get("token"), p.get("country"), p.get("userid"), p.get("fbid"), p.get("timezone"))));
        api.put("update_device_info", (db, p) -> ok(run(db, "MERGE INTO device(DevID, UserID) KEY(DevID) VALUES(?1, ?2)", p.get("devid"), p.get("userid"))));
        api.put("get_notif_state", (db, p) -> json("State", rows(db, "SELECT COALESCE(MAX(State), 1) State, MAX(NotifTime) Time FROM device WHERE DevID=?1", p.get("devid"))));
        api.put("set_notif_state", (db, p) -> ok(run(db, "MERGE INTO device(DevID, State) KEY(DevID) VALUES(?1, ?2)", p.get("devid"), p.get("status"))));
        api.put("set_notif_time", (db, p) -> ok(run(db, "MERGE INTO device(DevID, NotifTime) KEY(DevID) VALUES(?1, ?2)", p.get("devid"), p.get("notificationtime"))));
        api.put("change_notif_language", (db, p) -> {
            Object dev = p.get("devid");
            run(dbs.get(db == dbs.get("tr") ? "en" : "tr"), "MERGE INTO device(DevID, UserID, State, NotifTime) KEY(DevID) VALUES(?1, ?2, COALESCE(?3, 1), ?4)", dev,
                    p.get("userid"), one(db, "SELECT State FROM device WHERE DevID=?1", dev), one(db, "SELECT NotifTime FROM device WHERE DevID=?1", dev));
            return ok(run(db, "DELETE FROM device WHERE DevID=?1", dev));
        });
        api.put("delete_user", (db, p) -> {
            for (String sql : new String[] {"DELETE FROM likes WHERE UserID=?1", "DELETE FROM follow WHERE ?1 IN (Follower, Following)",
                    "DELETE FROM post WHERE UserID=?1", "DELETE FROM comment WHERE UserID=?1", "DELETE FROM block WHERE ?1 IN (Blocker, Blocked)",
                    "UPDATE device SET UserID=NULL WHERE UserID=?1", "DELETE FROM users WHERE ID=?1"})
                run(db, sql, p.get("userid"));
            return "ok";
        });
        api.put("get_updates_new", (db, p) -> rows(db, "SELECT Version, Changes, IsForce, COALESCE((SELECT MAX(U.BanReason) FROM device D JOIN users U"
                + " ON U.ID=D.UserID WHERE D.DevID=?1), '') BanReason FROM app", p.get("devid")).get(0).toString());
        api.put("get_ads_frequency", (db, p) -> one(db, "SELECT AdsFrequency FROM app"));

        api.put("upload_image", (db, p) -> {
            String path = "/apps/books/img/profile_images/main/" + p.get("user_id") + "_" + System.currentTimeMillis() + ".jpg";
            images.put(path, Base64.getMimeDecoder().decode(p.get("image_data")));
            images.put(path.replace("/main/", "/thumb/"), images.get(path));
            run(db, "UPDATE users SET Image=?2 WHERE ID=?1", p.get("user_id"), base + path);
            return "ok#" + base + path;
        });
        api.put("upload_chat", (db, p) -> {
            String path = ("/apps/books/img/" + p.get("type") + "/" + p.get("path") + "/" + p.get("name")).replaceAll("/+", "/");
            images.put(path, Base64.getMimeDecoder().decode(p.getOrDefault("image", "")));
            return images.get(path).length == 0 ? "error.upload" : base + path;
        });
    }

    void serve(HttpExchange exchange) throws IOException {
        Matcher matcher = API.matcher(exchange.getRequestURI().getPath());
        byte[] body;
        int status = 200;
        if (matcher.matches()) {
            Handler handler = api.get(matcher.group(2));
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery(), new HashMap<>());
            params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String answer;
            try {
                answer = handler == null || failing.contains(matcher.group(2)) ? "" : handler.handle(dbs.get(matcher.group(1)), p);
            } catch (Exception e) {
                e.printStackTrace();
                answer = "error";
            }
            status = handler == null ? 404 : failing.contains(matcher.group(2)) ? 500 : 200;
            body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        } else {
            body = images.getOrDefault(exchange.getRequestURI().getPath(), placeholder);
            exchange.getResponseHeaders().set("Content-Type", body == placeholder ? "image/png" : "image/jpeg");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String query, Map<String, String> p) {
        if (query != null)
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/" + name)) {
            return in.readAllBytes();
        }
    }

    static String count(int type, String id) {
        return "(SELECT COUNT(*) FROM likes L WHERE L.ObjType=" + type + " AND L.ObjID=" + id + ")";
    }

    static String liked(int type, String id) {
        return "CASE WHEN EXISTS(SELECT 1 FROM likes L WHERE L.ObjType=" + type + " AND L.ObjID=" + id + " AND " + OWNER + ") THEN '1' ELSE '0' END";
    }

    static String mine(int type) {
        return "(SELECT COUNT(*) FROM likes L WHERE L.ObjType=" + type + " AND " + OWNER + ")";
    }

    static boolean taken(Connection db, Object userID, Object username) throws SQLException {
        return !one(db, "SELECT COUNT(*) FROM users WHERE Username=?2 AND ID<>?1", userID, username).equals("0");
    }

    static String ok(Object ignored) {
        return "ok";
    }

    static String json(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object.toString();
    }

    static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < Math.min(args.length, statement.getParameterMetaData().getParameterCount()); i++)
            statement.setObject(i + 1, "".equals(args[i]) || "null".equals(args[i]) ? null : args[i]);
        return statement;
    }

    static JsonArray rows(Connection db, String sql, Object... args) throws SQLException {
        JsonArray rows = new JsonArray();
        try (PreparedStatement statement = prepare(db, sql, args); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                JsonObject row = new JsonObject();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.addProperty(meta.getColumnLabel(i), result.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    static String one(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(db, sql, args); ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getString(1) : "";
        }
    }

    /** Runs an update; answers the generated key of an insert. */
    static String run(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(db, sql, args)) {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            return keys.next() ? keys.getString(1) : "";
        }
    }
}
