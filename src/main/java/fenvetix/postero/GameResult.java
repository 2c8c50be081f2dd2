/*
 * Holds the outcome and rewards of one game. The constructor sets the XP and credit counters to
 * zero, win and loss to false, and the multiplier to 1. Fields other than statsSummary are
 * package-private.
 */
package fenvetix.postero;

import fenvetix.postero.provider.GameResultStatsSummary;

public class GameResult {
	public static final float MIN_MULTIPLIER = 0.5f;
	public static final float MAX_MULTIPLIER = 2f;
	int grossXP;
	float multiplier;
	int gameXP;
	int resultXP;
	int netXP;
	int credits;
	int pickedUpCredits;
	boolean win;
	boolean loss;
	public GameResultStatsSummary statsSummary;
	boolean mission;
	boolean tutorial;
	boolean tutorialAlreadyComplete;
	String winner;
	
	public GameResult() {
		grossXP = 0;
		multiplier = 1;
		gameXP = 0;
		resultXP = 0;
		netXP = 0;
		credits = 0;
		win = false;
		loss = false;
	}
}
