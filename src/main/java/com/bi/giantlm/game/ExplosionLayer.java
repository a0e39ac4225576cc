/*
 * Short-lived visual effects that also play a sound. Effects are taken from Pools and kept in a
 * list. update ages them and returns finished ones to the pool, and draw fades each one out at the
 * end of its life. A bonus adds two effects: stars that stay in place and a bonus50 image that
 * rises.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;

import java.util.Iterator;

public class ExplosionLayer {
	public static final int TYPE_EXPLOSION = 0,
			TYPE_STARS = 1,
			TYPE_BONUS = 2;
	
	/**
	 * Upward speed of the bonus image, in units per second.
	 */
	private static final float BONUS_VELOCITY = 200;
	
	private TextureRegion explosion, stars, bonus50;
	private Sound explosionSound, starsSound, bonusSound;
	private Array<Explosion> items;
	
	public ExplosionLayer(TextureAtlas atlas, ObjectMap<String, Sound> sounds) {
		explosion = atlas.findRegion("explosion");
		stars = atlas.findRegion("stars");
		bonus50 = atlas.findRegion("bonus50");
		explosionSound = sounds.get("grenade");
		starsSound = sounds.get("sparkle");
		bonusSound = sounds.get("hooray");
		items = new Array<Explosion>(8);
	}
	
	public void update(float delta) {
		// The iterator allows items to be removed during the loop; each removed item is then freed
		// back to its pool.
		Iterator<Explosion> iter = items.iterator();
		while (iter.hasNext()) {
			Explosion i = iter.next();
			i.update(delta);
			if (i.timeRemaining <= 0) {
				iter.remove();
				Pools.free(i);
			}
		}
	}
	
	public void draw(SpriteBatch batch) {
		Color color;
		float oldAlpha;
		
		for (Explosion i : items) {
			color = batch.getColor();
			oldAlpha = color.a;
			// Fade out during the last half second
			color.a = i.timeRemaining > 0.5f ? 1f : i.timeRemaining / 0.5f;
			batch.setColor(color);
			batch.draw(i.texture, i.x - i.texture.getRegionWidth() / 2,
					i.y - i.texture.getRegionHeight() / 2);
			// The old alpha is restored after each draw so later sprites in the batch are not
			// faded.
			color.a = oldAlpha;
			batch.setColor(color);
		}
	}
	
	public void add(Vector2 position, int type) {
		Explosion item = Pools.obtain(Explosion.class);
		if (type == TYPE_EXPLOSION) {
			item.init(position, explosion);
			explosionSound.play();
		} else if (type == TYPE_BONUS) {
			// The stars effect is added first, so it is drawn beneath the rising bonus image.
			Explosion starItem = Pools.obtain(Explosion.class);
			starItem.init(position, stars);
			items.add(starItem);
			
			item.init(position, bonus50);
			item.velocityY = BONUS_VELOCITY;
			
			bonusSound.play();
		} else {
			item.init(position, stars);
			starsSound.play();
		}
		items.add(item);
	}
	
	private static class Explosion implements Pool.Poolable {
		/**
		 * Lifetime of each effect in seconds.
		 */
		private static final float DURATION = 1;
		
		public TextureRegion texture;
		public float x, y, velocityY, timeRemaining;
		
		@Override
		public void reset() {
			timeRemaining = x = y = 0;
			texture = null;
		}
		
		public void init(Vector2 position, TextureRegion texture) {
			x = position.x;
			y = position.y;
			// velocityY is set to zero here because reset() does not clear it.
			velocityY = 0;
			this.texture = texture;
			timeRemaining = DURATION;
		}
		
		public void update(float delta) {
			timeRemaining -= delta;
			y += velocityY * delta;
		}
	}
}
