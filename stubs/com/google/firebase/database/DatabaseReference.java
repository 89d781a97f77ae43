// Stand-in for Firebase's reference to a place in the realtime database: see FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
}
