/*
 * Runs real games on JavaFX stages and checks their windows, frame order, object lists, input,
 * drawing, text, transforms and helpers. Each test hands a game to start, which closes the
 * previous stage, starts the game on a new one from the JavaFX thread, then waits two frames. The
 * fx helper runs work on the JavaFX thread and blocks for its result, so game state is read there
 * while frames keep running. The key, mouse and snapshot helpers act on the stage kept in window,
 * so they only work after start.
 */
package com.renbera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Group;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs real games on JavaFX stages: the engine's own timer runs the frames, input goes in as
 * JavaFX events, and what is drawn is read back from a snapshot of the scene.
 */
class GameTest
{
	/**
	 * The stage of the latest start call; it stays null until the first one and is closed by the
	 * next.
	 */
	private Stage window;

	@BeforeAll
	static void startJavaFx()
	{
		// Keeps the JavaFX runtime alive after a test closes its last window, as start and exit
		// do; without this, later runLater calls would never run and fx would time out.
		Platform.setImplicitExit(false);
		// Platform.startup may only be called once per JVM, so the toolkit is booted once for the
		// whole class.
		Platform.startup(() -> {});
	}

	@Test
	void startRunsSetupBeforeShowingAnEightHundredBySixHundredWindow() throws Exception
	{
		final List<Boolean> shownDuringSetup = new ArrayList<>();
		start(new Game()
		{
			@Override
			protected void setup()
			{
				// setup runs inside start, so recording isShowing here shows whether the window
				// was already up.
				shownDuringSetup.add(window.isShowing());
			}
		});
		// A single false proves setup ran exactly once, before the window was shown.
		assertEquals(List.of(false), shownDuringSetup);
		assertTrue(window.isShowing());
		assertEquals("Tiny Game Engine v1.3 by J. Doe (For Educational Purposes Only)", window.getTitle());
		assertEquals(800, window.getScene().getWidth());
		assertEquals(600, window.getScene().getHeight());

		// Sizes set in setup replace the default 800 by 600 before the scene is built.
		start(new Game()
		{
			@Override
			protected void setup()
			{
				width(320);
				height(240);
			}
		});
		assertEquals(320, window.getScene().getWidth());
		assertEquals(240, window.getScene().getHeight());

		start(new Game()
		{
			@Override
			protected void setup()
			{
				fullscreen();
			}
		});
		assertEquals(Screen.getPrimary().getBounds().getWidth(), window.getScene().getWidth());
		assertEquals(Screen.getPrimary().getBounds().getHeight(), window.getScene().getHeight());
	}

	@Test
	void framesMoveObjectsBeforeAcceleratingThemAndUpdateObjectsBeforeTheGame() throws Exception
	{
		// Filled from the JavaFX thread while frames run, so the test reads it only through fx.
		final List<String> log = new ArrayList<>();
		final List<Double> deltas = new ArrayList<>();
		start(new Game()
		{
			@Override
			protected void setup()
			{
				// Updates may add and remove objects: one is added each frame and takes itself out
				// in the next.
				new GameObject()
				{
					@Override
					protected void update(final double delta)
					{
						// Adds an object while the frame is walking the object list, which the
						// loop must tolerate.
						new GameObject()
						{
							@Override
							protected void update(final double delta)
							{
								// Takes itself out during its own update, the other half of
								// changing the list mid-frame.
								game.remove(this);
							}
						}.addToGame();
					}
				}.addToGame();
				// Starts at x 0 with speed 2 and acceleration 1 to expose the order of moving and
				// accelerating.
				new GameObject()
				{
					@Override
					protected void update(final double delta)
					{
						log.add("object at " + x());
					}
				}.speedX(2).accelerationX(1).addToGame();
			}

			@Override
			protected void update(final double delta)
			{
				log.add("game");
				deltas.add(delta);
			}
		});
		// One more frame on top of start's two gives at least three frames, so six log entries
		// exist.
		frames(1);
		// Moving before accelerating gives x 0+2=2 (speed then 3), 2+3=5 (speed 4), 5+4=9;
		// accelerating first would give 3, 7, 12. Each object entry comes before game, so objects
		// update first. The copy is taken on the JavaFX thread, as the loop keeps appending.
		assertEquals(List.of("object at 2.0", "game", "object at 5.0", "game", "object at 9.0", "game"), fx(() -> List.copyOf(log.subList(0, 6))));
		// deltas::toString builds the failure message only if the check fails.
		assertTrue(fx(() -> deltas.stream().allMatch(delta -> delta > 0 && delta < 1)), deltas::toString);
	}

