// Stand-in for Firebase Realtime Database's DatabaseError (the in-memory tree never cancels a listener).
package com.google.firebase.database;

/**
 * Offers none of the getCode, getMessage or toException methods of Firebase's DatabaseError.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
