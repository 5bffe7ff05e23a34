/*
 * Describes a box-shaped entity with position, size, per-frame speed and acceleration that the
 * running game steps and draws each frame. Its constructor binds it to the game instance set in
 * start, so objects must be created after start has begun. Subclasses override setup, update and
 * draw; the game calls updateInternal, which moves the object before running update. Removal only
 * sets a flag that the frame loop acts on after updating, and the many final helpers forward to
 * the shared game so drawing and math read the same as in a Game subclass.
 */
package com.renbera;

public class GameObject
{
	/**
	 * Taken once at construction from Game.instance(); null if the object is built before the game
	 * has started.
	 */
	protected final Game game;
	private double x;
	private double y;
	private double width;
	private double height;
	private double speedX;
	private double speedY;
	private double accelerationX;
	private double accelerationY;
	private boolean removed;

	/**
	 * Defaults to a 50 by 50 box at the origin with no motion.
	 */
	public GameObject()
	{
		game = Game.instance();
		width = 50;
		height = 50;
		removed = false;
	}

	protected boolean isRemoved()
	{
		return removed;
	}

	/**
	 * Adds through Game.add, which runs setup first and ignores an object already listed.
	 */
	public GameObject addToGame()
	{
		game.add(this);
		return this;
	}

	/**
	 * Only sets the flag; the frame loop drops the object after all updates and before drawing, so
	 * it is not drawn in this frame.
	 */
	public GameObject remove()
	{
		removed = true;
		return this;
	}

	/**
	 * True when the box lies wholly outside the canvas. Example with width 50: an x of -60 is
	 * below -50, so it counts as invisible, while -40 does not.
	 */
	public boolean invisible()
	{
		return x() < -width() || x() > game.width() || y < -height() || y > game.height();
	}

	public double x()
	{
		return x;
	}

	public GameObject x(final double value)
	{
		x = value;
		return this;
	}

	public double y()
	{
		return y;
	}

	public GameObject y(final double value)
	{
		y = value;
		return this;
	}

