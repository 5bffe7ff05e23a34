/*
 * Runs a JavaFX window holding one canvas and drives a frame loop that a subclass fills in through
 * setup, update, draw and the input hooks. start builds the scene, wires mouse and key handlers
 * into a shared map of pressed states, calls setup before the window is shown, and then starts an
 * AnimationTimer. Each frame steps every registered GameObject, lets the game update, optionally
 * clears, sweeps objects flagged as removed and draws the rest. Drawing, text, color, transform
 * and math helpers write straight to the one GraphicsContext, and most return the game so calls
 * can be chained.
 */
package com.renbera;

import com.sun.javafx.tk.FontMetrics;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class Game extends Application
{
	/**
	 * Set to the running instance at the very start of start and null before that; GameObject
	 * constructors read it through instance().
	 */
	protected static Game game;
	private Stage stage;
	private Canvas canvas;
	private Scene scene;
	private GraphicsContext graphicsContext;

	/**
	 * Timestamp in nanoseconds of the previous frame, used to compute each frame's delta.
	 */
	private long then;
	/**
	 * Last mouse position in scene coordinates; the canvas sits at the scene's top-left, so these
	 * match canvas pixels.
	 */
	private double mouseX;
	private double mouseY;
	/**
	 * When false the canvas is never cleared between frames, so drawings from earlier frames stay
	 * visible.
	 */
	private boolean autoClear = true;

	/**
	 * Arguments of the most recent translate and scale calls, not an accumulated transform;
	 * normalizedMouse and the per-frame clear rely on them.
	 */
	private double originX = 0, originY = 0;
	private double scaleX = 1, scaleY = 1;

	private static final String TITLE = "Tiny Game Engine v1.3 by J. Doe (For Educational Purposes Only)";

	private Font font;
	private FontMetrics fontMetrics;
	private String fontFamily;
	private double fontSize;

	/**
	 * Pressed state per key under its uppercase KeyCode name such as SPACE, and per mouse button
	 * under MB1 (left), MB2 (middle) and MB3 (right). A name absent from the map means it was
	 * never pressed.
	 */
	private final HashMap<String, Boolean> input = new HashMap<>();
	/**
	 * Image cache keyed by resource name, filled lazily by load.
	 */
	private final HashMap<String, Image> images = new HashMap<>();
	/**
	 * Objects stepped and drawn each frame, in insertion order.
	 */
	private final List<GameObject> gameObjects = new ArrayList<>();

	public static final Game instance()
	{
		return game;
	}

	/**
	 * Must be called from setup: JavaFX allows initStyle only before the stage is shown, and start
	 * calls sizeToScene afterwards, so the window takes the enlarged canvas size.
	 */
	public final void fullscreen()
	{
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setX(0);
		stage.setY(0);
		width(Screen.getPrimary().getBounds().getWidth());
		height(Screen.getPrimary().getBounds().getHeight());
	}

	protected final void cursor(final boolean visible)
	{
		scene.setCursor(visible? Cursor.DEFAULT: Cursor.NONE);
	}

	protected final void width(final double width)
	{
		canvas.setWidth(width);
	}

	protected final double width()
	{
		return canvas.getWidth();
	}

	protected final void height(final double height)
	{
		canvas.setHeight(height);
	}

	protected final double height()
	{
		return canvas.getHeight();
	}

	public final double mouseX()
	{
		return mouseX;
	}

	public final double mouseY()
	{
		return mouseY;
	}

	/**
	 * Undoes the last translate and scale so the mouse is given in drawing coordinates. Example:
	 * after translate(100, 50) and scale(2), a mouse at (300, 150) gives (100, 50).
	 */
	public final double normalizedMouseX()
	{
		return (mouseX - originX) / scaleX;
	}

	public final double normalizedMouseY()
	{
		return (mouseY - originY) / scaleY;
	}

	protected final void autoClear(final boolean autoClear)
	{
		this.autoClear = autoClear;
	}

	protected final int noOfObjects()
	{
		return gameObjects.size();
	}

	/**
	 * Hook called once from start after the canvas, font and color exist and before the window is
	 * shown; the place to size the canvas, go fullscreen and add objects.
	 */
	protected void setup()
	{

	}

	/**
	 * Hook called each frame after all objects have updated, with delta in seconds since the
	 * previous frame.
	 */
	protected void update(double delta)
	{

	}

	/**
	 * Hook called last each frame, so whatever it draws lies on top of every object.
	 */
	protected void draw()
	{

	}

	/**
	 * Receives 1 for left, 2 for middle and 3 for right; any other button arrives as 1.
	 */
	protected void mousePressed(int button)
	{

	}

	protected void mouseReleased(int button)
	{

	}

	/**
	 * Receives the lowercase KeyCode name, for example space or a.
	 */
	protected void keyPressed(final String key)
	{

	}

	protected void keyReleased(final String key)
	{

	}

	/**
	 * Runs the object's setup before adding it; an object already in the list (by equals) is
	 * skipped and its setup is not run again.
	 */
	public void add(final GameObject object)
	{
		if (!gameObjects.contains(object))
		{
			object.setup();
			gameObjects.add(object);
		}
	}

	/**
	 * Removes at once, unlike GameObject.remove, which only flags the object for the sweep in the
	 * frame loop.
	 */
	public void remove(final GameObject object)
	{
		if (gameObjects.contains(object))
		{
			gameObjects.remove(object);
		}
	}

	public final void exit()
	{
		stage.close();
	}

	public final Game console(final Object value)
	{
		System.out.println(value);
		return this;
	}

	/**
	 * Case-insensitive: the query is uppercased to match the stored KeyCode names, so
	 * keyIsDown("space") reads SPACE.
	 */
	public final boolean keyIsDown(final String key)
	{
		final String upperCaseKey = key.toUpperCase();

		if (input.containsKey(upperCaseKey))
			return input.get(upperCaseKey);

		return false;
	}

	/**
	 * Unknown names leave the code at 0, and since MB0 is never stored they always report false.
	 */
	public final boolean mouseIsDown(final String button)
	{
		int actualButtonCode = 0;

		switch (button.toUpperCase())
		{
			case "LEFT":
				actualButtonCode = 1;
				break;

			case "RIGHT":
				actualButtonCode = 3;
				break;

			case "MIDDLE":
				actualButtonCode = 2;
				break;
		}

		final String key = "MB" + actualButtonCode;

		if (input.containsKey(key))
			return input.get(key);

		return false;
	}

	public final Game ellipse(final double x, final double y, final double width, final double height)
	{
		graphicsContext.fillOval(x, y, width, height);
		return this;
	}

	public final Game circle(final double x, final double y, final double radius)
	{
		ellipse(x, y, radius * 2, radius * 2);
		return this;
	}

	public final Game rectangle(final double x, final double y, final double width, final double height)
	{
		graphicsContext.fillRect(x, y, width, height);
		return this;
	}

	public final Game square(final double x, final double y, final double size)
	{
		rectangle(x, y, size, size);
		return this;
	}

	/**
	 * Takes x, y pairs; fewer than two points draws nothing and a trailing unpaired value is
	 * ignored. Example: line(0, 0, 10, 0, 10, 10, 5) strokes two segments and drops the 5.
	 */
	public final Game line(final double... coordinates)
	{
		if (coordinates.length < 4)
			return this;

		graphicsContext.beginPath();
		graphicsContext.moveTo(coordinates[0], coordinates[1]);

		for (int i = 2; i + 1 < coordinates.length; i += 2)
			graphicsContext.lineTo(coordinates[i], coordinates[i + 1]);

		graphicsContext.stroke();
		return this;
	}

	public final Game lineWidth(final double width)
	{
		graphicsContext.setLineWidth(width);
		return this;
	}

	/**
	 * Unrecognised names leave the current cap unchanged; textAlign behaves the same way.
	 */
	public final Game lineCap(final String type)
	{
		switch (type.toUpperCase())
		{
			case "ROUND":
				graphicsContext.setLineCap(StrokeLineCap.ROUND);
				break;

			case "BUTT":
				graphicsContext.setLineCap(StrokeLineCap.BUTT);
				break;

			case "SQUARE":
				graphicsContext.setLineCap(StrokeLineCap.SQUARE);
				break;
		}

		return this;
	}

	/**
	 * Resolves the name relative to this class's package and caches the Image, so each resource
	 * loads once. A missing resource makes getResource return null and the call throws.
	 */
	private void load(final String name)
	{
		if (!images.containsKey(name))
			images.put(name, new Image(Game.class.getResource(name).toExternalForm()));
	}

	/**
	 * Any failure in loading or drawing is caught and reported on standard output, so the frame
	 * carries on.
	 */
	public final Game image(final String name, final double x, final double y)
	{
		try
		{
			load(name);
			graphicsContext.drawImage(images.get(name), x, y);
		}
		catch (final Exception exception)
		{
			console(String.format("Failed to load and draw image '%s'.", name));
		}

		return this;
	}

	/**
	 * Unlike image, load failures propagate from here to the caller.
	 */
	public final double imageWidth(final String name)
	{
		load(name);
		return images.get(name).getWidth();
	}

	public final double imageHeight(final String name)
	{
		load(name);
		return images.get(name).getHeight();
	}

	/**
	 * Keeps the current size, while the int overload keeps the current family; both rely on
	 * font(name, size) having run once, which start does.
	 */
	public final Game font(final String name)
	{
		font(name, fontSize);
		return this;
	}

	public final Game font(final int size)
	{
		font(fontFamily, size);
		return this;
	}

	/**
	 * DEFAULT, in any case, loads Font.ttf from this package; other names are looked up as font
	 * families. The metrics are kept for textHeight.
	 */
	public final Game font(final String name, final double size)
	{
		fontFamily = name;
		fontSize = size;
		font = fontFamily.toUpperCase().equals("DEFAULT") ? Font.loadFont(Game.class.getResource("Font.ttf").toExternalForm(), fontSize) : Font.font(fontFamily, fontSize);
		fontMetrics = Toolkit.getToolkit().getFontLoader().getFontMetrics(font);
		graphicsContext.setFont(font);
		return this;
	}

	public final Game text(final Object value, final double x, final double y)
	{
		graphicsContext.fillText(value.toString(), x, y);
		return this;
	}

	/**
	 * Measures with a temporary Text node set to the current font.
	 */
	public final double textWidth(final String text)
	{
		final Text measure = new Text(text);
		measure.setFont(font);
		return measure.getLayoutBounds().getWidth();
	}

	/**
	 * Returns the current font's line height; the text argument does not affect the result.
	 */
	public final double textHeight(final String text)
	{
		return fontMetrics.getLineHeight();
	}

	public final Game textAlign(String type)
	{
		switch (type.toUpperCase())
		{
			case "LEFT":
				graphicsContext.setTextAlign(TextAlignment.LEFT);
				break;

			case "RIGHT":
				graphicsContext.setTextAlign(TextAlignment.RIGHT);
				break;

			case "CENTER":
				graphicsContext.setTextAlign(TextAlignment.CENTER);
				break;
		}

		return this;
	}

	/**
	 * RANDOM picks separate random colors for fill and stroke; any other value goes to Color.web,
	 * which accepts hex, named and CSS rgb forms and throws on text it cannot parse.
	 */
	public final Game color(final String hexValue)
	{
		if (hexValue.toUpperCase().equals("RANDOM"))
		{
			graphicsContext.setFill(Color.web(random("color")));
			graphicsContext.setStroke(Color.web(random("color")));
		}
		else
		{
			graphicsContext.setFill(Color.web(hexValue));
			graphicsContext.setStroke(Color.web(hexValue));
		}

		return this;
	}

	public final Game color(final String hexValue, final double opacity)
	{
		if (hexValue.toUpperCase().equals("RANDOM"))
		{
			graphicsContext.setFill(Color.web(random("color"), opacity));
			graphicsContext.setStroke(Color.web(random("color"), opacity));
		}
		else
		{
			graphicsContext.setFill(Color.web(hexValue, opacity));
			graphicsContext.setStroke(Color.web(hexValue, opacity));
		}

		return this;
	}

	/**
	 * Sets the scene fill, which shows only where the canvas is transparent, such as after a
	 * clear.
	 */
	public final Game background(final String hexValue)
	{
		scene.setFill(Color.web(hexValue));
		return this;
	}

	/**
	 * Saves the whole canvas state, including transform, colors, font and line settings. popState
	 * restores it, but the recorded origin and scale used by normalizedMouse keep their latest
	 * values.
	 */
	public final Game pushState()
	{
		graphicsContext.save();
		return this;
	}

	public final Game popState()
	{
		graphicsContext.restore();
		return this;
	}

	public final Game rotate(final double angle)
	{
		graphicsContext.rotate(angle);
		return this;
	}

	public final Game scale(final double scale)
	{
		scale(scale, scale);
		return this;
	}

	/**
	 * Multiplies into the current canvas transform while recording only these factors.
	 */
	public final Game scale(final double x, final double y)
	{
		graphicsContext.scale(x, y);
		scaleX = x;
		scaleY = y;
		return this;
	}

	public final Game translate(final double x, final double y)
	{
		graphicsContext.translate(x, y);
		originX = x;
		originY = y;
		return this;
	}

	public final double random()
	{
		return Math.random();
	}

	public final double random(final double max)
	{
		return Math.random() * max;
	}

	/**
	 * Returns a value from min up to, but not including, max.
	 */
	public final double random(final double min, final double max)
	{
		return Math.random() * (max - min) + min;
	}

	/**
	 * Returns 0 or 1.
	 */
	public final int randomInt()
	{
		return (int) Math.floor(random(2));
	}

	public final int randomInt(final int max)
	{
		return (int) Math.floor(random(max));
	}

	/**
	 * Floors a value in [min, max), so for non-negative bounds the result runs from min to max -
	 * 1; randomInt(1, 7) gives 1 to 6.
	 */
	public final int randomInt(final int min, final int max)
	{
		return (int) Math.floor(random(min, max));
	}

	/**
	 * Only "color" is recognised, giving a CSS rgb string with each channel 0 to 255; other names
	 * return null.
	 */
	public final String random(final String name)
	{
		switch (name.toUpperCase())
		{
			case "COLOR":
				final int r = randomInt(256);
				final int g = randomInt(256);
				final int b = randomInt(256);
				return String.format("rgb(%d,%d,%d)", r, g, b);
		}

		return null;
	}

	/**
	 * The trig helpers take degrees: sin(90) converts to PI/2 and gives 1.
	 */
	public final double sin(final double angle)
	{
		return Math.sin(angle * Math.PI / 180);
	}

	public final double cos(final double angle)
	{
		return Math.cos(angle * Math.PI / 180);
	}

	public final double tan(final double angle)
	{
		return Math.tan(angle * Math.PI / 180);
	}

	/**
	 * Where value sits between low and high as a fraction: norm(5, 0, 10) is 0.5. Equal bounds
	 * divide by zero.
	 */
	public final double norm(final double value, final double low, final double high)
	{
		return (value - low) / (high - low);
	}

	public final double lerp(final double amount, final double low, final double high)
	{
		return (high - low) * amount + low;
	}

	/**
	 * Rescales between ranges: map(5, 0, 10, 100, 200) normalises to 0.5 and interpolates to 150.
	 */
	public final double map(final double value, final double fromLow, final double fromHigh, final double toLow, final double toHigh)
	{
		return lerp(norm(value, fromLow, fromHigh), toLow, toHigh);
	}

	/**
	 * If min exceeds max the result is max.
	 */
	public final double clamp(final double value, final double min, final double max)
	{
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Euclidean distance: (0, 0) to (3, 4) gives 5.
	 */
	public final double distance(final double x1, final double y1, final double x2, final double y2)
	{
		final double x = x2 - x1;
		final double y = y2 - y1;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Axis-aligned box test of one object against every other listed object, skipping itself by
	 * identity. Objects flagged during this frame's update are still listed and still count.
	 */
	protected boolean collides(final GameObject gameObject)
	{
		final double ax1 = gameObject.x();
		final double ay1 = gameObject.y();
		final double ax2 = ax1 + gameObject.width();
		final double ay2 = ay1 + gameObject.height();

		for (final GameObject object : gameObjects)
		{
			if (gameObject != object)
			{
				final double bx1 = object.x();
				final double by1 = object.y();
				final double bx2 = bx1 + object.width();
				final double by2 = by1 + object.height();

				// Bounding boxes overlap (touching edges count)
				if (!(ax1 > bx2) && !(ax2 < bx1) && !(ay1 > by2) && !(ay2 < by1))
					return true;
			}
		}

		return false;
	}

	/**
	 * Called by the JavaFX launcher on the application thread. The game reference is set first so
	 * objects built in setup can bind to it, and font and color exist before setup draws or
	 * measures anything.
	 */
	public final void start(final Stage stage)
	{
		Game.game = this;
		this.stage = stage;

		final Group group = new Group();
		scene = new Scene(group, Color.BLACK);
		canvas = new Canvas(800, 600);
		graphicsContext = canvas.getGraphicsContext2D();
		font("default", 20);
		color("#ffffff");

		canvas.setOnMouseMoved(event ->
		{
			// Drags raise separate events, so the same handler takes them too and the position
			// follows the mouse while a button is held.
			mouseX = event.getSceneX();
			mouseY = event.getSceneY();
		});
		canvas.setOnMouseDragged(canvas.getOnMouseMoved());

		canvas.setOnMousePressed(event ->
		{
			int button = 1;

			switch (event.getButton())
			{
				case MIDDLE:
					button = 2;
					break;

				case SECONDARY:
					button = 3;
					break;
			}

			// Stored under the same MB keys that mouseIsDown builds, and before the hook runs, so
			// the hook already sees the button as down.
			final String key = "MB" + button;

			if (input.containsKey(key))
				input.replace(key, true);
			else
				input.put(key, true);

			mousePressed(button);
		});

		canvas.setOnMouseReleased(event ->
		{
			int button = 1;

			switch (event.getButton())
			{
				case MIDDLE:
					button = 2;
					break;

				case SECONDARY:
					button = 3;
					break;
			}

			final String key = "MB" + button;

			if (input.containsKey(key))
				input.replace(key, false);
			else
				input.put(key, false);

			mouseReleased(button);
		});

		scene.setOnKeyPressed(event ->
		{
			// The KeyCode name is stored uppercase for keyIsDown and handed to the hook in
			// lowercase.
			final String key = String.valueOf(event.getCode());

			if (input.containsKey(key))
				input.replace(key, true);
			else
				input.put(key, true);

			keyPressed(key.toLowerCase());
		});

		scene.setOnKeyReleased(event ->
		{
			final String key = String.valueOf(event.getCode());

			if (input.containsKey(key))
				input.replace(key, false);
			else
				input.put(key, false);

			keyReleased(key.toLowerCase());
		});

		group.getChildren().add(canvas);
		stage.setScene(scene);
		stage.setTitle(TITLE);
		stage.setResizable(false);

		setup();

		// Sizes the window after setup so any canvas size set there is used.
		stage.sizeToScene();
		stage.show();

		// Starting the clock here makes the first delta the time since the window was shown.
		then = System.nanoTime();
		new AnimationTimer()
		{
			@Override
			public void handle(final long now)
			{
				// Nanoseconds to seconds: a gap of 16,666,667 ns gives about 0.0167.
				final double delta = (now - then) / 1000000000.0;
				then = now;

				// Each frame runs in this order: objects update, then the game updates, then the
				// canvas is cleared, flagged objects are dropped, and only then does anything
				// draw. An object removed during update is never drawn in that frame. Objects run
				// from a copy of the list, so their updates may add and remove objects.
				new ArrayList<>(gameObjects).forEach(object -> object.updateInternal(delta));
				update(delta);

				// When only a translation is in effect, starting at minus its offset puts the
				// cleared rectangle at the canvas's top-left.
				if (autoClear)
					graphicsContext.clearRect(-originX, -originY, width(), height());

				// Iterate backwards so removals don't skip elements
				for (int i = gameObjects.size() - 1; i >= 0; i--)
				{
					final GameObject object = gameObjects.get(i);

					if (object.isRemoved())
						gameObjects.remove(object);
				}

				// Objects draw in list order, so later-added objects paint over earlier ones.
				gameObjects.forEach(GameObject::draw);
				draw();
			}
		}.start();
	}

	public static final double PI = Math.PI;
}
