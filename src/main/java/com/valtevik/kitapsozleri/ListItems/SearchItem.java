package com.valtevik.kitapsozleri.ListItems;

public class SearchItem {

        public String name;
        public String year;
        public String bookID;
        public String quote;

        /**
         * The quoteID argument is stored in quote, and ID becomes bookID.
         */
        public SearchItem(String name, String year, String ID, String quoteID){

                this.name = name;
                this.year = year;
                this.bookID = ID;
                this.quote = quoteID;

        }

}
