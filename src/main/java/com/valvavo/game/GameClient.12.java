/*
 * Turns touch pointers into game actions and draws over-unit bars and the adventure HUD, with
 * every request sent through action. press picks the nearest visible control in controlLayout, or
 * opens a floating stick, and records which pointer owns the stick, the attack button or a skill
 * drag. track and release then update the walk direction or compute an aim point. overhead reads
 * the latest frame to draw bars, names and level badges. adventureHud draws the minimap, status
 * card, purse and item slots and appends their tap rectangles to buttons. press ignores input
 * while controlLayout is null.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
	private static final Color GOLD_LIGHT = Color.valueOf("#fff0ba");
	private static final Color GOLD = Color.valueOf("#efce82");
	private static final Color JADE = Color.valueOf("#103c42f2");
	private static final Color INK = Color.valueOf("#123c3c");
	private static final Color RIM = Color.valueOf("#6da99c");
	private static final Color PAPER = Color.valueOf("#e8efe4");
	private static final Color PAD = Color.valueOf("#103c429e");
	private static final Color RED = Color.valueOf("#ef8367");
	private static final Color AZURE = Color.valueOf("#61cfdf");
	private final boolean desktop;
	/**
	 * nextWalk throttles stick updates against clock, and holdAttack sets attackAt to clock plus
	 * 0.16.
	 */
	private float width, margin, clock, nextWalk, attackAt;
	/**
	 * aimX and aimY are sent with each action; while walking they hold a unit direction, otherwise
	 * a point in arena coordinates.
	 */
	private float aimX = 1100, aimY = 1100, stickDX, stickDY;
	private float dragU, dragV;
	private float stickOriginU, stickOriginV;
	private boolean stickFloatingActive, floatingJoystick = true;
	/**
	 * Pointer ids that own the stick, the skill drag and the attack button, with -1 meaning free;
	 * skill holds the dragged control's digit, or 12 for the ward.
	 */
	private int stick = -1, drag = -1, skill = -1, attacking = -1;
	private String hero = "pk_jianxian";
	private final ArrayList<Button> buttons = new ArrayList<>();
	private JsonValue names, frame, controlLayout;
	private GameAudio audio;
	private Arena arena;
	private AdventureHost adventure;

	/**
	 * A tap rectangle with an optional label and callback; adventureHud appends these to buttons.
	 */
	private static final class Button {
		final Rectangle area;
		String label;
		Runnable tap;

		Button(Rectangle area, String label, Runnable tap) {
			this.area = area;
			this.label = label;
			this.tap = tap;
		}

		Button(Rectangle area, Runnable tap) {
			this(area, "", tap);
		}

		Rectangle area() {
			return area;
		}

		String label() {
			return label;
		}

		Runnable tap() {
			return tap;
		}
	}

	private void walk() {
		// Pushes the next allowed update 0.045 past clock, so track sends at most one stick action
		// per interval unless the direction turns.
		nextWalk = clock + 0.045f;
		if (stickDX == 0 && stickDY == 0) {
			action("stop", 0);
		} else {
			// On mobile the camera is re-centred before walking if it has been detached.
			if (!desktop && arena != null && arena.mobileCameraDetached())
				arena.centerCamera();
			aimX = stickDX;
			aimY = stickDY;
			action("stick", 0);
		}
	}

	private void holdAttack() {
		attackAt = clock + .16f;
		aimX = arena.x;
		aimY = arena.y;
		action("attack", 0);
	}

	/**
	 * Without this early return, a skill-drag pointer would also steer the stick. The drag point
	 * is only stored here and is used when release computes the aim.
	 */
	private void track(int pointer, float x, float y) {
		if (pointer == drag) {
			dragU = x;
			dragV = y;
			return;
		}
		JsonValue a = controlLayout.get("stick");
		float ox = stickFloatingActive ? stickOriginU : cx(a), oy = stickFloatingActive ? stickOriginV : cy(a),
				d = Vector2.dst(x, y, ox, oy), prevX = stickDX, prevY = stickDY;
		// Direction is the unit vector from the stick origin, with a dead zone of 8 * scale(). For
		// example, origin (200,200) and touch (260,280) give d = 100, so the direction is (0.6,
		// 0.8).
		stickDX = d < 8 * scale() ? 0 : (x - ox) / Math.max(d, 1);
		stickDY = d < 8 * scale() ? 0 : (y - oy) / Math.max(d, 1);
		// A dot product below 0.992 means the direction turned by roughly 7 degrees or more.
		// Starting from rest also counts as a turn, so it bypasses the throttle.
		boolean turned = prevX * stickDX + prevY * stickDY < .992f || prevX == 0 && prevY == 0;
		if (clock >= nextWalk || turned)
			walk();
	}

	private boolean press(int pointer, float x, float y) {
		if (controlLayout == null)
			return true;
		JsonValue me = frame.get("hero");
		int potionSlot = me != null ? me.getInt("potionSlot", -1) : -1;
		JsonValue activeSlots = me != null ? me.get("activeSlots") : null;
		// Keeps the nearest eligible control. It must lie within 1.08 of its radius, or 1.45 for
		// the stick, so the stick is easier to grab.
		JsonValue best = null;
		float min = Float.MAX_VALUE;
		for (JsonValue a : controlLayout) {
			String n = a.name;
			// item_N controls map to active slot N - 6
			if (n.equals("cancel") || n.endsWith("_rect")
					|| n.startsWith("ping_")
					|| n.equals("recall") && !(adventure == null && potionSlot < 0)
					|| n.equals("potion") && !(adventure == null && potionSlot >= 0)
					|| n.equals("ward") && adventure != null
					|| (n.startsWith("item_")
							&& !(adventure == null && activeSlots != null
									&& (n.charAt(n.length() - 1) - 54) >= 0
									&& (n.charAt(n.length() - 1) - 54) < activeSlots.size)))
				continue;
			// For levelup_ controls, the character at index 8 minus 48 is the digit passed to
			// canLearn; controls that fail are skipped.
			if (n.startsWith("levelup_") && !canLearn(me, n.charAt(8) - 48))
				continue;
			float d = distance(a, x, y);
			if (d < min && d <= radius(a) * (n.equals("stick") ? 1.45f : 1.08f)) {
				best = a;
				min = d;
			}
		}
		if (best == null) {
			// A touch on empty screen in the lower-left region starts a floating stick there. Its
			// origin is clamped so the whole ring stays between the safe left edge and 38% of the
			// width.
			if (floatingJoystick && stick < 0 && x < width * .42f && y < 370) {
				JsonValue st = controlLayout.get("stick");
				float r = radius(st);
				stickOriginU = MathUtils.clamp(x, safeLeft() + r + 12, width * .38f);
				stickOriginV = MathUtils.clamp(y, r + 12 - margin, 330);
				stickFloatingActive = true;
				stick = pointer;
				track(pointer, x, y);
				return true;
			}
			return false;
		}
		String key = best.name;
		// The final character read as a digit: the learn index for levelup_ and the skill number
		// for skill_ and spell_.
		int last = key.charAt(key.length() - 1) - 48;
		if (key.startsWith("levelup_"))
			action("learn", last);
		else if (key.equals("stick")) {
			// A second finger on the stick is ignored while one already owns it; the same rule
			// applies to drags below.
			if (stick < 0) {
				stickFloatingActive = false;
				stick = pointer;
				track(pointer, x, y);
			}
		} else if (key.equals("attack")) {
			attacking = pointer;
			holdAttack();
		} else if (key.equals("potion")) {
			if (potionSlot >= 0)
				action("item", potionSlot);
		} else if (key.startsWith("item_")) {
			int ai = key.charAt(key.length() - 1) - 54;
			if (activeSlots != null && ai >= 0 && ai < activeSlots.size)
				action("item", activeSlots.getInt(ai));
		} else if (key.equals("ward")) {
			if (drag < 0) {
				drag = pointer;
				skill = 12;
				track(pointer, x, y);
			}
		} else if (key.startsWith("skill_") || key.startsWith("spell_")) {
			if (drag < 0) {
				drag = pointer;
				skill = last;
				track(pointer, x, y);
			}
		} else {
			aimX = arena.x;
			aimY = arena.y;
			action(key, 0);
		}
		return true;
	}

	private boolean release(int pointer, float x, float y, boolean cancelled) {
		// The stick is checked first, then attack, then drag. A pointer owns at most one of these,
		// so the first match ends the release.
		if (pointer == stick) {
			stick = -1;
			stickDY = stickDX = 0;
			stickFloatingActive = false;
			action("stop", 0);
			return true;
		}
		if (pointer == attacking) {
			attacking = -1;
			return true;
		}
		if (pointer != drag)
			return false;
		drag = -1;
		JsonValue cancel = controlLayout.get("cancel");
		// A cancelled release, or one that ends within 1.15 of the cancel control's radius, drops
		// the drag without casting.
		if (!cancelled && !(distance(cancel, x, y) <= radius(cancel) * 1.15f)) {
			// Digits below 4 belong to skill_ controls and the rest to spell_, which rebuilds the
			// control the drag started on.
			String key = skill == 12 ? "ward" : (skill < 4 ? "skill_" : "spell_") + skill;
			JsonValue a = controlLayout.get(key);
			// The drag offset from the control's centre is scaled into an aim offset from the
			// hero. It is capped at 1100 units and is zero inside a 10 * scale() dead zone. At
			// scale 1, a 50-unit drag gives factor min(22, 20) = 20, so the aim is 1000 away. A
			// 100-unit drag gives factor 11, so the aim is 1100 away.
			float d = distance(a, x, y), factor = d < 10 * scale() ? 0 : Math.min(1100 / d, 20 / scale());
			aimX = arena.x + (x - cx(a)) * factor;
			aimY = arena.y + (y - cy(a)) * factor;
			if (skill == 12)
				action("ward", 12);
			else
				action("cast", skill);
		}
		return true;
	}

	private void resetTouch() {
		// Clears every pointer role and sends stop only if a stick was active.
		boolean moving = stick >= 0;
		attacking = drag = stick = -1;
		stickDY = stickDX = 0;
		stickFloatingActive = false;
		if (moving)
			action("stop", 0);
	}

	private void overhead() {
		// These factors convert screen pixels from arena.project into UI units, which are width
		// wide and 720 + 2 * margin high.
		float sx = width / Gdx.graphics.getWidth(), sy = (720 + 2 * margin) / Gdx.graphics.getHeight();
		JsonValue me = frame.get("hero");
		// The own unit is drawn in the second pass, so its bar lands on top of the others.
		for (int layer = 0; layer < 2; layer++)
			for (JsonValue u : frame.get("units")) {
				if (!u.getBoolean(11) || !u.getBoolean(19))
					continue;
				boolean mine = u.getInt(0) == frame.getInt("id");
				if (mine != (layer == 1))
					continue;
				float x = u.getFloat(3), y = u.getFloat(4);
				String kind = u.getString(1);
				boolean character = kind.equals("hero");
				// Skips pickups and units far from the camera (limits grow with zoom). Also skips
				// other heroes within 250 units of the player, since 62500 is 250 squared.
				if (kind.equals("pickup") || Math.abs(x - arena.camX) > 3200 * arena.zoom()
						|| Math.abs(y - arena.camY) > 1700 * arena.zoom()
						|| !mine && character && Vector2.dst2(x, y, arena.x, arena.y) < 62500)
					continue;
				Vector3 v = arena.project(x, y, (character ? 275 : 200) + u.getFloat(12));
				float mid = v.x * sx, base = v.y * sy - margin,
						w = character ? (desktop ? 144 : 104) : desktop ? 64 : 52;
				// Uses field 20 as the title when present, otherwise looks up field 7 in names.
				String title = u.size > 20 ? u.getString(20) : names.getString(u.getString(7), "");
				if (kind.equals("npc") || kind.equals("gather")) {
					drawPillFill(mid - 58, base, 116, 22, PAD);
					fit(title, mid, base + 19, .46f, 110, GOLD);
				} else {
					float hp = u.getFloat(5), shield = mine && me != null ? me.getFloat("shield", 0) : 0,
							max = Math.max(1, Math.max(u.getFloat(6), hp + shield));
					float left = mid - w / 2f;
					boolean hasMp = mine && me != null && me.getFloat("maxMp", 0) > 0;
					float barH = desktop ? 10 : 8.5f;
					float boxBot = hasMp ? base - 6 : base - 2;
					float boxH = hasMp ? barH + 8 : barH + 4;
					rect(left - 2, boxBot, w + 4, boxH, INK);
					rect(left, base, w * hp / max, barH,
							mine ? PcKit.EMERALD_HP : u.getString(2).equals(frame.getString("team")) ? PcKit.JADE_SOFT : PcKit.CRIMSON_SOFT);
					if (shield > 0)
						rect(left + w * hp / max, base, w * shield / max, barH, PAPER);
					if (character) {
						// One segment per 250 of max, clamped to 4–14. For example, max 2000 gives
						// 8 segments, with ticks at k = 1…7 and a full-height tick at k = 4.
						int segments = MathUtils.clamp((int) (max / 250), 4, 14);
						for (int k = 1; k < segments; k++) {
							boolean major = k % 4 == 0;
							rect(left + w * k / segments, base + (major ? 0 : 2.5f), major ? 1.5f : 1,
									major ? barH : barH - 2.5f, INK);
						}
						if (!title.isEmpty()) {
							float nameY = base + (desktop ? 29 : 27), nameSc = desktop ? .4f : .37f;
							// Four one-unit-offset ink copies under the coloured text form an
							// outline.
							fit(title, mid - 1, nameY, nameSc, w + 18, INK);
							fit(title, mid + 1, nameY, nameSc, w + 18, INK);
							fit(title, mid, nameY - 1, nameSc, w + 18, INK);
							fit(title, mid, nameY + 1, nameSc, w + 18, INK);
							fit(title, mid, nameY, nameSc, w + 18, mine ? PcKit.GOLD_BRIGHT : Color.WHITE);
						}
						float br = desktop ? 11.5f : 9.5f, badgeX = left - br + 1, badgeY = base + barH * .5f;
						orb(badgeX, badgeY, br, GOLD);
						orb(badgeX, badgeY, br - 1.5f, INK);
						label(Integer.toString(u.getInt(10)), badgeX, badgeY + br * .52f, desktop ? .36f : .31f,
								GOLD_LIGHT);
					}
					if (hasMp)
						rect(left, base - 5, w * me.getFloat("mp", 0) / me.getFloat("maxMp"), 4, AZURE);
				}
			}
	}

	private void adventureHud(JsonValue me, JsonValue view) {
		// k is the HUD scale. left and right are pulled in by the safe-area insets, converted from
		// pixels to UI units.
		float k = desktop ? 1.55f : scale(), top = 720 + margin - 8 * k,
				left = 10 * k + Gdx.graphics.getSafeInsetLeft() * width / Gdx.graphics.getWidth(),
				right = width - 10 * k - Gdx.graphics.getSafeInsetRight() * width / Gdx.graphics.getWidth(),
				size = 119 * k, purse = 47 * k, x = left + size / 2, y = top - size / 2;
		// Round minimap: gold rim, jade disc, inner ring and fixed north.
		orb(x, y, size / 2 + 2, GOLD);
		orb(x, y, size / 2, JADE);
		orb(x, y, size * .34f, RIM);
		orb(x, y, size * .34f - 1.7f, INK);
		JsonValue map = view.get("map");
		// half is half of field 2 of the map. mapDot treats it as the radius that reaches the
		// minimap rim.
		float half = map.getFloat(2) * .5f;
		for (JsonValue pin : view.get("pins"))
			mapDot(x, y, size, half, pin.getFloat(0), pin.getFloat(1), GOLD, k * 2.6f);
		for (JsonValue u : frame.get("units"))
			if (u.getBoolean(11) && !u.getString(2).equals("neutral"))
				mapDot(x, y, size, half, u.getFloat(3), u.getFloat(4),
						u.getString(2).equals("blue") ? AZURE : RED, k * 2.5f);
		// The player's dot is the largest and is drawn after pins and units, so it stays visible.
		mapDot(x, y, size, half, arena.x, arena.y, PAPER, k * 4);
		fit("北", x, top - k * 2, .27f * k, 18 * k, GOLD);
		boolean world = adventure.mode.equals("world");
		buttons.add(new Button(new Rectangle(left, top - size, size, size), () -> action(world ? "map" : "menu", 0)));
		// Top-right icons are placed right to left, 42 * k apart. pos ends at the leftmost icon,
		// which limits the title card's width.
		float pos = right - 18 * k;
		iconButton("icon_settings", "菜单", pos, top - 18 * k, 18 * k, () -> action("menu", 0));
		if (world) {
			pos -= 42 * k;
			iconButton("icon_friends", "组队", pos, top - 18 * k, 18 * k, () -> action("team", 0));
		}
		pos -= 42 * k;
		iconButton("icon_audio", "声音", pos, top - 18 * k, 18 * k, audio::toggle);
		float ax = left + size + 7 * k;
		String activeHero = me.getString("heroId", hero);
		if (names.has(activeHero))
			avatar(activeHero, ax, top - 34 * k, 34 * k);
		ax += 37 * k;
		// The card is at most 225 * k wide and stops 23 * k before the leftmost icon.
		float tw = Math.min(225 * k, pos - 23 * k - ax);
		PcKit.roundCard(this, ax, top - 40 * k, tw, 40 * k, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
		String channel = view.getInt("channel", 0) > 0
				? "  ·  " + view.getInt("channel") + " 线  ·  " + frame.getInt("rtt", 0) + " ms" : "";
		fit(view.getString("title") + channel, ax + tw / 2, top - 4 * k, .33f * k, tw - 10 * k,
				PcKit.GOLD_BRIGHT);
		fit(view.getString("objective", ""), ax + tw / 2, top - 23 * k, .28f * k, tw - 10 * k, PAPER);
		buttons.add(new Button(new Rectangle(ax - 37 * k, top - 40 * k, tw + 37 * k, 40 * k), () -> action("menu", 0)));
		float bottom = top - size - 7 * k - purse;
		PcKit.roundCard(this, left, bottom, purse, purse, PcKit.PANEL_BASE, GOLD);
		image("shop_pouch", left + 11 * k, bottom + 19 * k, 25 * k, true);
		fit(Integer.toString(me.getInt("gold")), left + purse / 2, bottom + 16 * k, .34f * k, purse - 3, GOLD);
		buttons.add(new Button(new Rectangle(left, bottom, purse, purse), () -> action("shop", 0)));
		iconButton("act_recall", "回城", left + 72 * k, bottom + purse / 2, 18 * k, () -> action("recall", 0));
		JsonValue items = me.get("itemIds");
		for (int i = 0; i < Math.min(6, items.size); i++) {
			if (items.get(i).isNull())
				continue;
			int slot = i;
			// Up to six slots in two rows of three. Empty slots are skipped, and a rounded-up
			// cooldown covers the icon.
			float ix = left + (108 + 36 * (i % 3)) * k, iy = bottom + (26 - 35 * (i / 3)) * k;
			iconButton(items.getString(i), Integer.toString(i + 1), ix, iy, 16 * k, () -> action("item", slot));
			int cd = (int) Math.ceil(me.get("itemCd").getFloat(i));
			if (cd > 0) {
				orb(ix, iy, 16 * k, JADE);
				label(Integer.toString(cd), ix, iy + 10, .58f, GOLD);
			}
		}
		if (world) {
			// The world-only buttons sit at the right edge on desktop and beside the stick on
			// touch screens.
			float ux = desktop ? right - 38 * k : cx(controlLayout.get("stick")) + 101 * k,
					uy = desktop ? 350 : cy(controlLayout.get("stick"));
			button(view.getBoolean("flying", false) ? "落地" : "御剑", ux - 46, uy + 10, 92, false,
					() -> action("fly", 0));
			int cd = (int) Math.ceil(me.getFloat("dodge", 0));
			button(cd > 0 ? cd + " 秒" : "闪避", ux - 46, uy - 54, 92, false, () -> action("dodge", 0));
			button("交互", ux - 46, uy + 74, 92, false, () -> action("interact", 0));
		}
	}

	// Proportional round-map marker clamped to the inscribed compass circle.
	private void mapDot(float x, float y, float size, float half, float a, float b, Color c, float r) {
		// Positions inside half are mapped proportionally. Anything farther is scaled by its own
		// length, which pins it to the rim minus the dot radius. For example, size 119, r 2.6 and
		// half 5000 give scale 56.9 / 5000.
		float scale = (size / 2 - r) / Math.max(half, Vector2.len(a, b));
		orb(x + a * scale, y + b * scale, r + 1, INK);
		orb(x + a * scale, y + b * scale, r, c);
	}

}
