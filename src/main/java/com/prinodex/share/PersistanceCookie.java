/*
 * Keeps ordered key/value string pairs, loaded lazily from one string that subclasses supply
 * through getValue and store through setValue, in the form key:value;key:value;. The first put,
 * get, clear, isEmpty or iteration parses that string once; after that the in-memory list is the
 * source, and save writes it back. Property wraps one key with a Format for typed access and marks
 * itself dirty on change, so its save writes only when needed. The noop cookie starts empty,
 * discards saves and returns itself for every subcookie.
 */
package com.prinodex.share;

import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PersistanceCookie implements Iterable<String>{

	/*
	 * We use a list of pairs to keep order info for keys
	 */
	List<Pair> state = new ArrayList<>();
	/**
	 * Set before parsing so the put calls made by parse do not start init again.
	 */
	private boolean initialized;
	
	public static PersistanceCookie noop = new PersistanceCookie(){

		@Override
		public PersistanceCookie getSubcookie(String name) {
			return noop;
		}

		@Override
		public String getValue() {
			return null;
		}

		@Override
		public void setValue(String value) {}};
	
	private void init(){
		if (!initialized){
			initialized =true;
			parse(getValue());
		}
	}
	
	private void parse(String value) {
		state.clear();
		
		if (value == null || value.equals(""))
			return;
		
		// For example, a:1;b:2; yields pairs a=1 and b=2 in that order; split drops the trailing
		// empty term.
		String[] terms = value.split(";");
		for (String term : terms){
			String[] pair = term.split(":");
			put(pair[0], pair[1]);
		}
	}

	protected abstract String getValue();
	protected abstract void setValue(String value);

	/**
	 * Removing the old pair by key and then appending moves an updated key to the end: putting a
	 * again after a,b gives b,a.
	 */
	public void put(String key, String value){
		init();
		Pair pair = new Pair(key,value);
		state.remove(pair);
		state.add(pair);
	}
	
	public Property<String> getProperty(String key){
		return new Property<String>(key);
	}
	public Property<Integer> getIntProperty(String key){
		return new Property<Integer>(key,IntegerFormat.instance);
	}

	
	public class Property<T> { 
		private String name;
		boolean dirty = false;
		private Format fmt;

		@SuppressWarnings("unchecked")
		private Property(String name, Format fmt){
			this.name = name;
			this.fmt = fmt;
		}
		
		private Property(String name){
			this(name,StringFormat.instance);
		}
		
		/**
		 * Parses the stored string with this property's Format; a missing key or a parse failure
		 * gives null.
		 */
		public T get(){
			String source = PersistanceCookie.this.get(name);
			if (source == null)
				return null;
			try {
				return (T) fmt.parseObject(source);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void put(Object value){
			Object oldValue = get();
			
			// An unchanged value returns early and leaves the property clean; a null value stores
			// a null string, which save then leaves out.
			if (value == null && oldValue == null)
				return;
			
			if (value != null && value.equals(oldValue))
				return;
			dirty = true;
			if (value == null)
				PersistanceCookie.this.put(name, null);
			else
				PersistanceCookie.this.put(name, fmt.format(value));
		}
		
		/**
		 * Writes the whole cookie, not just this key, and only if this property changed since its
		 * last save.
		 */
		public void save(){
			if (!dirty)
				return;
			PersistanceCookie.this.save();
			dirty=false;
		}
	} 

	public String get(String key){
		init();
		
		// p.equals(key) compares a String against the pair's key through Pair.equals.
		for (Pair p : state)
			if (p.equals(key))
				return p.value;
		
		return null;
	}
	
	public void clear(){
		init();
		state.clear();
	}

	/**
	 * Pairs with a null or empty value are skipped, so putting null removes the key from the saved
	 * string.
	 */
	public void save(){
		StringBuffer sb = new StringBuffer();
		for (Pair p : state){
			String key = p.key;
			String value = p.value;
			if (value == null || value.equals("")) continue;
			sb.append(key).append(":").append(value).append(";");
		}
		setValue(sb.toString());
	}
	
	static class Pair {
		public Pair(String key, String value){
			this.key = key;
			this.value = value;
		}
		String key;
		String value;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// A String equal to the key also counts as equal, which get relies on; the match only
			// works one way, because String.equals never accepts a Pair.
			if (obj instanceof String && obj.equals(key))
				return true;
			if (getClass() != obj.getClass())
				return false;
			Pair other = (Pair) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}
	}

	public abstract PersistanceCookie getSubcookie(String name);

	@Override
	public Iterator<String> iterator() {
		init();
		final Iterator<Pair> it = state.iterator(); 
		return new Iterator<String>(){

			@Override
			public boolean hasNext() {
				return it.hasNext(); 
			}

			@Override
			public String next() {
				return it.next().key;
			}

			@Override
			public void remove() {
				it.remove();
			}};
	}

	public int getInt(String name) {
		String s = get(name);
		// A missing key gives -1, and a value that is not an integer throws NumberFormatException.
		if (null == s)
			return -1;
		return Integer.parseInt(s);
	}

	public void put(String key, int value) {
		put(key, ""+value);
	}

	public boolean isEmpty() {
		init();
		return state.size() == 0;
	}
	
}