	@Test
	void objectsJoinOnceAndLeaveAtTheSweepOrAtOnce() throws Exception
	{
		final Game game = start(new Game() {});
		final int[] setups = {0};
		final int[] draws = {0};
		// All adds and counts happen in one JavaFX call, so no frame runs in between.
		final List<Integer> counts = fx(() ->
		{
			new GameObject()
			{
				@Override
				protected void setup()
				{
					setups[0]++;
				}
			}.addToGame().addToGame();
			// Removes itself in its first update; draws stays 0, so it leaves before that frame's
			// drawing.
			new GameObject()
			{
				@Override
				protected void update(final double delta)
				{
					remove();
				}

				@Override
				protected void draw()
				{
					draws[0]++;
				}
			}.addToGame();
			final GameObject removedAtOnce = new GameObject().addToGame();
			final int added = game.noOfObjects();
			// game.remove takes effect at once, so the count drops from 3 to 2 within this call.
			game.remove(removedAtOnce);
			return List.of(added, game.noOfObjects());
		});
		assertEquals(List.of(3, 2), counts);
		// After two frames only the object that counts setups is left.
		frames(2);
		assertEquals(1, fx(game::noOfObjects));
		assertEquals(1, setups[0]);
		assertEquals(0, draws[0]);

		// Objects are 50 by 50 on the 800 by 600 canvas.
		assertFalse(new GameObject().position(-50, -50).invisible());
		// At 800, 600 the left and top edges still touch the canvas corner, so it counts as
		// visible.
		assertFalse(new GameObject().position(800, 600).invisible());
		// One step further out, at -51 the right edge is at -1, off the canvas; the next three
		// lines check the other sides.
		assertTrue(new GameObject().position(-51, 0).invisible());
		assertTrue(new GameObject().position(801, 0).invisible());
		assertTrue(new GameObject().position(0, -51).invisible());
		assertTrue(new GameObject().position(0, 601).invisible());
	}

	@Test
	void boxesThatOverlapOrTouchCollide() throws Exception
	{
		start(new Game() {});
		final List<Boolean> collisions = fx(() ->
		{
			// Both boxes are 50 by 50; box keeps its first position, which the expected results
			// put at the origin.
			final GameObject box = new GameObject().addToGame();
			final GameObject other = new GameObject().addToGame();
			final List<Boolean> results = new ArrayList<>();
			// Apart across, apart down, corners touching, overlapping; each seen from both boxes.
			for (final double[] position : new double[][] {{51, 0}, {0, 51}, {50, 50}, {25, 25}})
			{
				other.position(position[0], position[1]);
				results.add(box.collides());
				results.add(other.collides());
			}
			return results;
		});
		// At 51 a one-unit gap stays on each axis, so no collision; at 50, 50 the corners touch,
		// which counts, and overlap counts too, from either box.
		assertEquals(List.of(false, false, false, false, true, true, true, true), collisions);
	}

	@Test
	void keysAreDownInAnyCaseAndReachTheHooksInLowerCase() throws Exception
	{
		final Recorder game = start(new Recorder());
		assertFalse(game.keyIsDown("space"));
		// KeyCode.SPACE arrives at the hooks as lower-case "space", and keyIsDown matches any
		// case.
		key(KeyEvent.KEY_PRESSED, KeyCode.SPACE);
		assertTrue(game.keyIsDown("space"));
		assertTrue(game.keyIsDown("Space"));
		key(KeyEvent.KEY_RELEASED, KeyCode.SPACE);
		assertFalse(game.keyIsDown("SPACE"));
		assertEquals(List.of("pressed space", "released space"), game.calls);
	}

