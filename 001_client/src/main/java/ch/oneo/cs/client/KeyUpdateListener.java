/*
 * Defines a callback that receives the set of configuration keys reported as updated.
 */
package ch.oneo.cs.client;

import java.util.Set;

public interface KeyUpdateListener {

    void onUpdatedKeys(final Set<String> keys);

}
