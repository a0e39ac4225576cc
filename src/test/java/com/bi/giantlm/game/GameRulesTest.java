/*
 * Tests the drop game's rules in LevelConfig without Android or GL. It covers drop timing, level
 * steps, bomb chance and fall speed under a forced random roll, then scoring, the bonus on the
 * 20th consecutive catch, and lives. It also checks a JSON round trip of GameScreen's saved state.
 * Finally it checks that the bundled texture atlas holds every region the game looks up, while
 * leaving out the regions built at run time.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import sun.misc.Unsafe;

import static com.bi.giantlm.game.LevelConfig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

public class GameRulesTest {

	@Test
	public void dropsLevelsBombChanceAndSpeed() {
		// MathUtils.random is shared static state. It is replaced by a Random whose nextFloat
		// returns roll[0], and restored in finally so later tests get the real generator back.
		Random saved = MathUtils.random;
		final float[] roll = { 0 };
		MathUtils.random = new Random() {
			@Override public float nextFloat() { return roll[0]; }
		};
		try {
			LevelConfig c = LevelConfig.newLevel();
			// The second 0.6 step crosses the drop interval and yields a product. The third yields
			// nothing again, so a drop uses up the accumulated time.
			assertEquals(TYPE_NOTHING, c.update(0.6f));
			assertEquals(TYPE_PRODUCT, c.update(0.6f));
			assertEquals(TYPE_NOTHING, c.update(0.6f));
			float[] speed = new float[40];
			// The three updates above made drop 1, so counting resumes at 2. Every 1.01 step is
			// one drop, and the level is (n - 1) / 10; for example, drop 41 is level 4.
			for (int n = 2; n <= 400; n++) {
				// even drops roll 0.15 (a bomb once the chance is 0.2, level 4); odd ones 0.91 (above the 0.9 cap)
				roll[0] = n % 2 == 0 ? 0.15f : 0.91f;
				int type = c.update(1.01f);
				int level = (n - 1) / 10;
				assertEquals(level, c.getLevel());
				assertEquals("drop " + n, n % 2 == 0 && level >= 4 ? TYPE_BOMB : TYPE_PRODUCT, type);
				// Keeps the last speed seen at each level. Drop 400 is level 39, so 40 slots are
				// enough.
				speed[level] = c.getDropInitVelocity();
			}
			// There is no initial fall speed up to level 4. From level 5 it is 250, and it reaches
			// 500 by level 10.
			assertEquals(0, speed[4], 0);
			assertEquals(250, speed[5], 0);
			assertEquals(500, speed[10], 0);
		} finally {
			MathUtils.random = saved;
		}
	}

	@Test
	public void scoreBonusAndLives() {
		LevelConfig c = LevelConfig.newLevel();
		assertEquals(3, c.getLives());
		// Each catch adds 10 points with no flags, so 19 catches make 190. The 20th returns
		// FLAG_GOT_BONUS and adds 10 plus a 50 bonus, reaching 250.
		for (int i = 1; i < 20; i++)
			assertEquals(0, c.notifyDropComplete(TYPE_PRODUCT, true));
		assertEquals(190, c.getScore());
		assertEquals(FLAG_GOT_BONUS, c.notifyDropComplete(TYPE_PRODUCT, true));
		assertEquals(250, c.getScore());
		// One more catch makes 260 and a miss resets the streak. A missed bomb costs nothing and a
		// catch makes 270. A caught bomb takes a life, resets the streak and adds no points.
		c.notifyDropComplete(TYPE_PRODUCT, true);
		c.notifyDropComplete(TYPE_PRODUCT, false);
		assertEquals(0, c.getConsecutiveCatchs());
		c.notifyDropComplete(TYPE_BOMB, false);
		assertEquals(3, c.getLives());
		c.notifyDropComplete(TYPE_PRODUCT, true);
		c.notifyDropComplete(TYPE_BOMB, true);
		assertEquals(2, c.getLives());
		assertEquals(0, c.getConsecutiveCatchs());
		assertEquals(270, c.getScore());
	}

	/** GameScreen's constructor needs GL (its font), so the screen is allocated bare and given its state. */
	@Test
	public void gameStateSurvivesJson() throws Exception {
		LevelConfig c = LevelConfig.newLevel();
		// Fifteen 1.01 updates are 15 drops, which is level (15 - 1) / 10 = 1. One catch scores
		// 10, and one caught bomb leaves 2 lives.
		for (int i = 0; i < 15; i++)
			c.update(1.01f);
		c.notifyDropComplete(TYPE_PRODUCT, true);
		c.notifyDropComplete(TYPE_BOMB, true);
		DroppedObject d = new DroppedObject();
		d.type = TYPE_BOMB;
		d.position.set(120, 300);
		// allocateInstance runs no constructor at all, so every field not set below keeps its Java
		// default.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		GameScreen screen = (GameScreen) ((Unsafe) f.get(null)).allocateInstance(GameScreen.class);
		setField(screen, "levelConfig", c);
		Array<DroppedObject> drops = new Array<DroppedObject>();
		drops.add(d);
		setField(screen, "productDrops", drops);
		setField(screen, "state", 2);
		setField(screen, "nextState", 4);

		// GameState is nested in GameScreen and is found by its binary name with $. The screen's
		// saved state is parsed back into it.
		Object s = new Json().fromJson(Class.forName(GameScreen.class.getName() + "$GameState"), screen.getGameState());
		LevelConfig r = getField(s, "levelConfig");
		assertEquals(1, r.getLevel());
		assertEquals(10, r.getScore());
		assertEquals(2, r.getLives());
		// Six more drops make drop 21, which is level (21 - 1) / 10 = 2. This shows the drop count
		// survived the round trip, not only the level.
		for (int i = 0; i < 6; i++)
			r.update(1.01f);
		assertEquals(2, r.getLevel());
		drops = getField(s, "productDrops");
		assertEquals(TYPE_BOMB, drops.get(0).type);
		assertEquals(300, drops.get(0).position.y, 0);
		assertEquals(2, (int) getField(s, "state"));
		assertEquals(4, (int) getField(s, "nextState"));
		assertEquals(-1, (int) getField(s, "totalScore"));
	}

	/** "background" and "product_N" are packed in at run time from the stored images; bundled ones would hide them. */
	@Test
	public void atlasHoldsEveryRegionTheGameFinds() {
		FileHandle dir = new FileHandle(new File("src/main/assets"));
		// TextureAtlasData only parses the .atlas text and loads no texture, so no GL is needed.
		// The false argument leaves the y axis unflipped.
		TextureAtlas.TextureAtlasData data = new TextureAtlas.TextureAtlasData(dir.child("pack.atlas"), dir, false);
		List<String> names = new ArrayList<String>();
		List<Integer> frames = new ArrayList<Integer>();
		for (TextureAtlas.TextureAtlasData.Region r : data.getRegions()) {
			names.add(r.name);
			// get_ready/text is listed once per animation frame, and its entries are told apart by
			// index. Frames 0, 1 and 2 must all be present.
			if (r.name.equals("get_ready/text"))
				frames.add(r.index);
			assertFalse(r.name, r.name.equals("background") || r.name.startsWith("product_"));
		}
		for (String n : ("font bomb trolley explosion stars bonus50 hud_board hud_point hud_life btn_pause_normal "
				+ "btn_pause_pressed overlay/bg overlay/trolley overlay/btn_orange overlay/btn_green overlay/btn_red get_ready/bg").split(" "))
			assertTrue(n, names.contains(n));
		assertEquals(3, frames.size());
		assertTrue(frames.contains(0) && frames.contains(1) && frames.contains(2));
		// The first page's image file must exist next to the atlas.
		assertTrue(data.getPages().first().textureFile.exists());
	}
}