	@Test
	void mouseButtonsAndPositionUnderTranslateAndScale() throws Exception
	{
		final Recorder game = start(new Recorder()
		{
			@Override
			protected void setup()
			{
				translate(100, 50);
				// The origin shift and the doubling also apply to the mouse position the game
				// reports.
				scale(2);
			}
		});
		// Each button goes down, then each comes up; the left, middle and right states after each step.
		final List<List<Boolean>> down = new ArrayList<>();
		// Buttons are pressed middle, right, left and then released in the same order, so each
		// state changes at its own step.
		for (final EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
			for (final MouseButton button : List.of(MouseButton.MIDDLE, MouseButton.SECONDARY, MouseButton.PRIMARY))
			{
				mouse(type, button, 300, 250);
				// "MIDDLE" matches in any case; "side" is never down, whatever is pressed.
				down.add(List.of(game.mouseIsDown("left"), game.mouseIsDown("MIDDLE"), game.mouseIsDown("right"), game.mouseIsDown("side")));
			}
		assertEquals(List.of(List.of(false, true, false, false), List.of(false, true, true, false), List.of(true, true, true, false), List.of(true, false, true, false), List.of(true, false, false, false), List.of(false, false, false, false)), down);
		// The hooks get button numbers: left 1, middle 2, right 3.
		assertEquals(List.of("pressed 2", "pressed 3", "pressed 1", "released 2", "released 3", "released 1"), game.calls);

		mouse(MouseEvent.MOUSE_MOVED, MouseButton.NONE, 300, 250);
		// mouseX and mouseY stay raw, while the normalized pair undoes the transform: (300 - 100)
		// / 2 = 100 and (250 - 50) / 2 = 100.
		assertEquals(List.of(300.0, 250.0, 100.0, 100.0), List.of(game.mouseX(), game.mouseY(), game.normalizedMouseX(), game.normalizedMouseY()));
		// Dragging with a button held also updates the position.
		mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 500, 400);
		assertEquals(List.of(500.0, 400.0), List.of(game.mouseX(), game.mouseY()));
	}

	@Test
	void shapesAreDrawnInTheColourSetOverTheBackground() throws Exception
	{
		start(new Game()
		{
			@Override
			protected void setup()
			{
				background("#102030");
			}

			@Override
			protected void draw()
			{
				color("#ff0000").rectangle(10, 10, 20, 20);
				color("#00ff00").circle(100, 100, 40);
				color("#0000ff").lineWidth(4).line(200, 12, 300, 12);
				color("#ffffff", 0.5).rectangle(400, 10, 20, 20);
			}
		});
		final PixelReader pixels = snapshot();
		// The middle of the red square, which spans 10 to 30.
		assertEquals(Color.web("#ff0000"), pixels.getColor(20, 20));
		// circle takes a top-left corner and a radius: corner 100, 100 and radius 40 give a centre
		// at 140, 140, and 175 is 35 below it, inside.
		assertEquals(Color.web("#00ff00"), pixels.getColor(140, 175));
		// A 4-wide line at y 12 covers this point.
		assertEquals(Color.web("#0000ff"), pixels.getColor(250, 12));
		// Half-alpha white over a background red of 0x10 blends to (1 + 16/255) / 2, about 0.53.
		assertEquals((1 + 0x10 / 255.0) / 2, pixels.getColor(410, 20).getRed(), 0.01);
		// A point nothing was drawn on shows the background.
		assertEquals(Color.web("#102030"), pixels.getColor(700, 500));
	}

	@Test
	void autoClearOffKeepsTheLastFrame() throws Exception
	{
		// Draws a square only in its first frame, so later frames show whether the canvas was
		// cleared.
		class FirstFrameOnly extends Game
		{
			private final boolean keep;
			private int frame;

			FirstFrameOnly(final boolean keep)
			{
				this.keep = keep;
			}

			@Override
			protected void setup()
			{
				autoClear(!keep);
			}

			@Override
			protected void draw()
			{
				if (frame++ == 0)
					square(10, 10, 20);
			}
		}

		start(new FirstFrameOnly(true));
		// With autoClear off, the white square from frame one survives the later frames.
		assertEquals(Color.WHITE, snapshot().getColor(20, 20));
		start(new FirstFrameOnly(false));
		// With clearing on, the point returns to black, the background when none is set.
		assertEquals(Color.BLACK, snapshot().getColor(20, 20));
	}

