/*
 * Closeable store of SsoTokenInfo entries: list, save, delete by id, clear.
 */
package com.meldelix.identities.sso;

import java.io.Closeable;
import java.util.List;

public interface ISsoTokenStore extends Closeable {
    void delete(long id);
    void deleteAll();
    List<SsoTokenInfo> get();
    void save(SsoTokenInfo token);
}