	public GameObject position(final double x, final double y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	public double width()
	{
		return width;
	}

	public GameObject width(final double value)
	{
		width = value;
		return this;
	}

	public double height()
	{
		return height;
	}

	public GameObject height(final double value)
	{
		height = value;
		return this;
	}

	public GameObject size(final double width, final double height)
	{
		this.width = width;
		this.height = height;
		return this;
	}

	public GameObject size(final double value)
	{
		width = value;
		height = value;
		return this;
	}

	public double speedX()
	{
		return speedX;
	}

	public GameObject speedX(final double speedX)
	{
		this.speedX = speedX;
		return this;
	}

	public double speedY()
	{
		return speedY;
	}

	public GameObject speedY(final double speedY)
	{
		this.speedY = speedY;
		return this;
	}

	public GameObject speed(final double speedX, final double speedY)
	{
		this.speedX = speedX;
		this.speedY = speedY;
		return this;
	}

	public double accelerationX()
	{
		return accelerationX;
	}

	public GameObject accelerationX(final double accelerationX)
	{
		this.accelerationX = accelerationX;
		return this;
	}

	public double accelerationY()
	{
		return accelerationY;
	}

	public GameObject accelerationY(final double accelerationY)
	{
		this.accelerationY = accelerationY;
		return this;
	}

	public GameObject acceleration(final double accelerationX, final double accelerationY)
	{
		this.accelerationX = accelerationX;
		this.accelerationY = accelerationY;
		return this;
	}

	/**
	 * Speeds are per frame, not scaled by delta. Position moves before speed gains acceleration: x
	 * 0, speed 2, acceleration 1 gives x 2, then 5, over two frames.
	 */
	protected final void updateInternal(final double delta)
	{
		x += speedX;
		y += speedY;

		speedX += accelerationX;
		speedY += accelerationY;

		update(delta);
	}

	/**
	 * Called by Game.add just before the object joins the list.
	 */
	protected void setup()
	{

	}

	protected void update(double delta)
	{

	}

	/**
	 * Default look: a filled box over the object's bounds in the current fill color.
	 */
	protected void draw()
	{
		rectangle(x, y, width, height);
	}

	/**
	 * Checks this box against every other object in the game, touching edges included.
	 */
	protected boolean collides()
	{
		return game.collides(this);
	}

	/**
	 * From here on the helpers forward to the shared game and return it, so a chain continues on
	 * Game, not on this object.
	 */
	public final Game ellipse(final double x, final double y, final double width, final double height)
	{
		return game.ellipse(x, y, width, height);
	}

	public final Game circle(final double x, final double y, final double radius)
	{
		return game.circle(x, y, radius);
	}

	public final Game rectangle(final double x, final double y, final double width, final double height)
	{
		return game.rectangle(x, y, width, height);
	}

	public final Game square(final double x, final double y, final double size)
	{
		return game.square(x, y, size);
	}

	public final Game line(final double... coordinates)
	{
		return game.line(coordinates);
	}

	public final Game lineWidth(final double width)
	{
		return game.lineWidth(width);
	}

	public final Game lineCap(final String type)
	{
		return game.lineCap(type);
	}

	public final Game image(final String name, final double x, final double y)
	{
		return game.image(name, x, y);
	}

	public final double imageWidth(final String name)
	{
		return game.imageWidth(name);
	}

	public final double imageHeight(final String name)
	{
		return game.imageHeight(name);
	}

	public final Game font(final String name)
	{
		return game.font(name);
	}

	public final Game font(final int size)
	{
		return game.font(size);
	}

	public final Game font(final String name, final double size)
	{
		return game.font(name, size);
	}

	public final Game text(final Object value, final double x, final double y)
	{
		return game.text(value, x, y);
	}

	public final double textWidth(final String text)
	{
		return game.textWidth(text);
	}

	public final double textHeight(final String text)
	{
		return game.textHeight(text);
	}

	public final Game textAlign(final String type)
	{
		return game.textAlign(type);
	}

	public final Game color(final String hexValue)
	{
		return game.color(hexValue);
	}

	public final Game color(final String hexValue, final double opacity)
	{
		return game.color(hexValue, opacity);
	}

	public final Game pushState()
	{
		return game.pushState();
	}

	public final Game popState()
	{
		return game.popState();
	}

	public final Game rotate(final double angle)
	{
		return game.rotate(angle);
	}

	public final Game scale(final double scale)
	{
		return game.scale(scale);
	}

	public final Game scale(final double x, final double y)
	{
		return game.scale(x, y);
	}

	public final Game translate(final double x, final double y)
	{
		return game.translate(x, y);
	}

	public final double random()
	{
		return game.random();
	}

	public final double random(final double max)
	{
		return game.random(max);
	}

	public final double random(final double min, final double max)
	{
		return game.random(min, max);
	}

	public final int randomInt()
	{
		return game.randomInt();
	}

	public final int randomInt(final int max)
	{
		return game.randomInt(max);
	}

	public final int randomInt(final int min, final int max)
	{
		return game.randomInt(min, max);
	}

	public final String random(final String name)
	{
		return game.random(name);
	}

	public final double sin(final double angle)
	{
		return game.sin(angle);
	}

	public final double cos(final double angle)
	{
		return game.cos(angle);
	}

	public final double tan(final double angle)
	{
		return game.tan(angle);
	}

	public final double norm(final double value, final double low, final double high)
	{
		return game.norm(value, low, high);
	}

	public final double lerp(final double amount, final double low, final double high)
	{
		return game.lerp(amount, low, high);
	}

	public final double map(final double value, final double fromLow, final double fromHigh, final double toLow, final double toHigh)
	{
		return game.map(value, fromLow, fromHigh, toLow, toHigh);
	}

	public final double clamp(final double value, final double min, final double max)
	{
		return game.clamp(value, min, max);
	}

	public final double distance(final double x1, final double y1, final double x2, final double y2)
	{
		return game.distance(x1, y1, x2, y2);
	}

	public static final double PI = Math.PI;
}
