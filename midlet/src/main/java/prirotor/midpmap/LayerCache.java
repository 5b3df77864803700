/*
 * Caches opened Loaders by data location, and the datasets opened from them by loader and key, so
 * repeated lookups reuse them. findLayer creates and stores a Loader on a miss, and getOrLoad
 * opens a dataset with openTask on a miss. clear closes every cached Loader and forgets all
 * datasets.
 */
package prirotor.midpmap;

import prirotor.GeoDataset;
import prirotor.GeoException;
import prirotor.Loader;
import prirotor.labeler.LabelLayout;
import prirotor.misc.ObjectList;

public class LayerCache {
	
	private final ObjectList layers = new ObjectList();
	private final ObjectList entries = new ObjectList();
	private final ObjectList keys = new ObjectList();
	private LabelLayout labeler = null;

	public void clear() {
		for (int i = 0; i < layers.size(); ++i) {
			((Loader)layers.get(i)).close();
		}
		layers.clear();
		entries.clear();
		keys.clear();
	}
	
	public GeoDataset getOrLoad(Loader fetcher, String layerName, String key)
			throws IllegalArgumentException {
		for (int i = entries.size() - 1; i >= 0; --i) {
			GeoDataset ds = (GeoDataset)entries.get(i);
			String test = (String)keys.get(i);
			// Only loader identity and key are compared, not layerName, so two layer names under
			// one key share a dataset.
			if (ds.getLoader() == fetcher && key.equals(test)) {
				return (GeoDataset)entries.get(i);
			}
		}
		GeoDataset cover = fetcher.openTask(layerName);
		entries.add(cover);
		keys.add(key);
		return cover;
	}
	
	public Loader findLayer(String datapath, String dataname) throws GeoException {
		for (int i = 0; i < layers.size(); ++i) {
			if (((Loader)layers.get(i)).getLocation().equals(datapath)) {
				return (Loader)layers.get(i);
			}
		}
		Loader nl = createLayer(datapath, dataname);
		layers.add(nl);
		return nl;
	}

	/**
	 * Overridable factory used for findLayer misses.
	 */
	protected Loader createLayer(String data, String layer) throws GeoException {
		return Loader.open(data, layer);
	}
	
	public LabelLayout getLabeler() {
		if (labeler == null) {
			labeler = new LabelLayout();
		}
		return labeler;
	}

}
