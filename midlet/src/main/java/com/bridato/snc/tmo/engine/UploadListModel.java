/*
 * Item-store view over the engine's upload queue, reaching it through the manager on every call
 * rather than holding it.
 */
package com.bridato.snc.tmo.engine;

import com.bridato.snc.core.list.ItemStore;

final class UploadListModel implements ItemStore
{
	private final UploadManager manager;
	
    UploadListModel(UploadManager manager)
    {
		this.manager = manager;
	}
    
    public int size()
    {
        return manager.engine.getUploadStore().getQueue().size();
    }

    public Object get(int i)
    {
        return manager.engine.getUploadStore().getQueue().get(i);
    }

    /**
     * Removal goes through the store, passing the object found at index i in the queue.
     */
    public void removeAt(int i)
    {
        manager.engine.getUploadStore().remove(manager.engine.getUploadStore().getQueue().get(i));
    }

    /**
     * The cursor is the store's index of its current item.
     */
    public int getCursor()
    {
        return manager.engine.getUploadStore().indexOf(manager.engine.getUploadStore().getCurrent());
    }
}
