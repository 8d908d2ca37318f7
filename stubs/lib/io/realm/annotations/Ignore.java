// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. A field marked with it is not stored: copies read back from the store carry the
// field's default value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