	@Test
	void imagesAreDrawnByNameAndAMissingOneIsLogged() throws Exception
	{
		final Game game = new Game()
		{
			@Override
			protected void setup()
			{
				autoClear(false);
				// The chain goes on after the missing image, so a failed load does not stop
				// drawing.
				image("missing.png", 0, 0).image("dot.png", 10, 10);
			}
		};
		// start runs inside printed, so the message from setup is captured.
		assertEquals("Failed to load and draw image 'missing.png'." + System.lineSeparator(), printed(() -> start(game)));
		// dot.png is 4 by 3 and drawn at 10, 10, so 13, 12 is inside it.
		assertEquals(Color.RED, snapshot().getColor(13, 12));
		assertEquals(List.of(4.0, 3.0), fx(() -> List.of(game.imageWidth("dot.png"), game.imageHeight("dot.png"))));
	}

	@Test
	void textIsDrawnInTheShippedFontAndAligned() throws Exception
	{
		final Game game = start(new Game()
		{
			@Override
			protected void draw()
			{
				textAlign("right").text("Hello", 400, 100);
				textAlign("center").text("Hello", 400, 200);
				textAlign("left").text(12345, 400, 300);
			}
		});
		final PixelReader pixels = snapshot();
		// Right-aligned, the text ends at 400 and begins its width, in the shipped font, before.
		final int start = 400 - (int) game.textWidth("Hello");
		assertTrue(ink(pixels, start, start + 10, 70, 110) > 0 && ink(pixels, 400, 500, 70, 110) == 0);
		// Centred text spreads on both sides of 400; the left-aligned number below lies only to
		// its right.
		assertTrue(ink(pixels, 300, 400, 170, 210) > 0 && ink(pixels, 400, 500, 170, 210) > 0);
		assertTrue(ink(pixels, 300, 400, 270, 310) == 0 && ink(pixels, 400, 500, 270, 310) > 0);

		// The engine's default text is the Font.ttf resource at size 20, so textWidth must match a
		// Text node in that font.
		final Font shipped = Font.loadFont(Game.class.getResource("Font.ttf").toExternalForm(), 20);
		assertEquals(width("Hello", shipped), game.textWidth("Hello"), 0.01);
		assertTrue(game.textWidth("Hello, world") > game.textWidth("Hello"));
		// font(40) changes only the size and keeps the Monospaced family set just before.
		fx(() -> game.font("Monospaced", 20).font(40));
		assertEquals(width("Hello", Font.font("Monospaced", 40)), game.textWidth("Hello"), 0.01);
	}

	@Test
	void transformsMoveWhatIsDrawnAndPopStateRestores() throws Exception
	{
		start(new Game()
		{
			@Override
			protected void draw()
			{
				// Each transform is undone by popState, so the next line starts from the plain
				// canvas.
				pushState().translate(100, 100).square(0, 0, 10).popState();
				pushState().translate(200, 100).rotate(90).rectangle(0, 0, 20, 10).popState();
				pushState().translate(300, 100).scale(2).square(0, 0, 10).popState();
				square(0, 0, 10);
			}
		});
		final PixelReader pixels = snapshot();
		assertEquals(Color.WHITE, pixels.getColor(105, 105));
		// Rotating the 20 by 10 rectangle by 90 about 200, 100 puts it at x 190 to 200 and y 100
		// to 120, so 195, 115 is lit and 215, 105, where the unrotated one would be, stays dark.
		assertEquals(Color.WHITE, pixels.getColor(195, 115));
		assertEquals(Color.BLACK, pixels.getColor(215, 105));
		// Doubled, the 10 square at 300, 100 spans to 320, 120.
		assertEquals(Color.WHITE, pixels.getColor(315, 115));
		// The last square is drawn with all transforms popped, at the true origin.
		assertEquals(Color.WHITE, pixels.getColor(5, 5));
	}

