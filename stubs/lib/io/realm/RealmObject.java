// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. Base class of the stored models; the models' realmGet$/realmSet$ accessors, which
// Realm's transformer would generate, are written out in the model classes themselves.
package io.realm;

public abstract class RealmObject {
}
