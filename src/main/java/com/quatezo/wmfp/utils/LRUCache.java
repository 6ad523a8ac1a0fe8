/*
 * A Map that keeps entries in a doubly linked list ordered from most to least recently used, with
 * a Hashtable from key to node for lookup. get and put move the touched node to the head. When a
 * LimitChk reports the limit reached, put evicts from the tail before adding a new key. An
 * optional DeleteCb is told of every non-null value that leaves through eviction, removal, clear
 * or replacement by an unequal value. entrySet and values return copies in table order, not
 * recency order.
 */
package com.quatezo.wmfp.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LRUCache<KeyType, ValueType> implements Serializable, Map<KeyType, ValueType>{
	private static final long serialVersionUID = -7553294485510205604L;
	
	private static final class CacheNode<KType, VType> implements Serializable{
		private static final long serialVersionUID = -1478934119042750408L;

		public CacheNode<KType, VType> prev = null;
		public CacheNode<KType, VType> next = null;
		public KType key = null;
		public VType value = null;
		
		CacheNode(){
			
		}
	}
	
	/**
	 * Decides when put must evict. Only the package constructor binds it to a cache. The public
	 * form, or a null cache, sets the maximum to -1, so onReachLimit is always false.
	 */
	public static class LimitChk implements Serializable{
		private static final long serialVersionUID = 2219082937813394374L;
		
		private final int mMaxCacheSize;
		private final LRUCache<?,?> mCache;
		
		LimitChk(LRUCache<?,?> c, int m){
			mCache = c;
			mMaxCacheSize = (c==null) ? -1 : m;
		}
		
		public LimitChk(){
			this(null, -1);
		}
		
		public boolean onReachLimit(){
			// The test is strictly greater than, and put runs it before counting the new node.
			// With a maximum of 2 and 3 entries, adding a fourth evicts one and leaves 3 after the
			// add.
			return ((mMaxCacheSize>0) && (mCache.mCurCacheSize > mMaxCacheSize));
		}
	}
	
	public static interface DeleteCb<KType, VType>{
		public void onDeleteNode(KType key, VType val);
	}
	
	/**
	 * The entry count that size and isEmpty read and that LimitChk compares with its maximum.
	 */
	private int mCurCacheSize = 0;
	
	private final Hashtable<KeyType, CacheNode<KeyType, ValueType>> mNodes;
	/**
	 * The tail, meaning the least recently used node, which is evicted first; mFirstNode is the
	 * head. Both are null when the cache is empty.
	 */
	private CacheNode<KeyType, ValueType> mLastNode = null;
	private CacheNode<KeyType, ValueType> mFirstNode = null;
	private final LimitChk mLimitChk;
	private final DeleteCb<KeyType, ValueType> mDeleteCb;
	
	public LRUCache(final LimitChk limitChk, final DeleteCb<KeyType, ValueType> deleteCb){
		mLimitChk = limitChk;
		mDeleteCb = deleteCb;
		
		mNodes = new Hashtable<KeyType, LRUCache.CacheNode<KeyType,ValueType>>();
	}
	
	public LRUCache(final LimitChk limitChk){
		this(limitChk, null);
	}
	
	public LRUCache(final DeleteCb<KeyType, ValueType> deleteCb){
		this.mLimitChk = null;
		this.mDeleteCb = deleteCb;
		
		this.mNodes = new Hashtable<KeyType, LRUCache.CacheNode<KeyType,ValueType>>();
	}
	
	/**
	 * maxSize also sizes the Hashtable, so it must not be negative. A value of zero installs no
	 * limit.
	 */
	public LRUCache(final int maxSize, final DeleteCb<KeyType, ValueType> deleteCb){
		this.mLimitChk = maxSize > 0 ? new LimitChk(this, maxSize) : null;
		this.mDeleteCb = deleteCb;
		
		this.mNodes = new Hashtable<KeyType, LRUCache.CacheNode<KeyType, ValueType>>(maxSize);
	}
	
	public LRUCache(final int maxSize){
		this(maxSize, null);
	}
	
	public LRUCache(){
		this.mLimitChk = null;
		this.mDeleteCb = null;
		
		this.mNodes = new Hashtable<KeyType, LRUCache.CacheNode<KeyType,ValueType>>();
	}
	
	@Override
	public int size() {
		return mCurCacheSize;
	}
	
	@Override
	public boolean isEmpty() {
		return mCurCacheSize<=0;
	}
	
	@Override
	public boolean containsKey(Object key) {
		// Looks up the key without changing recency order, unlike get.
		return mNodes.containsKey(key);
	}
	
	@Override
	public boolean containsValue(Object value) {
		//the table holds nodes, so compare against the stored values
		for (CacheNode<KeyType, ValueType> n : mNodes.values()) {
			if(value == null ? n.value == null : value.equals(n.value)) return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ValueType get(Object key) {
		// A hit is moved to the head, so reads change eviction order. The Hashtable throws
		// NullPointerException for a null key.
		CacheNode<KeyType, ValueType> node = mNodes.get(key);
		
		if(node != null){
			moveToHead(node);
			return node.value;
		} else return null;
	}
	
	@Override
	public ValueType put(KeyType key, ValueType value) {
		ValueType oldValue = null;
		
		// The lookup is skipped on an empty cache, but a null key still fails at mNodes.put below.
		CacheNode<KeyType, ValueType> node = mCurCacheSize > 0 ? mNodes.get(key) : null;
		
		if(node == null){//create a new node
			CacheNode<KeyType, ValueType> nodeToDel = null;
			
			//check to delete the tail at first
			if(mLimitChk != null){
				// Unlinks the tail, drops it from the table and notifies the callback, repeating
				// until the limit check passes or the list is empty.
				while(mLastNode != null && mLimitChk.onReachLimit()){
					nodeToDel = mLastNode;
					mLastNode = mLastNode.prev;
					if (mLastNode == null) mFirstNode = null;
					else mLastNode.next = null;
					
					mCurCacheSize--;
					mNodes.remove(nodeToDel.key);
					
					if(mDeleteCb != null && nodeToDel.value != null){
						mDeleteCb.onDeleteNode(nodeToDel.key, nodeToDel.value);
					}
				}
			}
			
			node = new CacheNode<KeyType, ValueType>();
			
			mNodes.put(key, node);
			node.key = key;
			node.value = value;
			
			mCurCacheSize++;
		} else {//exist yet
			oldValue = node.value;
			node.value = value;
			
			// The callback sees the replaced value only when it differs by equals, so putting the
			// same value again is silent.
			if(mDeleteCb!=null && oldValue!=null && !oldValue.equals(value)){
				mDeleteCb.onDeleteNode(key, oldValue);
			}
		}
		
		moveToHead(node);
		
		return oldValue;
	}
	
	@Override
	public void putAll(Map<? extends KeyType, ? extends ValueType> map) {
		if(map==null || map.isEmpty()) return;
		
		for (Entry<? extends KeyType, ? extends ValueType> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public ValueType remove(Object key) {
		@SuppressWarnings("unchecked")
		CacheNode<KeyType, ValueType> node = mNodes.get(key);
		
		// Pointers and the table are updated before the callback runs, so the callback sees a
		// cache that no longer holds the key. The removed value is returned.
		if(node != null){
			mCurCacheSize--;
			
			mNodes.remove(node.key);
			
			//unlink
			if(node.prev != null) node.prev.next = node.next;
			if(node.next != null) node.next.prev = node.prev;
			
			//relink tail
			if(mLastNode == node){
				mLastNode = node.prev;
			}
			
			//relink head
			if(mFirstNode == node){
				mFirstNode = node.next;
			}
			
			//delete callback
			if(mDeleteCb!=null && node.value !=null){
				mDeleteCb.onDeleteNode(node.key, node.value);
			}
			
			return node.value;
		} else {
			return null;
		}
	}
	
	@Override
	public void clear() {
		if(mCurCacheSize > 0){
			// The table is copied only when a callback exists, so callbacks run after the cache is
			// already empty.
			Hashtable<KeyType, CacheNode<KeyType, ValueType>> backup = (mDeleteCb!=null) ? new Hashtable<KeyType, LRUCache.CacheNode<KeyType,ValueType>>(mNodes) : null;
			
			mCurCacheSize = 0;
			mNodes.clear();
			mFirstNode = null;
			mLastNode = null;
			
			//delete callback
			if(mDeleteCb!=null){
				for(CacheNode<KeyType, ValueType> n : backup.values()){
					if(n.value != null){
						mDeleteCb.onDeleteNode(n.key, n.value);
					}
				}
			}
		}
	}
	
	@Override
	public Set<Entry<KeyType, ValueType>> entrySet() {
		HashMap<KeyType, ValueType> tmp = new HashMap<KeyType, ValueType>();
		
		if(!mNodes.isEmpty()){
			Set<Entry<KeyType, CacheNode<KeyType, ValueType>>> entrys = mNodes.entrySet();
			for(Entry<KeyType, CacheNode<KeyType, ValueType>> e : entrys){
				tmp.put(e.getKey(), e.getValue().value);
			}
		}
		
		return tmp.entrySet();
	}
	
	@Override
	public Set<KeyType> keySet() {
		// This is the Hashtable's own key view, not a copy.
		return mNodes.keySet();
	}
	
	@Override
	public Collection<ValueType> values() {
		List<ValueType> c = new LinkedList<ValueType>();
		
		if(!mNodes.isEmpty()){
			Collection<CacheNode<KeyType, ValueType>> list = mNodes.values();
			for (CacheNode<KeyType, ValueType> n : list) {
				c.add(n.value);
			}
		}
		
		return c;
	}
	
	/**
	 * Handles both linked nodes and new ones whose prev and next are null. It unlinks the node and
	 * moves the tail back if the node was the tail. It then links the node before the old head,
	 * and on an empty list the node becomes both head and tail.
	 */
	private void moveToHead(CacheNode<KeyType, ValueType> node) {
		if(node == mFirstNode) return;
		
		//unlink
		if(node.prev != null) node.prev.next = node.next;
		if(node.next != null) node.next.prev = node.prev;
		
		//relink to last node
		if(mLastNode == node){
			mLastNode = node.prev;
		}
		
		//update new first node
		if(mFirstNode != null){
			node.next = mFirstNode;
			mFirstNode.prev = node;
		}
		mFirstNode = node;
		node.prev = null;
		
		//set the last node
		if(mLastNode == null) mLastNode = mFirstNode;
	}
}
