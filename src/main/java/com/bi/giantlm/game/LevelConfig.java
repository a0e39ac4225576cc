/*
 * Paces and scores a falling-drop game. update runs each frame and returns a drop type at most
 * once per second, raising the level every ten drops. notifyDropComplete then applies the outcome.
 * Bomb chance and drop speed grow with level.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.math.MathUtils;

public class LevelConfig {
	
	public static final int TYPE_NOTHING	= 0;
	public static final int TYPE_PRODUCT	= 1;
	public static final int TYPE_BOMB		= 2;
	
	public static final int FLAG_GOT_BONUS	= 1;
	
	private int level;
	private int dropsInLevel;
	private int score;
	private int lives;
	private float lastDropElpasedTime;		
	private int lastConsecutiveProductCatchs;
	
	private LevelConfig() {}

	public static LevelConfig newLevel() {
		LevelConfig c = new LevelConfig();
		c.level = 0;
		c.lives = 3;
		return c;
	}
	
	public int getLevel() {
		return level;
	}
	
	public int update(float delta) {
		lastDropElpasedTime += delta;

		int type = TYPE_NOTHING;

		if (lastDropElpasedTime > 1f) { // drops every 1 second
			dropsInLevel++;
			if (dropsInLevel > 10) { // changes level every 10 drops
				level++;
				// Resets to 1 because this drop counts as the first of the new level.
				dropsInLevel = 1;
			}
			type = MathUtils.randomBoolean(getBombChance()) ? TYPE_BOMB : TYPE_PRODUCT;
			
			lastDropElpasedTime = 0;
		}		
		
		return type;
	}

	private float getBombChance() {
		// Integer division steps the chance every two levels: levels 0–1 give 0, level 5 gives
		// 0.2, and from level 18 it is capped at 0.9.
		float chance = (level / 2) * 0.1f;
		if (chance > 0.9f) chance = 0.9f;

		return chance;
	}

	public int notifyDropComplete(int type, boolean caught) {
		int resultFlag = 0;
		
		if (caught) {
			if (type == TYPE_PRODUCT) {
				score += 10;
				lastConsecutiveProductCatchs++;
				// Each product adds 10 and every twentieth in a row adds 50 more. Caught bombs
				// break the streak; missed bombs change nothing.
				if (lastConsecutiveProductCatchs == 20) { // give bonus every 20 catchs
					score += 50;
					lastConsecutiveProductCatchs = 0;
					resultFlag = FLAG_GOT_BONUS;
				}
			} else if (type == TYPE_BOMB) {
				lives--;
				lastConsecutiveProductCatchs = 0;
			}
		} else { // missed
			if (type == TYPE_PRODUCT) {
				lastConsecutiveProductCatchs = 0;				
			}
		}
		
		return resultFlag;		
	}

	public int getScore() {
		return score;
	}
	
	public int getLives() {
		return lives;
	}
	
	public float getDropInitVelocity() {
		// Rises by 250 every five levels: levels 0–4 give 0, levels 5–9 give 250.
		return (level / 5) * 250;		
	}

	public int getConsecutiveCatchs() {
		return lastConsecutiveProductCatchs;		
	}
}
