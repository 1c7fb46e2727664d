/*
 * Plain holder of one user's profile page figures, with public fields set once by the constructor
 * and read directly.
 */
package com.valtevik.kitapsozleri.Models;

public class ProfileInfo {
    /**
     * The only int field; every other value is a String.
     */
    public int userID;
    public String userName;
    public String location;
    public String birthDay;

    /**
     * Counts are kept as Strings, so they are shown as given and need parsing before any
     * arithmetic.
     */
    public String commentCount;
    public String followersCount;
    public String followingCount;
    public String authorsCount;
    public String quotesCount;
    public String booksCount;
    public String addQuotesCount;

    public String txtBioQuote;
    public String txtBioQuoteID;
    public String txtBioBook;
    public String txtBioBookID;

    public String postsCount;
    public String favPostsCount;

    /**
     * Kept as Strings; the class gives them no fixed format.
     */
    public String iFollow;
    public String heFollows;

    /**
     * Argument order differs from field order: userName comes before userID and birthDay before
     * location, so positional callers must follow this signature, not the field list.
     */
    public ProfileInfo(String userName, int userID, String birthDay, String location, String commentCount,String followersCount, String followingCount, String authorsCount, String quotesCount,String booksCount,  String addQuotesCount, String txtBioQuote, String txtBioQuoteID, String txtBioBook, String txtBioBookID, String postsCount, String favPostsCount, String iFollow, String heFollows) {
        this.userID = userID;
        this.userName = userName;
        this.location = location;
        this.birthDay = birthDay;

        this.commentCount = commentCount;
        this.followersCount = followersCount;
        this.followingCount = followingCount;
        this.authorsCount = authorsCount;
        this.quotesCount = quotesCount;
        this.booksCount = booksCount;
        this.addQuotesCount = addQuotesCount;

        this.txtBioQuote = txtBioQuote;
        this.txtBioQuoteID = txtBioQuoteID;
        this.txtBioBook = txtBioBook;
        this.txtBioBookID = txtBioBookID;

        this.postsCount = postsCount;
        this.favPostsCount = favPostsCount;

        this.iFollow = iFollow;
        this.heFollows = heFollows;
    }

}
