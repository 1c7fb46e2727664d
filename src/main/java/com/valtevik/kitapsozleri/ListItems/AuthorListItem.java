/*
 * Holds one author row, with its id, its name, whether it is a favourite and its favourite count,
 * all kept as strings.
 */
package com.valtevik.kitapsozleri.ListItems;

public class AuthorListItem {

    public String name;
    public String ID;
    public String isFav;
    public String favCount;

    public AuthorListItem (String ID, String name, String isFav, String count){

        this.ID = ID;
        this.name = name;
        this.isFav = isFav;
        this.favCount = count;
    }

    /**
     * List views that render items through toString show the author's name.
     */
    @Override
    public String toString() {
        return name;
    }
}
