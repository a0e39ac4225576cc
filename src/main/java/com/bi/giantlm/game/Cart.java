/*
 * The player's cart, moved by simple velocity and acceleration integration each frame. Its small
 * collision box sits inside the sprite and is checked against falling objects.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

public class Cart {
	private TextureRegion texture;
	
	public final Rectangle bounds;
	public final Vector2 velocity, acceleration, position;
	
	public Cart(TextureRegion texture) {
		this.texture = texture;
		// The collision box is 60% of the texture width and 10% of its height.
		bounds = new Rectangle(0, 0, texture.getRegionWidth() * 0.6f, texture.getRegionHeight() * 0.1f);
		velocity = new Vector2();
		acceleration = new Vector2();
		position = new Vector2();
	}
	
	public void update(float delta) {
		velocity.add(acceleration.x * delta, acceleration.y * delta);
		position.add(velocity.x * delta, velocity.y * delta);
		// For a 100x100 texture the box is 60x10, covering x-36 to x+24 and y+20 to y+30 around
		// the cart's center.
		bounds.setPosition(position.x - 0.6f * bounds.width, position.y + 2f * bounds.height);
	}
	
	public void draw(SpriteBatch b) {
		// The texture is drawn centered on position.
		b.draw(texture, position.x - texture.getRegionWidth() / 2,
				position.y - texture.getRegionHeight() / 2);
	}
	
	public void stop() {
		// Stops only horizontal motion; vertical motion is kept.
		velocity.x = acceleration.x = 0;
	}
	
	public boolean overlaps(DroppedObject other) {
		return other.bounds.overlaps(bounds);
	}
}
