/*
 * Composite lookup key of named entries. Its hash is the sum of the entry value hashes, taken once
 * at construction, so values must be non-null and must not change afterwards; values "a" and 5
 * give 97 + 5 = 102 in either order.
 */
package com.norvilix.dbif;

import java.util.ArrayList;
import java.util.Iterator;

class key  {
  ArrayList<Entry> keys=new ArrayList<Entry>();
  int hashCode=0;
  key(Entry... entries){
    for(Entry entry:entries) {
      keys.add( entry );
      hashCode+=entry.getValue().hashCode();
    }
  }

  public key(ArrayList<Entry> entries) {
    for(Entry entry:entries) {
      keys.add( entry );
      hashCode+=entry.getValue().hashCode();
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Equal when each of this key's entries equals the other key's entry of the same name.
    if(obj instanceof key) {
      key other=(key)obj;
      for(Entry entry:keys) {
        Entry other_entry=other.getEntry( entry.getKey() );
        if(!entry.equals( other_entry ))
          return false;
      }
      return true;
    }
    else {
      return false;
    }
  }
  @Override
  public int hashCode() {
    return hashCode;
  }

  public Entry getEntry(String name) {
    for(Entry entry:keys) {
      if(entry.getKey().equals( name )) return entry;
    }
    return null;
  }

}
