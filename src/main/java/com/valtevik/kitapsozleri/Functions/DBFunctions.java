/*
 * Builds request addresses for a set of server-side PHP endpoints and makes blocking HTTP calls to
 * them, handing each response body back as a raw string for callers to parse. The constructor
 * picks a language-specific base path and setURL then appends each endpoint file name to it, so
 * every url_ field depends on that order. Public methods add their parameters to one of those
 * fields and pass the result either to executeDBProcess as a GET query or to executeDBProcessPost
 * as a form body. Many methods read the signed-in user from Constants.myUserInfo, where an empty
 * user ID means no one is signed in. Network and server failures never throw to callers; they come
 * back as an empty string.
 */
package com.valtevik.kitapsozleri.Functions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Each instance holds its own set of endpoint addresses, computed once in the constructor, so a
 * later change to Constants.LANGUAGE only affects instances created after it.
 */
public class DBFunctions {

    public DBFunctions(){
        // Any language code other than "tr" falls back to the English path, so "de" gives
        // SERVER_URL + "/apps/books/en/dbf/".
        if(Constants.LANGUAGE.equals("tr"))
        {
            url_functions = Constants.SERVER_URL + "/apps/books/tr/dbf/";
        }
        else
        {
            url_functions = Constants.SERVER_URL + "/apps/books/en/dbf/";
        }
        // Must run after url_functions is assigned; called before it, every endpoint field would
        // begin with the text "null".
        setURL();
    }

    /**
     * Ends with a slash so setURL can append bare file names to it.
     */
    public String url_functions;
    /**
     * All of these stay null until setURL runs and are public, so any caller can replace one. Most
     * end with "?" so request methods can append "name=value" pairs directly.
     */
    public String url_getQuotes,
            url_setLikeFav,
            url_search,
            url_dailyQuotes,
            url_favorites,
            url_categories,
            url_moviesByCategory,
            url_trending,
            url_quote_images,
            url_set_comment,
            url_get_comments,
            url_get_comment_count,
            url_get_random_quote,
            url_likers,
            url_del_comment,
            url_setRegid,
            url_updateToken,
            url_get_notif_state,
            url_get_authors,
            url_get_books_by_author,
            url_get_updates,
            url_sign_in,
            url_get_user_info,
            url_user_comments,
            url_timeline,
            url_set_follow,
            url_get_user_info_counts,
            url_get_user_posts,
            url_get_follow,
            url_get_ads_frequency,
            url_upload_image,
            url_set_device_info,
            url_set_username,
            url_set_notif_state,
            url_change_notif_lang,
            url_get_user_info_by_mail,
            url_delete_image,
            url_update_device_info,
            url_update_user_info,
            url_send_follow_notify,
            url_send_message_notify,
            url_delete_user,
            url_set_bio,
            url_get_bio,
            url_get_authors_fav_count,
            url_new_quote,
            url_new_post,
            url_get_user_quotes,
            url_get_recent_books,
            url_get_quote_info,
            url_get_recent_quotes,
            url_delete_quote,
            url_delete_post,
            url_get_recent_posts,
            url_get_search_data,
            url_set_search_count,
            url_get_most_searched,
            url_get_singe_quote,
            url_belonging,
            url_get_message_settings,
            url_set_message_restriction,
            url_upload_chat_image,
            url_get_posts_blocked_users,
            url_set_block,
            url_upload_image_new,
            url_set_notif_time;

