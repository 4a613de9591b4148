// Stand-in for Firebase Realtime Database's Query: a location of the in-memory tree, optionally
// filtered to the children whose orderByChild child equals equalTo, at most limitToFirst of them.
package com.google.firebase.database;

public class Query {
    final String path;
    final String orderBy;
    final String equal;
    final int limit;

    Query(String path, String orderBy, String equal, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, equal, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, equal, limit);
    }

    // Everything is kept in memory already.
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
    }
}
