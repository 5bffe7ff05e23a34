package com.renbera.example;

import com.renbera.Game;
import com.renbera.GameObject;

/**
 * A short example game: the arrow keys move the player, a click drops a box that falls, and the
 * player turns red while it touches one. Escape ends the game.
 */
public class Example extends Game
{
	private GameObject player;

	public static void main(final String[] args)
	{
		launch(args);
	}

	@Override
	protected void setup()
	{
		background("#202030");
		// Objects are made once the game has started, as they take it from Game.instance().
		player = new GameObject()
		{
			@Override
			protected void draw()
			{
				color(collides() ? "#ff4040" : "#40c0ff");
				super.draw();
			}
		}.position(375, 500).addToGame();
	}

	@Override
	protected void update(final double delta)
	{
		player.speed(keyIsDown("right") ? 5 : keyIsDown("left") ? -5 : 0, keyIsDown("down") ? 5 : keyIsDown("up") ? -5 : 0);
	}

	@Override
	protected void keyPressed(final String key)
	{
		if (key.equals("escape"))
			exit();
	}

	@Override
	protected void mousePressed(final int button)
	{
		new Box().position(mouseX() - 15, mouseY() - 15).addToGame();
	}

	@Override
	protected void draw()
	{
		color("#ffffff").lineWidth(2).line(player.x() + 25, player.y() + 25, mouseX(), mouseY());
		circle(mouseX() - 5, mouseY() - 5, 5);
		textAlign("center").text("Arrow keys move, a click drops a box, Esc quits. Objects: " + noOfObjects(), width() / 2, 40);
	}

	/** Falls faster and faster, and leaves the game once it is off the canvas. */
	private static class Box extends GameObject
	{
		@Override
		protected void setup()
		{
			size(30).accelerationY(0.2);
		}

		@Override
		protected void update(final double delta)
		{
			if (invisible())
				remove();
		}

		@Override
		protected void draw()
		{
			color("#ffcc00");
			super.draw();
		}
	}
}
