/*
 * Concrete chat cache database that supplies its open callback, a k_2 built over five named
 * tables, empty type-converter and auto-migration registrations, and one lazily created
 * ChatCacheStore2 shared by every caller of getCacheStore.
 */
package com.obdavio.qinghuan.chat.cache;

import app.tasks.i0_2;
import app.tasks.k_2;

import chat.cache.ChatCacheOpenCallback;
import chat.cache.ChatCacheStore2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatCacheDatabase_Impl extends ChatCacheDatabase {
  public static final int DEFAULT_VALUE = 0;
  // Volatile so that a store assigned inside the synchronized block is seen by threads that read
  // it on the unlocked fast path of getCacheStore.
  public volatile ChatCacheStore2 chatDao;

  @Override
  public final i0_2 b() {
    // Each call builds a new ChatCacheOpenCallback bound to this database instance.
    return new ChatCacheOpenCallback(this);
  }

  @Override
  public final k_2 a() {
    // Both maps stay empty, so no shadow tables or views are declared and only the five listed
    // tables reach k_2.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new k_2(this, _shadowTablesMap, _viewTables, "conversation","message","pending_send","media_cache_index","conversation_clear_boundary");
  }

  @Override
  public final Map f() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // ChatCacheStore2 is registered with an empty list, meaning it needs no converter classes.
    _typeConvertersMap.put(ChatCacheStore2.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final Set e() {
    final HashSet<Class<?>> _autoMigrationSpecsSet = new HashSet<Class<?>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final List c(final LinkedHashMap autoMigrationSpecs) {
    // The incoming spec map is not read and nothing is added, so the result is always an empty
    // list.
    final List<Object> _autoMigrations = new ArrayList<Object>();
    return _autoMigrations;
  }

  @Override
  public final ChatCacheStore2 getCacheStore() {
    // Double-checked locking: the second null test inside the lock stops two threads that both saw
    // null from each creating a store.
    if (chatDao != null) {
      return chatDao;
    } else {
      synchronized(this) {
        if(chatDao == null) {
          chatDao = new ChatCacheStore2(this);
        }
        return chatDao;
      }
    }
  }
}
