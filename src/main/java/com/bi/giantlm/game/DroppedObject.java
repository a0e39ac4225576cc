/*
 * A pooled falling object that speeds up downward and spins. It holds an index into a texture
 * array that the caller passes in when it initialises and draws the object.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

public class DroppedObject implements Pool.Poolable {
	private static final float ACCELERATION = -200, ANGULAR_V_MAX = 60f, ANGULAR_V_MIN = -60f;
	
	public final Vector2 position = new Vector2(), velocity = new Vector2(), acceleration = new Vector2();
	public final Rectangle bounds = new Rectangle();
	
	public int textureIndex, type;
	
	private float rotation, angularVelocity;
	
	/**
	 * reset() does nothing, so init must be called after each Pools.obtain to clear the state left
	 * from the earlier use.
	 */
	public void init(int type, Array<? extends TextureRegion> textures, int textureId) {
		textureIndex = textureId;
		this.type = type;
		position.set(0, 0);
		velocity.set(0, 0);
		acceleration.set(0, ACCELERATION);
		rotation = MathUtils.random(360f);
		angularVelocity = MathUtils.random(ANGULAR_V_MIN, ANGULAR_V_MAX);
		
		TextureRegion texture = textures.get(textureIndex);
		// The box is a square whose side is the mean of the texture's width and height; e.g. 40x60
		// gives 50.
		float bound = (texture.getRegionWidth() + texture.getRegionHeight()) / 2f;
		bounds.set(0, 0, bound, bound);
	}

	@Override
	public void reset() {}
	
	public void update(float delta) {
		velocity.add(acceleration.x * delta, acceleration.y * delta);
		position.add(velocity.x * delta, velocity.y * delta);
		rotation += angularVelocity * delta;
		// Wraps only going up; a negative angular velocity can push rotation below zero, which
		// still draws correctly.
		if (rotation > 360)
			rotation -= 360;
		bounds.setPosition(position.x - bounds.width * 0.5f, position.y - bounds.height * 0.5f);
	}
	
	public void draw(SpriteBatch batch, Array<? extends TextureRegion> textures) {
		TextureRegion texture = textures.get(textureIndex);
		// The origin is the texture center, so the object spins in place.
		batch.draw(texture, position.x - texture.getRegionWidth() / 2, position.y - texture.getRegionHeight() / 2,
				texture.getRegionWidth() / 2, texture.getRegionHeight() / 2, texture.getRegionWidth(), texture.getRegionHeight(),
				1f, 1f, rotation);
	}
}
