/*
 * Starts the game from a JAD file and checks that the main menu then has nine entries. Choosing
 * entry 91 activates the portal stub, and SOFT_RIGHT brings the game back to 307 with the portal
 * inactive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With MG_Impl and MG_PRODUCTS set, the menu offers the portal, and back returns. */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensThePortalAndBackReturns() {
		GameHarness.start("src/test/resources/moregames.jad");
		GameHarness.reachMainMenu();
		assertEquals("nine entries", 9, ((int[]) GameHarness.get(StageScreen.class, "menuCommandIds")).length);
		GameHarness.choose(91);
		GameHarness.expect(91, 3000);
		assertTrue("portal open", GameScreens.moreGames.isActive());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
		assertTrue(!GameScreens.moreGames.isActive());
	}
}