	@Test
	void mathsHelpers()
	{
		final Game game = new Game() {};
		// 2 is a fifth of the way from 0 to 10, and a fifth of 100 to 200 is 120.
		assertEquals(120, game.map(2, 0, 10, 100, 200));
		assertEquals(10, game.clamp(15, 0, 10));
		assertEquals(0, game.clamp(-5, 0, 10));
		assertEquals(5, game.distance(1, 1, 4, 5));
		// sin and cos take degrees.
		assertEquals(1, game.sin(90), 1e-12);
		assertEquals(-1, game.cos(180), 1e-12);

		final Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 1000; i++)
		{
			// The upper bound is left out: 1000 draws from 1 to 7 give exactly 1 to 6.
			seen.add(game.randomInt(1, 7));
			// Color.web throws if the random colour string cannot be parsed.
			Color.web(game.random("color"));
		}
		assertEquals(Set.of(1, 2, 3, 4, 5, 6), seen);
	}

	@Test
	void exitClosesTheWindowAndConsolePrints() throws Exception
	{
		final Game game = start(new Game() {});
		final List<Game> returned = new ArrayList<>();
		// console prints one line and returns the game for chaining.
		assertEquals("hello" + System.lineSeparator(), printed(() -> returned.add(game.console("hello"))));
		assertSame(game, returned.get(0));
		fx(() ->
		{
			game.exit();
			return null;
		});
		assertFalse(window.isShowing());
	}

	/** A game that records what its input hooks are called with. */
	private static class Recorder extends Game
	{
		private final List<String> calls = new ArrayList<>();

		@Override
		protected void keyPressed(final String key)
		{
			calls.add("pressed " + key);
		}

		@Override
		protected void keyReleased(final String key)
		{
			calls.add("released " + key);
		}

		@Override
		protected void mousePressed(final int button)
		{
			calls.add("pressed " + button);
		}

		@Override
		protected void mouseReleased(final int button)
		{
			calls.add("released " + button);
		}
	}

	/** Starts the game on a new stage as JavaFX would, closing the last one, and lets it run two frames. */
	private <G extends Game> G start(final G game) throws Exception
	{
		fx(() ->
		{
			// Closing the previous stage keeps a single game window open at a time.
			if (window != null)
				window.close();
			window = new Stage();
			game.start(window);
			return null;
		});
		// Two frames let setup finish and a first frame run and draw before the test checks
		// anything.
		frames(2);
		return game;
	}

	/** Waits until the engine's timer, started before this one, has run this many more frames. */
	private static Object frames(final int count) throws Exception
	{
		final CompletableFuture<Object> done = new CompletableFuture<>();
		fx(() ->
		{
			new AnimationTimer()
			{
				// Counts down the ticks still to wait for.
				private int left = count;

				@Override
				public void handle(final long now)
				{
					// The engine's timer was started earlier, so JavaFX runs its frame before this
					// tick in the same pulse.
					if (--left == 0)
					{
						stop();
						done.complete(null);
					}
				}
			}.start();
			return null;
		});
		// Blocks the test thread for at most ten seconds.
		return done.get(10, TimeUnit.SECONDS);
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	private static <T> T fx(final Callable<T> call) throws Exception
	{
		final CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() ->
		{
			try
			{
				// Any exception is passed back, and get rethrows it wrapped in an
				// ExecutionException.
				result.complete(call.call());
			}
			catch (final Throwable throwable)
			{
				result.completeExceptionally(throwable);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	private static String printed(final Callable<?> call) throws Exception
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush sends each println into the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try
		{
			call.call();
		}
		finally
		{
			// System.out is restored even when the call throws.
			System.setOut(out);
		}
		return printed.toString();
	}

	private void key(final EventType<KeyEvent> type, final KeyCode code) throws Exception
	{
		fx(() ->
		{
			// Key events go to the scene, with empty character and text.
			Event.fireEvent(window.getScene(), new KeyEvent(type, "", "", code, false, false, false, false));
			return null;
		});
	}

	private void mouse(final EventType<MouseEvent> type, final MouseButton button, final double x, final double y) throws Exception
	{
		fx(() ->
		{
			// Mouse events go to the root Group's first child, using x and y as both scene and
			// screen coordinates.
			Event.fireEvent(((Group) window.getScene().getRoot()).getChildren().get(0), new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false, false, false, false, false, false, false, null));
			return null;
		});
	}

	private PixelReader snapshot() throws Exception
	{
		// Scene.snapshot must run on the JavaFX thread; null makes it create a new image.
		return fx(() -> window.getScene().snapshot(null)).getPixelReader();
	}

	/** Counts the lit pixels in a box of the snapshot. */
	private static int ink(final PixelReader pixels, final int x0, final int x1, final int y0, final int y1)
	{
		int count = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (pixels.getColor(x, y).getBrightness() > 0.3)
					count++;
		return count;
	}

	private static double width(final String text, final Font font)
	{
		// A Text node's layout bounds give the width that textWidth is checked against.
		final Text measure = new Text(text);
		measure.setFont(font);
		return measure.getLayoutBounds().getWidth();
	}
}
