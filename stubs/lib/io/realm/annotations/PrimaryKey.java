// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. Marks the field whose value identifies a record; an upsert replaces the record with
// the same value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
