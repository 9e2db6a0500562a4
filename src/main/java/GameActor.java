/**
 * One thing on the map: the hero (kind 0) and its thrown coin, a walker spawn (1) and its walker,
 * coins (2), bonus coins (3), a turret (4) and its shot, stars (5) and decor (6). A thrown coin,
 * walker or shot has the kind of the actor before it. x and y are pixels, index is the cell and
 * slot its place in GameData.actors; state -1 is gone, 0 idle, 1 moving, 2 hero caught.
 */
public class GameActor {

	/**
	 * Cell offsets for the directions right, down, left and up; a 13-wide map row makes the pixel
	 * step of 4 offset % 13 across and offset / 13 down.
	 */
	static final byte[] steps = { 1, 13, -1, -13 };

	public short x;
	public short y;
	public short index;
	public short slot;
	public byte kind;
	public byte state;
	public byte direction;
	public byte phase;
	public byte tick;
	public byte delay;
	public byte awake;

	/**
	 * One 4-pixel step in direction; at a cell boundary a wall (5 to 11) or a tall object (100 to
	 * 103) in the next cell stops it, and false is returned. Four steps make a cell.
	 */
	public boolean move() {
		// Walls are checked only at a cell boundary, when phase and tick are both 0; mid-cell
		// steps always go ahead.
		if (phase == 0 && tick == 0) {
			byte next = GameData.cells[index + steps[direction]];
			if ((next >= 5 && next <= 11) || (next >= 100 && next <= 103)) {
				return false;
			}
		}

		// Java division truncates toward zero, so -13 gives 0 across and -1 down, and -1 gives -1
		// across and 0 down: a 4-pixel step on one axis only.
		x += steps[direction] % 13 * 4;
		y += steps[direction] / 13 * 4;
		// tick flips every step and phase every second step, so index moves on after the fourth
		// step. Phase also picks the hero's walking frame.
		if ((tick ^= 1) == 0 && (phase ^= 1) == 0) {
			index += steps[direction];
		}
		return true;
	}

	/**
	 * The hero throws its coin: it starts from the hero's cell the way the hero faces.
	 */
	public void act() {
		// The thrown coin is always the slot after the hero's.
		GameActor coin = GameData.actors[slot + 1];
		coin.moveTo(this);
		coin.direction = direction;
		coin.state = 1;
	}

	/**
	 * One frame of a star, thrown coin, shot or walker; a flying shot or a moving walker that
	 * comes within 12 pixels catches the hero.
	 */
	public void update() {
		GameActor hero = GameData.hero;
		// For a shot or walker this is its turret or spawn; for the thrown coin it is the hero.
		GameActor owner = GameData.actors[slot - 1];
		switch (kind) {
		case 5:
			if (awake == 1 && state != -1 && x == hero.x && y == hero.y) {
				state = -1;
				++GameScreen.stars;
				GameScreen.score += 250;
			}
			return;
		case 0:
			// the thrown coin flies 8 pixels a frame and stuns the first moving walker it reaches
			if (!move() || !move()) {
				state = -1;
				return;
			}

			for (int enemy = 0; enemy < GameData.enemyIds.length; ++enemy) {
				GameActor walker = GameData.actors[GameData.enemyIds[enemy]];
				if (walker.kind == 1 && walker.state == 1 && walker.isNear(this)) {
					walker.state = 0;
					walker.delay = 36;
					state = -1;
					return;
				}
			}
			return;
		case 4:
			// the shot waits at its turret, then flies the turret's way until something blocks it
			if (state == 0) {
				if (--delay <= 0) {
					state = 1;
					direction = owner.direction;
				}
			} else if (!move() || !move()) {
				moveTo(owner);
				state = 0;
				delay = 30;
			}
			break;
		case 1:
			// a stunned walker counts down and then comes back at its spawn
			if (state == 0) {
				if (--delay <= 0) {
					moveTo(owner);
					state = 1;
				}
				return;
			}

			if (!move()) {
				direction = (byte) GameData.random.nextInt(4);
			}
			break;
		}

		// Only a shot or walker gets here. Checking hero.state keeps a second catch from
		// restarting the hero's delay.
		if (state == 1 && hero.state != 2 && isNear(hero)) {
			hero.state = 2;
			hero.delay = 20;
		}
	}

	/**
	 * The hero's frame: 2 to 9 by direction and step, 12 when caught; a star's is 11 while it is
	 * awake and not taken, else -1.
	 */
	public int frameIndex() {
		if (kind == 5) {
			return awake == 1 && state != -1 ? 11 : -1;
		}
		// Facing left (2) on phase 1 gives 2 + 4 + 1 = 7.
		return state == 2 ? 12 : 2 + direction * 2 + phase;
	}

	boolean isNear(GameActor other) {
		return Math.abs(x - other.x) <= 12 && Math.abs(y - other.y) <= 12;
	}

	void moveTo(GameActor other) {
		x = other.x;
		y = other.y;
		index = other.index;
		// Zeroing phase and tick puts the actor on a cell boundary, so its next move checks the
		// wall ahead.
		phase = tick = 0;
	}
}
