/*
 * Checks the helpers the SDK builds on: paths through MRGSMap, JSON parsing and writing, HTTP form
 * encoding, and encode and decode with a key. Each test builds small inputs and checks exact
 * results, including which bad inputs give null.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of maps, paths, JSON, HTTP forms and local encryption that the SDK rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoreRulesTest {

    @Test
    public void pathsGoThroughNestedMapsOnly() {
        // A path only goes through maps, so params/list/x stops at a list and gives null.
        MRGSMap map = MRGSJson.mapWithString("{\"params\":{\"GET\":{\"action\":\"a\"},\"list\":[1]},\"n\":null}");
        assertEquals("a", map.getFromPath("params", "GET", "action"));
        assertNull(map.getFromPath("params", "missing", "action"));
        assertNull(map.getFromPath("params", "list", "x"));
        // A key whose value is null gives the default d.
        assertEquals("d", map.get("n", "d"));
        assertTrue(map.getFromPath("params", "list") instanceof MRGSList);
        // Maps compare by content, so a new map holding the same params equals the parsed one.
        assertEquals(map, new MRGSMap().addObject("params", map.get("params")));
    }

    @Test
    public void jsonTextGivesMapsAndListsOrNull() {
        MRGSList list = MRGSJson.listWithString("[{\"a\":[true,null,2]},\"s\"]");
        assertEquals(2, list.size());
        // The null inside a is dropped, leaving 2 elements instead of 3.
        assertEquals(2, ((MRGSList) ((MRGSMap) list.get(0)).get("a")).size());
        // A parse that needs a list or a map gives null for the other kind, for broken text and
        // for empty text.
        assertNull(MRGSJson.listWithString("{\"a\":1}"));
        assertNull(MRGSJson.mapWithString("[1]"));
        assertNull(MRGSJson.mapWithString("{broken"));
        assertNull(MRGSJson.mapWithString(""));
        MRGSMap map = new MRGSMap("x", new MRGSMap("y", list));
        // Writing a nested map to JSON and reading it back gives an equal map.
        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
    }

    @Test
    public void formsAreSortedEncodedAndNested() {
        MRGSMap map = new MRGSMap("b", "x y&z").addObject("a", 1).addObject("skip", null)
                .addObject("c", new MRGSMap("d", "é"));
        // Keys are sorted and the null value is skipped. The nested key is written as c[d], and
        // values are percent-encoded as UTF-8, with a space as +.
        assertEquals("a=1&b=x+y%26z&c%5Bd%5D=%C3%A9", MRGS.formatForHTTP(map, null));
    }

    @Test
    public void encodedDataComesBackOnlyWithTheSameKey() {
        byte[] data = "transactions".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = MRGS.encode(data, "key".getBytes());
        assertArrayEquals(data, MRGS.decode(encoded, "key".getBytes()));
        // With false passed, decoding with a wrong key gives null.
        assertNull(MRGS.decode(encoded, "other".getBytes(), false));
    }
}
