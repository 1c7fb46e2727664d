/*
 * A timeline row about a quote; it adds the quote text and its book id to the shared fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineLikeQuoteListItem extends TimelineBaseListItem {

        public String text;
        public String bookID;

        /**
         * The final firebaseID parameter is forwarded to the base constructor.
         */
        public TimelineLikeQuoteListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String text, String bookID, String firebaseID) {

                super(userID, objectID, date, action, timeDiff, userName, userImage, firebaseID);

                this.text = text;
                this.bookID = bookID;

        }

}
