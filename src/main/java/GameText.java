/**
 * Holds fixed game text and opponent data with no logic beyond lookups: each method maps a numeric
 * code to a constant string, and screen codes 0, 2, 3, 10, 20, 21, 27 and 28 pick a page. Within a
 * page, item picks a line and -1 gives the title. getMaxItems returns a per-screen count alongside
 * getScreenText. The public arrays are the only fields and nothing here changes them.
 */
public class GameText {

	/**
	 * names, accuracies and ranks are parallel: index i describes the same opponent, ten in all.
	 */
	public String[] names = { "TONYA", "JILLY", "VICTORIA", "LORENA", "ANNA", "BIANCA", "MONIKA", "DANIELLA", "PIA",
			"SUNG" };
	/**
	 * Accuracies rise with index from 50 to 150, while ranks follow no order, for example 10 at
	 * index 0 and 2 at index 9.
	 */
	public int[] accuracies = { 50, 60, 70, 80, 90, 100, 110, 120, 135, 150 };
	public int[] ranks = { 10, 6, 9, 7, 5, 8, 5, 4, 6, 2 };

	public GameText() {
	}

	/**
	 * Only codes 0 to 4 have text; any other code gives an empty string.
	 */
	public String getLoadingMessage(int which) {
		if (which == 0)
			return "Loading...";
		if (which == 1)
			return "Please wait!";
		if (which == 2)
			return "LOADING ]]]";
		if (which == 3)
			return "QUITING GAME]]]";
		if (which == 4)
			return "QUITING SET]]]";

		return "";
	}

	/**
	 * Codes -1 to 7 have text; any other code gives a single space, not an empty string as
	 * getLoadingMessage does.
	 */
	public String getResultText(int number) {
		if (number == -1)
			return "RESULT";
		if (number == 0)
			return "SET ";
		if (number == 1)
			return "MATCH";
		if (number == 2)
			return " WON ";
		if (number == 3)
			return "]SET";
		if (number == 4)
			return "CONGRATULATIONS[";
		if (number == 5)
			return "YOUR PLAYER WINS]";
		if (number == 6)
			return "BAD LUCK[";
		if (number == 7)
			return "YOUR PLAYER LOOSES]";
		return " ";
	}

	/**
	 * An unknown screen gives an empty string; what a gap inside a known screen returns differs
	 * per screen, as noted below.
	 */
	public String getScreenText(byte screen, int item) {
		if (screen == 0) {
			if (item == -1)
				return "MENU";
			if (item == 0)
				return "START GAME";
			if (item == 1)
				return "SETUP GAME";
			if (item == 2)
				return "SETTINGS";
			if (item == 3)
				return "HELP";
			// Any item past 3 falls through here, so 4 and 99 both give ABOUT; the same holds on
			// screen 10.
			return "ABOUT";
		}

		else if (screen == 10) {
			if (item == -1)
				return "MENU";
			if (item == 0)
				return "QUIT GAME";
			if (item == 1)
				return "SETTINGS";
			if (item == 2)
				return "HELP";
			return "ABOUT";
		}

		else if (screen == 2) {
			if (item == -1)
				return "SETTINGS";
			if (item == 0)
				return "SPEED";
			if (item == 1)
				return "SOUND ";
			if (item == 2)
				return "VIBRA ";
			if (item == 3)
				return "LIGHT ";
			// Items 0 to 3 are labels, item 4 is OFF and every other item, such as 5, gives !ON.
			if (item == 4)
				return "OFF";

			return "!ON";
		}

		else if (screen == 28) {
			// Items are sparse, so gaps such as 2, 4 and 7 return a single space.
			if (item == -1)
				return "ABOUT";
			if (item == 0)
				return "ABSOLUTE";
			if (item == 1)
				return "PING PONG BABES";
			if (item == 3)
				return "VERSION 1]0";
			if (item == 5)
				return "CREATED BY";
			if (item == 6)
				return "EXAMPLE STUDIO";
			if (item == 8)
				return "WWW]STUDIO]EXAMPLE";
			if (item == 11)
				return "COPYRIGHT 2005]";

			return " ";
		}

		else if (screen == 20) {
			// Gaps here return an empty string, not a space; item 16 has text though getMaxItems
			// reports 15.
			if (item == -1)
				return "HELP";
			if (item == 1)
				return "TO MOVE UP^";
			if (item == 2)
				return "PRESS 2 OR UP";
			if (item == 5)
				return "TO MOVE DOWN^";
			if (item == 6)
				return "PRESS 8 OR DOWN";
			if (item == 9)
				return "TO SHOT ANYWHERE^";
			if (item == 10)
				return "HOLD 5 OR FIRE";
			if (item == 12)
				return "TO SHOT ON LEFT^";
			if (item == 13)
				return "HOLD 4 OR LEFT";
			if (item == 15)
				return "TO SHOT ON RIGHT^";
			if (item == 16)
				return "HOLD 6 OR RIGHT";

			return "";
		}

		else if (screen == 21) {
			if (item == -1)
				return "CHOOSE OPPONENT";
			if (item == 1)
				return "SKILL^ ";
			if (item == 2)
				return "POWER^ ";

			return " ";
		}

		else if (screen == 3) {
			if (item == -1)
				return "SETUP GAME";
			if (item == 0)
				return "SERVICES^  ";
			if (item == 1)
				return "POINTS  ^ ";
			if (item == 2)
				return "SETS    ^  ";
			if (item == 3)
				return "SKILL^ ";
			if (item == 4)
				return "BALL POINTER ";
			if (item == 5)
				return "HAND POINTER ";
			// Items 10 to 13 sit outside the 0 to 5 range and hold the skill level names.
			if (item == 10)
				return "LOSER!!";
			if (item == 11)
				return "ROOKIE!";
			if (item == 12)
				return "AMATEUR";
			if (item == 13)
				return "MASTER!";

			return "";
		}

		else if (screen == 27) {
			if (item == -1)
				return "SPEED";
			if (item == 0)
				return "SLOW";
			if (item == 1)
				return "FAST";

			return " ";
		}

		return "";
	}

	/**
	 * Screen 0 gives 5, matching its items 0 to 4; screens 21, 27 and any unknown screen all give
	 * 1.
	 */
	public byte getMaxItems(byte screen) {
		if (screen == 0)
			return 5;
		if (screen == 2)
			return 4;
		if (screen == 3)
			return 6;
		if (screen == 10)
			return 4;
		if (screen == 20)
			return 15;
		if (screen == 21)
			return 1;
		if (screen == 27)
			return 1;
		if (screen == 28)
			return 10;

		return 1;
	}
}
