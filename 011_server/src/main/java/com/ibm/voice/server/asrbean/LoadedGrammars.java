package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * <p>LoadedGrammars</p>
 * <p>Data for all loaded grammars</p>
 */
class LoadedGrammars {
	
	/** 
	 * Used to keep track of recently accessed grammars, using an LRU cache.
	 */
	private LRUMap loadedGrammars;
	
	/**
	 * Used to let us know which grammars were marked as preload.
	 * The values are the content URIs.
	 */
	private Set preloadURIs;

	/**
	 * create an instance for associative lookup.
	 * 
	 * @param size
	 *            the capacity of the cache
	 */
	LoadedGrammars( int size ) {
		// The map evicts in access order and holds at most size entries.
		loadedGrammars = new LRUMap(this, size);
		preloadURIs = new HashSet();
	}

	/**
	 * check if grammar is loaded
	 * 
	 * @param grammar
	 *            the grammar
	 * @return true if present
	 */
	boolean isLoaded( Grammar grammar ) {
		// Entries are keyed by compiled URI, while preload grammars are tracked by content URI.
		Object key = grammar.getCompiledURI();
		Object value = loadedGrammars.get(key);
		return value != null;
	}

	/**
	 * Removes a grammar from the cache.
	 * @return true if it was loaded
	 */
	boolean unload( Grammar grammar ) {
		return loadedGrammars.remove( grammar.getCompiledURI() ) != null;
	}

	/**
	 * add loaded grammar to LRU cache of the grammars.
	 * Note: must be done only for loaded compiled grammars.
	 * 
	 * @param gram
	 *            the grammar to load.
	 * @return grammar that was removed from the grammars cache, if any
	 */
	Grammar load( Grammar gram ) {
		// Remember preload grammars by content URI so they are pushed back
		// into the cache when evicted.
		if ( gram.isPreload() ) {
			preloadURIs.add( gram.getContentURI() );
		}
		// 5 caps how many evicted preload grammars are pushed back in a chain. When preload
		// grammars fill the cache, the last one evicted is returned for unloading.
		return load( gram, 5 );
	}

	/**
	 * add loaded grammar to LRU cache of the grammars.
	 * Note: must be done only for loaded compiled grammars.
	 * 
	 * @param gram
	 *            the grammar to load.
	 * @param recursiveCount
	 *            the number of times this can be re-called on the result from 
	 *            the addGrammar.
	 * @return grammar that was removed from the grammars cache, if any
	 */
	private Grammar load( Grammar gram, int recursiveCount ) {
		Grammar unload;
		if ( recursiveCount <= 0 ) {
			// If we have done this too many times and cannot put the grammar
			// into the LRU cache, just return it.
			unload = gram;
		} else {
			// Always add the grammar. This replaces any existing grammar with
			// the same key. The adding may result in another grammar being
			// removed. This is the "unload" grammar.
			Object addgram = gram.getCompiledURI();
			// Replacing an existing key evicts nothing. Adding a new key beyond capacity evicts
			// the least recently accessed entry.
			unload = loadedGrammars.addGrammar( addgram, gram );
			if ( unload != null && preloadURIs.contains( unload.getContentURI() ) ) {
				// The unload grammar is a preload grammar. It is not
				// unloaded from the grammar cache, but pushed back in
				// instead. This is how preload grammars stay in the cache.
				unload = load( unload, recursiveCount - 1 );
			}
		}
		return unload;
	}

	/**
	 * clear existing LRU data
	 */
	void clear() {
		synchronized (loadedGrammars) {
			loadedGrammars.clear();
			preloadURIs.clear();
		}
	}

	/**
	 * get current size of grammars cache
	 * 
	 * @return size of grammars cache
	 */
	int getSize() {
		return loadedGrammars.size();
	}

	/**
	 * get current capacity of grammars cache
	 * 
	 * @return capacity of grammars cache
	 */
	int getCapacity() {
		return loadedGrammars.capacity;
	}

	/**
	 * remove transient grammars and grammars with duplicate content URIs
	 * from the loaded grammars.
	 * 
	 * @return grammars removed from the cache
	 */
	List compact() {
		List removeList = new ArrayList();
		Map uriList = new HashMap();
		List duplicates = new ArrayList();
		Grammar gram = null;
		Object addgram = null;
		// When several grammars share a content URI, the one reached last in access order is kept.
		// The earlier ones become duplicates.
		for ( Iterator valueIter = loadedGrammars.values().iterator(); valueIter.hasNext(); ) {
			gram = (Grammar) valueIter.next();
			if ( gram.isTransient() ) {
				removeList.add( gram );
				valueIter.remove(); // remove the grammar
			} else {
				// For persistent grammars, keep one entry per content URI.
				addgram = gram.getContentURI();
				// If the entry returned is not null, it is a duplicate
				// and one to be discarded.
				gram = (Grammar)uriList.put(addgram, gram);
				if (gram != null) {
					duplicates.add(gram);
				}
			}
		}
		uriList.clear();
		uriList = null;
		if (duplicates.size() > 0) {
			// The duplicate is to be removed from the LRU map.
			Iterator duplicateIter = duplicates.iterator();
			while (duplicateIter.hasNext()) {
				gram = (Grammar)duplicateIter.next();
				// Duplicates are removed after iteration, because removing through the map during
				// iteration throws ConcurrentModificationException.
				loadedGrammars.remove(gram.getCompiledURI());
				removeList.add(gram);
			}
			return removeList;
		} else {
			return removeList;
		}
	}

	/**
	 * get LRU data as a map
	 * 
	 * @param max ignored
	 * @return the map
	 */
	HashMap getData( int max ) {
		// The copy keeps the access order, least recent first.
		return new LinkedHashMap( loadedGrammars );
	}

	/**
	 * class to hold LRU data as linked hash map
	 */
	static class LRUMap extends LinkedHashMap {
		private int capacity;
		private Grammar removedGrammar;
		private final LoadedGrammars owner;
		LRUMap( LoadedGrammars owner, int capacity ) {
			// true selects access order, so get(), and therefore isLoaded, marks an entry as
			// recently used.
			super( capacity, 0.75F, true );
			this.owner = owner;
			this.capacity = capacity;
		}

		/**
		 * remove eldest entry in access order upon exceeding the maximum
		 * capacity.
		 * 
		 * @return true if the entry should be removed
		 */
		protected boolean removeEldestEntry( Map.Entry eldest ) {
			// LinkedHashMap calls this after each insertion. It records the evicted grammar so
			// that addGrammar can return it.
			if ( super.size() > capacity ) {
				removedGrammar = (Grammar) eldest.getValue();
				return true;
			}
			return super.removeEldestEntry( eldest );
		}

		/**
		 * public put function to force callers to use new method.
		 * 
		 * @param key
		 *            the key
		 * @param value
		 *            the value
		 * @return never returns
		 */
		public Object put( Object key, Object value ) {
			// Blocking put forces every insertion through addGrammar, so no eviction goes
			// unreported.
			throw new RuntimeException( "MUST USE addGrammar INSTEAD OF put!" );
		}

		/**
		 * add grammar to this LRU map
		 * 
		 * @param key
		 *            the key
		 * @param value
		 *            the value/grammar to put in the LRU Map
		 * @return the grammar removed from this LRU map if any
		 */
		public Grammar addGrammar( Object key, Object value ) {
			// Cleared first so that null is returned when nothing is evicted.
			removedGrammar = null;
			super.put( key, value );
			return removedGrammar;
		}
	}

}
