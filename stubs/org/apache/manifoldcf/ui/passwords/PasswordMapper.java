/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Swaps passwords for keys in pages and back again on post. A value that is not a key it gave out
 * is a password typed anew and comes back as it is.
 */
package org.apache.manifoldcf.ui.passwords;

import java.util.ArrayList;
import java.util.List;

public class PasswordMapper {
    private static final String PREFIX = "pw_key_";

    private final List<String> passwords = new ArrayList<>();

    public synchronized String mapPasswordToKey(final String password) {
        int index = passwords.indexOf(password);
        if (index < 0) {
            passwords.add(password);
            index = passwords.size() - 1;
        }
        return PREFIX + index;
    }

    public synchronized String mapKeyToPassword(final String key) {
        if (key != null && key.matches(PREFIX + "\\d{1,9}")) {
            int index = Integer.parseInt(key.substring(PREFIX.length()));
            if (index < passwords.size()) {
                return passwords.get(index);
            }
        }
        return key;
    }
}
