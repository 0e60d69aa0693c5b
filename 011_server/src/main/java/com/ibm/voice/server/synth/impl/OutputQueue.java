package com.ibm.voice.server.synth.impl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A queue of CtrlMessage elements. Null elements are never stored, and bulk adds are ignored.
 */
class OutputQueue extends ArrayList{

	/**
	 * Remove one or more items from the queue with matching rid
	 * @param inputRids rids of the items to remove; if null or empty, all items are removed
	 * @param removed -input-output arraylist to add removed rid items to
	 */

	public synchronized void remove(ArrayList inputRids, ArrayList removed){
		if(inputRids==null || inputRids.size()==0){
			//stop all
			removeAll(removed);
			return;
		}
		if(inputRids!=null){
			Long inputReqId=null;
			CtrlMessage elem;
			for(int i=0; i<inputRids.size(); i++){
				inputReqId=(Long) inputRids.get(i);
				if(inputReqId!=null){
					for(int j=0; j<size(); j++){
						elem=(CtrlMessage) get(j);
					// Only the first element with each rid is removed and stopped. A rid with no
					// match adds nothing to removed.
					if(elem.getRID()==inputReqId.longValue()){
						remove(j);
						elem.stop();
						if(removed!=null)removed.add(inputReqId);
						break;
					}							
					}
				}
			}			
		}
	}
	
	public synchronized void add(int index, Object element){
		if(element!=null) super.add(index, element);
	}
	
	/**
	 * Override add(Object) to do nothing if object is null.
	 */
	public synchronized boolean add(Object o){
		boolean res=false;
		if(o!=null) res=super.add(o);
		return res;
	}

	/**
	 * Override to do nothing - do not use c as more synch control required.
	 */
	public synchronized boolean addAll(Collection c){
		return false;
	}
	
	/**
	 * Override to do nothing - do not use c as more synch control required.
	 */
	public synchronized boolean addAll(int index, Collection c){
		return false;
	}

	public synchronized Object remove(int index){
		Object obj=null;
		// An index at or past the end returns null instead of throwing.
		obj = index < size() && size()>0 ? super.remove(index) : null;
		return obj;
	}
	
	public synchronized Object remove(long rid){
		Object o=null;
		int sz=size();
		CtrlMessage msg=null;
		// Stops at the first match. Returns null when no element has this rid.
		for(int i=0; o==null && i<sz; i++){
			msg=(CtrlMessage) get(i);
			if(msg.getRID()==rid){
				o=remove(i);
			}
		}
		return o;
	}
	
	public synchronized int indexOf(long rid){
		int idx=-1;
		int sz=size();
		CtrlMessage msg=null;
		for(int i=0; idx==-1 && i<sz; i++){
			msg=(CtrlMessage) get(i);
			if(msg.getRID()==rid){
				idx=i;
			}
		}
		return idx;
	}

	/**
	 * Remove all elements from queue one by one from the front.
	 * @param removed if not null, stop the removed elements and add their inputReqIds in deQ order 
	 */
	public synchronized void removeAll(ArrayList removed){
		CtrlMessage msg=null;
		while(size()>0){
			// With removed null, elements are dropped without stop() being called.
			msg=(CtrlMessage) super.remove(0);
			if(msg!=null && removed!=null){
				msg.stop();
				removed.add(new Long(msg.getRID()));
			}
		}
	}
	
	public void removeAll(){
		removeAll(null);
	}
	
	/**
	 * Return but do not remove the first element.
	 * @return the first element, or null if the queue is empty
	 */
	public synchronized Object next(){
		return size()>0 ? get(0) : null;
	}

}
