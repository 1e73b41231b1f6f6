/*
 * Keeps listeners in insertion order, duplicates allowed, and hands each one to a handler.
 * fireEvent walks a snapshot copy, so listeners added or removed during a dispatch only count from
 * the next one.
 */
package io.tempage.dorynode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ListenerList<L>{

    private List<L> listenerList = new ArrayList<L>();

    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    public void add(L l){
        listenerList.add(l);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        List<L> copy = new ArrayList<L>(listenerList);
        Iterator<L> listIterator = copy.iterator();
        while (listIterator.hasNext()) {
            fireHandler.fireEvent(listIterator.next());
        }
    }

    public void remove(L l) {
        listenerList.remove(l);
    }

    public List<L> getListenerList() {
        return listenerList;
    }
}
