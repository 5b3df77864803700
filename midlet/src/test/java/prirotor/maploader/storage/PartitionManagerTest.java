package prirotor.maploader.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import prirotor.maploader.download.PartitionId;

/** Partition lists and indexes of the hybrid map store on the memory card. */
public class PartitionManagerTest {

	@Test
	public void splitKeepsEmptyPieces() {
		assertArrayEquals(new String[] { "a", "", "b" }, PartitionManager.split("a;;b", ';'));
		assertArrayEquals(new String[] { "" }, PartitionManager.split("", ';'));
	}

	@Test
	public void wildcardPiecesMatchInOrder() {
		assertTrue(PartitionManager.matchesWildcard("Base0_12.rlib", "Base*.rlib"));
		assertFalse(PartitionManager.matchesWildcard("Base0.tmp", "Base*.rlib"));
		assertTrue(PartitionManager.matchesWildcard("anything", null));
	}

	@Test
	public void indexSerializesDeclaredSizesAndCountsWhatIsMissing() {
		PartitionIndex index = new PartitionIndex(new PartitionId("se", "1"));
		index.addCurrent("a", 500);
		index.addCurrent("b", 20);
		index.addOld("a", 200);
		assertEquals("a,500;b,20", index.serialize());
		assertEquals(320, index.getSize(true));
	}

	@Test
	public void indexOfAnEmptyManifestReadsBack() throws Exception {
		PartitionIndex empty = new PartitionIndex(new PartitionId("se", "1"));
		PartitionIndex read = new PartitionManager(null).readIndex(empty.partitionId, empty.serialize());
		assertEquals(0, read.currentSizes.getEntryCount());
	}
}
