/*
 * Holds one search result, with a name, a quote id, a book id and the quote text.
 */
package com.valtevik.kitapsozleri.ListItems;

public class SearchItem {

        public String name;
        public String quoteID;
        public String bookID;
        public String quote;

        /**
         * The parameters follow the field order.
         */
        public SearchItem(String name, String quoteID, String bookID, String quote){

                this.name = name;
                this.quoteID = quoteID;
                this.bookID = bookID;
                this.quote = quote;

        }

}