    /**
     * Only string concatenation, no network access; it is private and is called only from the
     * constructor.
     */
    private void setURL()
    {
        url_getQuotes = url_functions + "get_single_book_info.php?";
        url_setLikeFav = url_functions + "set_like_fav.php?";
        url_search = url_functions + "search2.php?";
        url_dailyQuotes = url_functions + "get_daily_quotes.php?";
        url_favorites = url_functions + "get_favorites.php?";
        // Unlike the others this address has no trailing "?", so adding parameters to it would
        // also need that separator.
        url_categories = url_functions + "categories.php";
        url_moviesByCategory = url_functions + "get_movies_by_categoryID.php?";
        url_setRegid = url_functions + "set_google_regid.php?";
        url_updateToken = url_functions + "update_token.php?";
        url_get_notif_state = url_functions + "get_notif_state.php?";
        url_trending = url_functions + "get_trending.php?";
        url_quote_images = url_functions + "get_image_list.php?";
        url_set_comment = url_functions + "set_comment.php?";
        url_get_comments = url_functions + "get_comments.php?";
        url_get_comment_count = url_functions + "get_comment_count.php?";
        url_get_random_quote = url_functions + "get_random_quote.php?";
        url_del_comment = url_functions + "delete_comment.php?";
        url_get_authors = url_functions + "get_authors.php?";
        url_get_books_by_author = url_functions + "get_books_by_authorid.php?";
        url_get_updates = url_functions + "get_updates_new.php?";
        url_sign_in = url_functions + "sign_in2.php?";
        url_get_user_info = url_functions + "get_user_info.php?";
        url_user_comments = url_functions + "get_user_comments.php?";
        url_timeline = url_functions + "get_time_line3.php?";
        url_set_follow = url_functions + "set_follow.php?";
        url_get_user_info_counts = url_functions + "get_user_info_counts.php?";
        url_get_user_posts = url_functions + "get_user_posts.php?";
        url_get_follow = url_functions + "get_follow.php?";
        url_get_ads_frequency = url_functions + "get_ads_frequency.php?";
        url_upload_image = url_functions + "upload_image.php?";
        url_upload_image_new = url_functions + "upload_new.php?";
        url_set_device_info = url_functions + "set_device_info.php?";
        url_set_username = url_functions + "set_username.php?";
        url_set_notif_state = url_functions + "set_notif_state.php?";
        url_change_notif_lang = url_functions + "change_notif_language.php?";
        url_get_user_info_by_mail = url_functions + "get_user_info_by_mail.php?";
        url_delete_image = url_functions + "delete_image.php?";
        url_update_device_info = url_functions + "update_device_info.php?";
        url_send_follow_notify = url_functions + "send_follow_notify.php?";
        url_delete_user = url_functions + "delete_user.php?";
        url_set_bio = url_functions + "set_bio.php?";
        url_get_bio = url_functions + "get_user_bio.php?";
        url_get_authors_fav_count = url_functions + "get_author_fav_count.php?";
        url_new_quote = url_functions + "set_new_quote.php?";
        url_new_post = url_functions + "set_new_post.php?";
        url_delete_quote = url_functions + "delete_quote.php?";
        url_get_user_quotes = url_functions + "get_user_quotes_new.php?";
        url_get_recent_books = url_functions + "get_recent_books.php?";
        url_get_quote_info = url_functions + "get_quote_info.php?";
        url_send_message_notify = url_functions + "send_message_notify.php?";
        url_get_recent_quotes = url_functions + "get_recent_quotes.php?";
        url_set_notif_time = url_functions + "set_notif_time.php?";
        url_upload_chat_image = url_functions + "upload_chat.php?";
        url_likers = url_functions + "get_likers.php?";
        url_update_user_info = url_functions + "update_user_info.php?";
        url_delete_post = url_functions + "delete_post.php?";
        url_get_recent_posts = url_functions + "get_recent_posts.php?";
        url_get_search_data = url_functions + "get_search_page_data.php?";
        url_set_search_count = url_functions + "set_search_count.php?";
        url_get_most_searched = url_functions + "get_most_seached.php?";
        url_get_singe_quote = url_functions + "get_single_quote.php?";
        url_belonging = url_functions + "set_belonging.php?";
        url_get_message_settings = url_functions + "get_message_settings.php?";
        url_set_message_restriction = url_functions + "set_message_restriction.php?";
        url_set_block = url_functions + "set_block.php?";
        url_get_posts_blocked_users = url_functions + "get_posts_blocked_users.php?";
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding, so null is sent
     * as that word rather than throwing. Spaces become "+" and reserved characters are
     * percent-escaped, so "a b&c" becomes "a+b%26c".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Sends a GET with the connection's default settings and returns the whole body as text, or ""
     * on any failure.
     */
    private String executeDBProcess(String myUrl) {
        String response = "";
        InputStream inputStream = null;
        try {
            URL url = new URL( myUrl );
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // For an error status HttpURLConnection throws an IOException here, so such responses
            // also end in the catch block and yield "".
            inputStream = urlConnection.getInputStream();
            // The reader's buffer is only 8 characters; readLine still returns complete lines, it
            // just refills more often.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Each line gets its newline back, so a body of "a" and "b" on two lines returns
                // "a\nb\n"; a non-empty result always ends in "\n".
                sb.append(line + "\n");
            }
            response = sb.toString();
        }
        catch (Exception e) {
            // Any exception, including a malformed address, is printed and turned into "", so
            // callers cannot tell a failed call from an empty reply.
            e.printStackTrace();
            response = "";
        }
        finally {
            // If the connection failed before a stream was obtained, inputStream is still null;
            // the resulting NullPointerException is swallowed along with any close error.
            try{inputStream.close();}catch(Exception squish){}
        }
        // response is never null at this point; the check only guards the contract that callers
        // always receive a string.
        if (response == null)
        {
            response = "";
        }
        return response;
    }

