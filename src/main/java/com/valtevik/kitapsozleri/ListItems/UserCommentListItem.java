/*
 * Holds one comment by a user, with its book id, text and name.
 */
package com.valtevik.kitapsozleri.ListItems;

public class UserCommentListItem {

    /**
     * Unlike the other items, these fields are capitalised.
     */
    public String BookID;
    public String Comment;
    public String Name;

    public UserCommentListItem(String bookID, String comment, String name) {

        BookID = bookID;
        Comment = comment;
        Name = name;

    }
}
