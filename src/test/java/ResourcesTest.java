import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 5: the rules of Resources that the screens rest on, read from the game's own data files.
 */
public class ResourcesTest {

	@Test
	public void formatTextFillsTheParametersAndDropsMissingOnes() {
		assertEquals("Tune the engine for 8000$?", Resources.formatText(51, new String[] {"8000"}));
		assertEquals("Version ", Resources.formatText(40, new String[0]));
		assertEquals("", Resources.getString(9999));
	}

	@Test
	public void theLanguageSwitchChangesTheTableAndReloadsAReleasedOne() {
		Resources.setLanguage(1);
		assertEquals("Continuar", Resources.getString(10));
		// The race releases the strings; the results screen reads them again.
		Resources.releaseResource(17);
		assertEquals("Opciones", Resources.getString(12));
		Resources.setLanguage(0);
		assertEquals("Continue", Resources.getString(10));
	}

	@Test
	public void theLanguageListFillsAnArrayOfItsOwnLength() {
		Resources.stringTable = new String[5][];
		Resources.loadResource(26);
		assertEquals(2, Resources.stringTable.length);
		assertArrayEquals(new String[] {"Español", "es", "Elige tu idioma", "Idioma"},
				Resources.stringTable[1]);
	}

	/** The garage's arithmetic takes digits as 6 wide, frame borders as 5 and tiles as 8. */
	@Test
	public void spriteMetricsFitTheDrawingCode() {
		for(int id = 71; id <= 81; id++)
			assertEquals(6, Resources.glyphWidth(id, 0));
		assertEquals(8, Resources.glyphWidth(71, 2));
		for(int id = 20; id <= 27; id++)
			assertEquals(5 * 5, Resources.readInt(id, 0) * Resources.readInt(id, 1));
		assertEquals(8, Resources.readInt(52, 0));
		assertEquals(88, Resources.readInt(50, 2));
		assertEquals(0, Resources.readInt(9999, 0));
	}
}