    /**
     * Sends myParams as the POST body with 15-second connect and read timeouts, returning the body
     * only for HTTP 200.
     */
    private String executeDBProcessPost(String myUrl,String myParams) {
        String response = "";
        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            // setDoOutput must be on before getOutputStream, or the body cannot be written.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(myParams);
            writer.flush();
            // The writer is flushed and closed before getResponseCode, which is the call that
            // completes the request and waits for the reply.
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            // Any status other than 200 leaves response as "", the same value a failure produces.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // This reader uses the platform default charset, unlike the explicit UTF-8 used
                // for the request body and the GET path.
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    // Lines are joined with no separator, so a two-line body "a","b" comes back as
                    // "ab", unlike the GET path.
                    response+=line;
                }
                br.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns whatever text was gathered before the exception, so a read that breaks
            // midway can yield a partial body.
            return response;
        }
        return response;
    }

    //BOOKS
    public String getBookData(String bookID,String devID,String userID,int from,int count,String orderby)
    {
        // userID is compared with equals, so it must be non-null; only an empty string omits the
        // parameter.
        String myUrl = url_getQuotes+"bookid="+bookID+"&devid="+devID+"&from="+from+"&count="+count+"&orderby="+orderby;
        if(!userID.equals(""))
        {
            myUrl += "&userid="+userID;
        }
        return executeDBProcess(myUrl);
    }

    public String getAuthors(String devID)
    {
        // The user parameter comes from the signed-in user, not from an argument, and is added
        // only when someone is signed in.
        String myUrl = url_get_authors+"devid="+devID;
        if(!Constants.myUserInfo.getUserID().equals(""))
        {
            myUrl += "&userid="+Constants.myUserInfo.getUserID();
        }
        return executeDBProcess(myUrl);
    }

    public String getBooksByAuthor(String authorID)
    {
        String myUrl = url_get_books_by_author+"authorid="+authorID;
        return executeDBProcess(myUrl);
    }

    public String getRecentBooks(int start,int count)
    {
        // Paging is passed as offset and size, so start=20 and count=10 requests items 21 to 30 in
        // the server's order.
        String myUrl = url_get_recent_books + "from=" + String.valueOf(start)
                + "&count=" + String.valueOf(count);
        return executeDBProcess(myUrl);
    }

    public String getAuthorFavCount(String authorId,String devID)
    {
        // Unlike getAuthors, userid is always sent, as "userid=" with no value when no one is
        // signed in.
        String myUrl = url_get_authors_fav_count + "authorid=" + authorId + "&devid=" + devID
                + "&userid=" + Constants.myUserInfo.getUserID();
        return executeDBProcess(myUrl);
    }

    //QUOTES
    public String getQuoteInfo(String devId,String userId,String quoteId)
    {
        String myUrl = url_get_quote_info + "devid=" + devId + "&userid=" + userId
                + "&quoteid=" + quoteId;
        return executeDBProcess(myUrl);
    }

    public String getRecentQuotes(String devID,String userID,int from,int count)
    {
        String myUrl = url_get_recent_quotes + "devid=" + devID + "&userid=" + userID
                + "&from=" + from + "&count=" + count;
        return executeDBProcess(myUrl);
    }

    public String getRecentPosts(String userID,int start,int count)
    {
        // The caller's ID is sent under the name myuserid here, not userid.
        String myUrl = url_get_recent_posts + "myuserid=" + userID + "&from=" + start + "&count=" + count;
        return executeDBProcess(myUrl);
    }

    public String getSearchResults(String text,int start,int count,String type)
    {
        // Trimming and lowercasing before encoding means "  Love Story " is sent as "love+story",
        // so searches ignore case and outer spaces.
        text = text.trim();
        text = text.toLowerCase();
        String myUrl =  url_search+"searchtext="+encode(text)+"&from="+String.valueOf(start)+
                "&count="+String.valueOf(count)+"&userid="+Constants.myUserInfo.getUserID()+
                "&type=" + type;
        return executeDBProcess(myUrl);
    }

    public String getMessageSettings(String userID)
    {
        // Sent as a POST form body rather than a query string, so it goes through
        // executeDBProcessPost and its 200-only rule.
        String myParams  = "userid="+userID;
        return executeDBProcessPost(url_get_message_settings,myParams);
    }

    public String setMessageRestriction(String userID,String type)
    {
        String myParams  = "userid="+userID+"&type="+type;
        return executeDBProcessPost(url_set_message_restriction,myParams);
    }

    public String getSearchData(String userID,int pageCount)
    {
        // Section sizes are fixed here: 12 users, 6 authors, 8 books and 10 searches per page;
        // only the page number varies.
        String myParams  = "userid="+userID+"&page="+pageCount+"&count_user=12&count_author=6&count_book=8&count_search=10";
        return executeDBProcessPost(url_get_search_data,myParams);
    }

    public String setLikeFav(String devID,String like,String type,String objectID,String userID)
    {
        // like is sent as liketype and type as objtype; userid follows only for a signed-in
        // caller.
        String myUrl = url_setLikeFav+"devid="+devID+"&objtype="+type+"&objid="+objectID+"&liketype="+like;
        if(!userID.equals(""))
        {
            myUrl += "&userid="+userID;
        }
        return executeDBProcess(myUrl);
    }

    public String setBelonging(String quoteID,String userID,String type)
    {
        String myUrl = url_belonging+"quoteid="+quoteID+"&userid="+userID+"&type="+type;
        return executeDBProcess(myUrl);
    }

    public String getDailyQuotes(int from,int count,String devID,String userID)
    {
        // from and count are written as decimal text, so from=0 and count=15 yields
        // "from=0&count=15".
        String myUrl = url_dailyQuotes + "from=" + String.valueOf(from)
                + "&count=" + String.valueOf(count) + "&devid=" + devID;
        if(!userID.equals(""))
        {
            myUrl += "&userid=" + userID;
        }
        return executeDBProcess(myUrl);
    }

    public String getRandomQuote(int from,int count,String topicID,String devID,String userID)
    {
        // topicID travels under the parameter name type.
        String myUrl = url_get_random_quote + "devid=" + devID + "&type=" + topicID + "&from="
                + String.valueOf(from) + "&count=" + String.valueOf(count);
        if(!userID.equals(""))
        {
            myUrl += "&userid=" + userID;
        }
        return executeDBProcess(myUrl);
    }

    public String getFavorites(int from,int count,String type,String devID,String userID)
    {
        String myUrl = url_favorites + "devid=" + devID + "&type=" + type
                + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count);
        // myuserid is added only when both a target userID is given and someone is signed in; with
        // an empty userID neither parameter is sent.
        if(!userID.equals(""))
        {
            myUrl += "&userid=" + userID;
            if(!Constants.myUserInfo.getUserID().equals(""))
            {
                myUrl += "&myuserid="+Constants.myUserInfo.getUserID();
            }
        }
        return executeDBProcess(myUrl);
    }

    public String getTrending(int from,int count,String type,String devID,int period,String userID)
    {
        // period is sent as quotetype.
        String myUrl = url_trending + "devid=" + devID + "&type=" + type
                + "&from=" + String.valueOf(from) + "&count=" + String.valueOf(count)
                + "&quotetype=" + String.valueOf(period);
        if(!userID.equals(""))
        {
            myUrl += "&userid=" + userID;
        }
        return executeDBProcess(myUrl);
    }

    public String getLikers(String type,String objectID,int pageStart,int count)
    {
        // origin is always 1 from this method; the object ID goes under the camel-case name
        // objectID.
        String myUrl = url_likers+"objectID="+objectID+"&type="+type+
                "&origin=1&from="+pageStart+"&count="+count;
        return executeDBProcess(myUrl);
    }

    public String updateUserInfo(String userID,String userName,String birthDate,String location,String instagram)
    {
        // Every free-text field is encoded, so a location such as "A & B" reaches the server as
        // one value rather than splitting the form body.
        String myParams  = "userid="+userID+"&username="+encode(userName)+"&birthday="+encode(birthDate)+
                           "&location="+encode(location)+"&instagram="+encode(instagram);
        return executeDBProcessPost(url_update_user_info,myParams);
    }

    public String updateToken(String token,String checkupdates)
    {
        // The token is passed unencoded, and checkupdates travels as status.
        String myUrl = url_updateToken+"deviceToken="+token+"&status="+checkupdates;
        return executeDBProcess(myUrl);
    }

    public String sendRegistrationID(String registrationID)
    {
        String myUrl = url_setRegid+"regid="+registrationID;
        return executeDBProcess(myUrl);
    }

    public String getUpdates(String devID)
    {
        // os is always 0 from this method.
        String myUrl = url_get_updates+"os=0&devid="+devID;
        return executeDBProcess(myUrl);
    }

    //COMMENTS
    public String getCommentCount(String bookID)
    {
        String myUrl = url_get_comment_count+"bookid="+bookID;
        return executeDBProcess(myUrl);
    }

    public String getComments(String bookID,int from,int count)
    {
        String myUrl = url_get_comments + "bookid=" + bookID + "&from=" + String.valueOf(from)
                + "&count=" + String.valueOf(count);
        return executeDBProcess(myUrl);
    }

    public String setComment(String devID,String bookID,String comment,String author,String userID)
    {
        // The comment is trimmed and lowercased before it is stored, just as search text is.
        comment = comment.trim();
        comment = comment.toLowerCase();
        // author is sent under the plural name authors.
        String myUrl = url_set_comment + "devid=" + devID + "&bookid=" + bookID
                + "&comment=" + encode(comment) + "&authors=" + encode(author);
        if(!userID.equals(""))
        {
            myUrl += "&userid=" + userID;
        }
        return executeDBProcess(myUrl);
    }

    public String deleteComment(String commentID)
    {
        String myUrl = url_del_comment+"comid="+commentID;
        return executeDBProcess(myUrl);
    }

    public String setNewQuote(String userID,String quote,String bookID)
    {
        // Only the quote text is encoded; the two IDs are expected to need no escaping.
        String myParams  = "userid="+userID+"&quote="+encode(quote)+"&bookid="+bookID;
        return executeDBProcessPost(url_new_quote,myParams);
    }

    public String setNewPost(String userID,String text)
    {
        String myParams  = "userid="+userID+"&text="+encode(text);
        return executeDBProcessPost(url_new_post,myParams);
    }

    public String deletePost(String postID)
    {
        String myParams  = "postid="+postID;
        return executeDBProcessPost(url_delete_post,myParams);
    }

    public String signIn(String devID,String mail,String screen_name,String image,String friends,String firebaseID) {
        // Each value has its Turkish letters made plain and is then encoded, so a name with "&" or
        // a photo link with its own query string reaches the server whole.
        String[] values = {mail, devID, screen_name, image, firebaseID};
        // Each value has its Turkish letters swapped, is trimmed, and only then encoded, so "Şükrü
        // Ç" becomes "Sukru C" and is sent as "Sukru+C"; a null element becomes the text "null".
        for (int i = 0; i < values.length; i++)
            values[i] = encode(String.valueOf(values[i]).replace("ş","s").replace("Ş","S").replace("ç","c").replace("ü","u").replace("ı","i").replace("İ","I").replace("ö","o").replace("ğ","g").replace("Ç","C").replace("Ü","U").replace("Ö","O").replace("Ğ","G").trim());
        // The indexes follow the array order above: 0 mail, 1 devID, 2 screen_name, 3 image, 4
        // firebaseID.
        String myUrl = url_sign_in+"mail="+values[0]+"&devid="+values[1]+"&username="+values[2]+"&image="+values[3]+
                "&fbid="+values[4];
        return executeDBProcess(myUrl);
    }

    public String getUserInfo(String userID)
    {
        String myUrl = url_get_user_info+"userid="+userID;
        return executeDBProcess(myUrl);
    }

    public String getUserComments(String userID)
    {
        String myUrl = url_user_comments+"userid="+userID;
        return executeDBProcess(myUrl);
    }

    public String getTimeline(String from,String userID)
    {
        String myUrl = url_timeline+"from="+from+"&userid="+userID;
        // from is not encoded, so spaces are escaped by hand here; "a b" becomes "a%20b".
        myUrl = myUrl.replace(" ","%20");
        return executeDBProcess(myUrl);
    }

    public String setFollow(String command,String follower,String following)
    {
        String myUrl = url_set_follow+"command="+command+"&follower="+follower+"&following="+following;
        return executeDBProcess(myUrl);
    }

    public String getUserInfoCount(String userID,String devID)
    {
        String myUrl = url_get_user_info_counts+"userid="+userID+"&devid="+devID;
        return executeDBProcess(myUrl);
    }

    /**
     * Same endpoint as the overload above, but it sends follower and following instead of a device
     * ID.
     */
    public String getUserInfoCount(String userID,String follower,String following)
    {
        String myUrl = url_get_user_info_counts+"userid="+userID+"&follower="+follower+"&following="+following;
        return executeDBProcess(myUrl);
    }

    public String getFollow(String userID,String myID,String type)
    {
        // The caller's own ID goes under signin_userId.
        String myUrl = url_get_follow+"userid="+userID+"&signin_userId="+myID+"&type="+type;
        return executeDBProcess(myUrl);
    }

    public String getUserPosts(String userID,String myID,int from,int count)
    {
        String myUrl = url_get_user_posts+"userid="+userID+"&from="+String.valueOf(from)+"&count="+String.valueOf(count)+"&myuserid="+myID;
        return executeDBProcess(myUrl);
    }

    public String getAdsFrequency()
    {
        // No parameters are added, so the request goes to the address ending in a bare "?".
        String myUrl = url_get_ads_frequency;
        return executeDBProcess(myUrl);
    }

    public String setDeviceInfo(String devID,String regID,String countryCode,String userID,String fbID)
    {
        // The default zone ID of the running device, such as "Europe/Istanbul", is sent with the
        // device record.
        String timezone = TimeZone.getDefault().getID();
        String myUrl = url_set_device_info+"devid="+devID+"&token="+regID+"&country="+countryCode+"&userid="+userID+"&fbid="+fbID+"&timezone="+timezone;
        return executeDBProcess(myUrl);
    }

    public String setUserName(String userID,String username)
    {
        // Only the username is encoded; the user ID is sent as given.
        String myUrl = url_set_username+"userid="+userID+"&username="+encode(username);
        return executeDBProcess(myUrl);
    }

    public String setNotificationState(String devID,String state)
    {
        String myUrl = url_set_notif_state+"devid="+devID+"&status="+state;
        return executeDBProcess(myUrl);
    }

    public String getNotificationState(String devID)
    {
        String myUrl = url_get_notif_state+"devid="+devID;
        return executeDBProcess(myUrl);
    }

    public String changeNotifLanguage(String devID,String userID)
    {
        String myUrl = url_change_notif_lang+"devid="+devID+"&userid="+userID;
        return executeDBProcess(myUrl);
    }

    public String getUserInfoByMail(String mail)
    {
        String myUrl = url_get_user_info_by_mail+"mail="+mail;
        return executeDBProcess(myUrl);
    }

    public String deleteUserImage()
    {
        // Acts on the signed-in user only, and the parameter name here is userId in camel case.
        String myUrl = url_delete_image+"userId="+Constants.myUserInfo.getUserID();
        return executeDBProcess(myUrl);
    }

    public String updateDeviceInfo(String devID,String userID)
    {
        String myUrl = url_update_device_info+"devid="+devID+"&userid="+userID;
        return executeDBProcess(myUrl);
    }

    public String sendFollowNotify(String userID,String msg,String title)
    {
        // Trimming happens before the spaces are escaped, so only inner spaces become %20; encode
        // already turns spaces in msg and title into "+", so the replace only affects userID.
        String myUrl = (url_send_follow_notify+"body="+encode(msg)+"&title="+encode(title)+ "&userid=" + userID).trim();
        return executeDBProcess(myUrl.replace(" ", "%20"));
    }

    public String sendMessageNotify(String userID,String msg,String title)
    {
        // The recipient is named by fbid, and the sender's name, image and ID are read from the
        // signed-in user and AMLFunctions rather than passed in.
        String myUrl = (url_send_message_notify+"body="+encode(msg)+"&title="+encode(title)+ "&fbid=" + userID +
                "&senderfbid="+ AMLFunctions.getFirebaseID()+"&sendername="+encode(Constants.myUserInfo.getUserName())+
                "&senderimage="+encode(Constants.myUserInfo.getProfileImageURL())).trim();
        return executeDBProcess(myUrl.replace(" ", "%20"));
    }

    public String deleteUserAccount()
    {
        String myID = Constants.myUserInfo.getUserID();
        // With no signed-in user this returns the text "error" without any network call, a value
        // distinct from the "" a failed request gives.
        if(myID.equals(""))
        {
            return "error";
        }
        else
        {
            String myUrl = url_delete_user + "userid=" + myID;
            return executeDBProcess(myUrl);
        }
    }

    public String setBio(String quoteID)
    {
        String myID = Constants.myUserInfo.getUserID();
        if(myID.equals(""))
        {
            return "error";
        }
        else
        {
            // The quote ID is encoded here, though other methods send quote IDs raw.
            String myUrl = url_set_bio + "userid=" + myID + "&quoteid=" + encode(quoteID);
            return executeDBProcess(myUrl);
        }
    }

    public String getUserBio(String userID)
    {
        String myUrl = url_get_bio + "userid=" + userID;
        return executeDBProcess(myUrl);
    }

    public String getSingleQuote(String userID,String quoteID,String devID)
    {
        // A POST, so the three IDs travel in the body instead of the query string.
        String myParams  = "userid=" + userID + "&quoteid=" + quoteID + "&devid=" + devID;
        return executeDBProcessPost(url_get_singe_quote,myParams);
    }

    public String getUserQutes(String userID,int from,int count)
    {
        String myUrl = url_get_user_quotes + "userid=" + userID + "&from="
                + from + "&count=" + count;
        // myuserid is added only when someone is signed in.
        if(!Constants.myUserInfo.getUserID().equals(""))
        {
            myUrl += "&myuserid=" + Constants.myUserInfo.getUserID();
        }
        return executeDBProcess(myUrl);
    }

    public String deleteQuote(String quoteID)
    {
        String myParams  = "quoteid=" + quoteID;
        return executeDBProcessPost(url_delete_quote,myParams);
    }

    public String setNotifTime(String devID,String time)
    {
        // time is passed through unencoded as notificationtime.
        String myUrl = url_set_notif_time + "devid=" + devID + "&notificationtime=" + time;
        return executeDBProcess(myUrl);
    }

    public String setSearchCount(String text)
    {
        // Text is encoded but, unlike getSearchResults, not trimmed or lowercased.
        String myParams  = "text=" + encode(text);
        return executeDBProcessPost(url_set_search_count,myParams);
    }

    public String getMostSearched(int count)
    {
        // count is written as decimal text in the form body.
        String myParams  = "count=" + count;
        return executeDBProcessPost(url_get_most_searched,myParams);
    }

    public String setBlock(String blocker,String blocked,String operation,String type)
    {
        // All four values are sent unencoded, so they are expected to be plain identifiers or
        // codes.
        String myParams  = "blocker=" + blocker + "&blocked=" + blocked + "&operation="
                + operation + "&type=" + type;
        return executeDBProcessPost(url_set_block,myParams);
    }

    public String getPostsBlockedUsers(int from,int count,String userID)
    {
        // Paging uses from and count the same way as the GET list methods, but in a POST body.
        String myParams  = "userid=" + userID + "&from=" + from + "&count=" + count;
        return executeDBProcessPost(url_get_posts_blocked_users,myParams);
    }
}
