/*
 * Tests the text templates. CommandParser reads one comma-separated line of key=value attributes,
 * GameSettings loads page files into keyed lines and edits them, and Cell and Table give text
 * values that compare equal to Strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TemplateTest {

	@Test
	public void attributesReadAsNumbersColoursAndFlags() {
		CommandParser p = new CommandParser(Cell.of("type=Sprite, width=50%,color=0xff8000,visible=false,radius=1.5,text= Go "));
		assertEquals("Sprite", p.getString("type"));
		// The percent sign is dropped, so 50% reads as 50, and spaces around a value are trimmed,
		// so text= Go gives Go.
		assertEquals(50, p.getInt("width", 0));
		assertEquals(0xff8000, p.getColor("color", 0));
		// An absent key gives the default for colours and ints alike, and get gives null.
		assertEquals(0xffffffff, p.getColor("frame", 0xffffffff));
		assertFalse(p.getBoolean("visible", true));
		assertEquals(1.5f, p.getFloat("radius", 0), 0.0f);
		assertEquals("Go", p.getString("text"));
		assertNull(p.get("height"));
		assertEquals(-1, p.getInt("height", -1));
	}

	@Test
	public void aMergedPageAddsAndReplacesKeysInFileOrder() {
		GameSettings s = new GameSettings();
		FrameList keys = new FrameList(8, "keys");
		// Both loads add to the same key list in file order. first marks where the second file's
		// keys begin, and the first file starts with a comment line kept under the key
		// _COMMENT_LINE_.
		s.load("/gui/", "gamecanvas.txt", keys);
		int first = keys.size;
		s.load("/scenes/British Columbia/", "track.txt", keys);
		assertEquals("_COMMENT_LINE_", keys.get(0).toString());
		assertEquals("page", keys.get(1).toString());
		assertEquals("scene.bkgColor", keys.get(first + 1).toString());
		// Values from either file are found by key and attribute, dotted keys such as track.border
		// included.
		assertEquals(6, s.getInt("woodsband", "height", 0));
		assertEquals(-5, s.getInt("track.border", "left", 0));
		assertEquals(0.4f, s.getFloat("terrain.fluctuation", "rolling", 0), 0.0f);
		Cell side = s.getText("guardrail", "sideType");
		assertTrue(side.startsWith("LEFT"));
	}

	@Test
	public void setValueReplacesOrAddsOneAttribute() {
		GameSettings s = new GameSettings();
		s.load("/gui/", "gsetting.txt");
		// An existing attribute is replaced where it stands and a new one is appended at the end,
		// as the full line checked below shows.
		s.setValue("soundEffect", "selected", "1");
		s.setValue("soundEffect", "extra", "x");
		assertEquals("type=checkboxGroup,container=SceneGUI,selected=1,extra=x", s.getString("soundEffect"));
		// With two arguments, setValue adds a whole new key.
		s.setValue("newKey", "7");
		assertEquals(7, s.getInt("newKey", 0));
	}

	@Test
	public void cellsEqualStringsOfTheSameTextAsTableKeys() {
		Table t = new Table();
		// A Cell key is found both by a String and by an equal Cell, so the two agree on hashing
		// and equality.
		t.put(Cell.of("RACER"), Cell.of("Racer"));
		assertEquals("Racer", t.get("RACER").toString());
		assertEquals("Racer", t.get(Cell.of("RACER")).toString());
		// toVector reads the numbers inside the brackets, separated by a comma or a semicolon,
		// with spaces ignored; toInt stops at the unit, so -12px gives -12.
		Cell c = Cell.of(" (1, -2;3.5) ");
		Vector3 v = new Vector3();
		c.toVector(v);
		assertEquals(-2.0f, v.y, 0.0f);
		assertEquals(3.5f, v.z, 0.0f);
		assertEquals(-12, Cell.of("-12px").toInt());
	}
}
