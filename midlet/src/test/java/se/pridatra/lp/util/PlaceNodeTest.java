package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** 003's address answer tree: the house numbers of a street node. */
public class PlaceNodeTest {

    /** A root with no children, as the server sends it: name, then a child count of 0. */
    private static PlaceNode root() throws Exception {
        return new PlaceNode(null, new DataInputStream(new ByteArrayInputStream(new byte[] {1, 'x', 0, 0})), new StringCodec());
    }

    private static PlaceNode street(PlaceNode root) {
        PlaceNode node = root;
        for (int depth = 1; depth <= 6; depth++)
            node = node.addChild("n" + depth, false);
        return node;
    }

    @Test
    public void rangesStepByTwoAndNumbersComeSortedWithoutDuplicates() throws Exception {
        PlaceNode street = street(root());
        street.addChild("12", false);
        street.addChild("3-9", false);
        street.addChild("5", false);
        street.addChild("9-3", false);
        Vector numbers = street.getStreetNumbers();
        assertEquals("[3, 5, 7, 9, 12]", numbers.toString());
    }

    @Test
    public void onlyStreetNodesHaveHouseNumbers() throws Exception {
        PlaceNode root = root();
        PlaceNode city = root.addChild("Stad", false);
        city.addChild("4", false);
        assertNull(city.getStreetNumbers());
    }
}
