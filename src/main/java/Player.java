/**
 * A single footballer on the pitch. The same class also moves the ball
 * (see updateBall), which the players refer to as their ball.
 * Positions are kept in pixels and in 8.8 fixed point.
 */
public final class Player {

	/**
	 * Slot of this player in its side's group. updateTarget only recomputes on frames where frame
	 * % 10 equals it, so slots 0 to 9 are staggered and slot 10 never matches there.
	 */
	public int index;
	/**
	 * Shared Player that plays the ball. tickKeeper reassigns it from its argument every tick.
	 */
	public Player ball;

	/**
	 * For players this is the step per tick in 8.8 units, set by updateSpeeds. On the ball,
	 * updateBall stores |velocityX| + |velocityY| here.
	 */
	public int speed;
	public int state; // FSM state
	public int timer; // generic countdown tick
	/**
	 * Sub-mode of the state -1 delay set by enterDelay. tick freezes the player for phases below
	 * 0, 1 and 3, and retakes the ball for 9. tickKeeper case -2 compares the timer with phase >>
	 * 2.
	 */
	public int phase;
	public int prevState; // last tick's state for change detection
	public int nextState; // queued state to apply next update
	public int fixedX; // 8.8 fixed-point X
	public int fixedY; // 8.8 fixed-point Y
	public int posX; // pixel-space X
	public int posY; // pixel-space Y
	/**
	 * Height above the ground in 8.8 units, lowered each tick by verticalSpeed and clamped at 0.
	 */
	public int height;
	/**
	 * Negative values lift the owner, because height -= verticalSpeed. Gravity in updateBall and
	 * tickKeeper then pushes it positive.
	 */
	public int verticalSpeed; // vertical velocity
	/**
	 * Added to fixedX and fixedY each tick, so 256 moves one pixel per tick.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * Set by the keeper when it is ready to release the ball. findNearest reads it to choose
	 * passTarget.
	 */
	public boolean awaitingKick;
	/**
	 * Set by throwTo when the receiver stands beyond every outfield rival. tryTakeBall calls
	 * callOffside when a taker has it set.
	 */
	public boolean offside;
	public int gapToNearest; // distance to the nearest rival
	public int direction; // facing index (0-7)

	public int frame; // ticks since the state changed
	/**
	 * updateSpeeds adds this, fully, halved or not at all depending on cupLevel, to pace and
	 * power.
	 */
	public byte fatigue;
	public int playerId;
	public int fouls; // foul counter; 3 or more sends the player off
	/**
	 * Odds for the AI side. shouldAct fires when randomInt(reactionRate) is 0, and shouldShoot
	 * uses three times this value.
	 */
	public byte reactionRate;

	/**
	 * Counted down once per tickKeeper call. tick leaves it alone.
	 */
	public int timer2 = 0;
	/**
	 * Set when the keeper takes a goal kick from state 15. It lets the AI keeper in state 13 kick
	 * without the 5-frame wait.
	 */
	public boolean repositioned = false;

	public int idleAccum;

	public boolean injured;
	/**
	 * True only during the tick in which state became different from prevState.
	 */
	public boolean stateChanged;
	/**
	 * Pixel point the steering code chases. Most states write it and then call steerToward or
	 * compare against it.
	 */
	public int targetX, targetY;
	/**
	 * Formation offsets given to setup. They are mirrored for the side attacking the top.
	 */
	public int offsetX, depth;
	/**
	 * Forward facing index: 0 for the side attacking the top (toward y 0), 4 for the other side.
	 */
	public int facing;
	public int side;
	/**
	 * Own side's group. Loops in this class walk slots 0 to 9, and slot 10 is reached by index.
	 */
	public Player[] teammates;
	public Player[] rivals;
	/**
	 * The carrier's own rating, compared against bestPass.bestScore in tick case 1 to decide
	 * whether to pass.
	 */
	public int holdScore;

	public Player bestPass;
	public Player nearestAlly;
	public Player nearestEnemy;
	public Player nearestUserPlayer;
	/**
	 * Receiver chosen by findNearest for the keeper at slot 10 while awaitingKick is set. It can
	 * be null.
	 */
	public Player passTarget;
	/**
	 * Only used on the ball: the player holding it, or null when it is loose.
	 */
	public Player carrier;
	public Player lastCarrier;

	public boolean atTarget;
	/**
	 * Running best from chooseHeading. It is never reset there, only halved by passTo, so later
	 * probes compete against earlier highs.
	 */
	public int bestScore;
	/**
	 * Carrier-mode result of scorePosition(true). tick case 1 refreshes it every third frame and
	 * pickReceiver reads it.
	 */
	public int score;

	/**
	 * While above 0, tryTakeBall refuses this player and tryIntercept is skipped. Both tick
	 * methods count it down.
	 */
	public int cooldown;

	/**
	 * Angle in 256 steps per turn. Case 13 places the free-kick taker at ball minus (cos, sin) of
	 * it, i.e. on the far side of the ball from that heading.
	 */
	public int kickAngle;
	public boolean takingSetPiece;
	/**
	 * One of the bits 1, 2, 4, 8 and 16 given to the five wall members by commitFoul, from left to
	 * right. A wall member that has stopped adds its bit to GameCanvas.passMask.
	 */
	public byte wallBit;

	public int pauseTimer;
	/**
	 * Set to 40 when a slide wins the ball, and counted down in tick.
	 */
	public int recoverTimer;
	/**
	 * Static, so every constructor call replaces it for all players.
	 */
	public static GameCanvas game;

	/**
	 * Set on the ball by throwTo when the receiver is slot 10. While set, tryIntercept widens its
	 * reach from 6 to 12 px.
	 */
	public boolean passToKeeper = false;

	/**
	 * Indexed as [restartX < 150 ? 0 : 1][restartY < 220 ? 0 : 1] in case 8. Values are angles in
	 * 256 steps, so 16 and -16 point toward +x and 112 and 144 toward -x.
	 */
	public static final int[][] cornerKickAngles = { { 16, -16 }, { 112, 144 } };
	/**
	 * Each of the three tables covers one quarter turn in 64 entries. sin and cos fold the other
	 * quarters onto it.
	 */
	private static short[] sinTable;
	private static short[] cosTable;
	private static short[] tanTable;

	public Player(GameCanvas game, int index) {
		this.game = game;
		this.index = index;
	}

	/**
	 * Role 0 is kept out of its own half by updateTarget. Roles 1 and 2 are the corner receivers
	 * in tick case 1, and setupKeeper sets 3.
	 */
	public byte role;
	public String name;
	public byte pace;
	public byte power;

	/**
	 * Does nothing when the name is unchanged. Otherwise stats[1] >> 2 and stats[2] >> 2 give
	 * power and pace, e.g. 80 becomes 20.
	 */
	public final void assign(String name, int[] stats, int weight) {
		if (!name.equals(this.name)) {
			this.name = name;

			this.power = (byte) (stats[1] >> 2);
			this.pace = (byte) (stats[2] >> 2);
			this.playerId = stats[6];
			// Changing the name also clears fouls and the injured flag. Setting the same
			// name again keeps them.
			this.fouls = 0;

			this.cooldown = 0;
			this.injured = false;

			this.fatigue = 0;
			// aiStrength 0, 1 and 2 give reactionRate 4, 2 and 1. Any other value keeps the old
			// rate. The return and break exits act the same here, since nothing follows the
			// switch.
			switch (game.aiStrength) {
				case 0:
					this.reactionRate = 4;
					return;
				case 1:
					this.reactionRate = 2;
					return;
				case 2:
					this.reactionRate = 1;
					break;
				default:
					break;
			}
		}
	}

	//
	// Lifecycle: spawn
	//
	public final void setup(int offsetX, int depth, byte role, int side, boolean placeNow) {

		// Sent-off players (state -3) keep their state and position. They only get new group
		// arrays and formation offsets.
		if (placeNow && state != -3) {
			state = 4;
			nextState = -100;
			atTarget = false;
			takingSetPiece = false;
			wallBit = 0;
			this.role = role;

		}
		this.timer2 = 0;
		// side picks the player's own group and 1 - side the rival group, so side must be 0 or 1.
		this.teammates = GameCanvas.entityGroups[side];
		this.rivals = GameCanvas.entityGroups[(1 - side)];
		this.offsetX = offsetX;
		this.depth = depth;
		this.side = side;
		// For the side attacking the top, depth is measured from y 440. Depth 40 gives targetY
		// 400, otherwise 40.
		if (GameCanvas.topAttackingSide == this.side) {
			this.facing = 0;
			this.targetY = 440 - depth;
		} else {
			this.facing = 4;
			this.targetY = depth;
		}
		// This must run after side is assigned, because mirrorY reads it. Slots 0 to 9 start at x
		// -138 to -30, off the pitch to the left, and walk on in state 4.
		if (placeNow && state != -3) {
			this.posY = mirrorY(208);
			this.posX = (this.index + 1) * 12 - 150;
			this.fixedX = this.posX << 8;
			this.fixedY = this.posY << 8;
			cooldown = 0;
		}
	}

	/**
	 * Scores the current position: formation contribution, closeness to the
	 * ball and free space around the player. Also refreshes nearestAlly and
	 * nearestEnemy.
	 *
	 * @param beCarrier use the formation-based contribution when allowed
	 * @return composite score compared against pass-target candidates
	 */
	public final int scorePosition(boolean beCarrier) {
		int contrib;

		// Formation weighting only applies while aiUrgency is at most 75 and the caller asks for
		// carrier mode. Otherwise progress up the pitch (mirrorY) is the whole contribution.
		if (game.aiUrgency <= 75 && beCarrier) {
			contrib = 0;
			// Beyond 330 px of progress, progress alone counts, whatever the tactic.
			if (mirrorY(posY) > 330) {
				contrib = mirrorY(posY);
			} else {
				// The tactic in playerTimers picks a shape. Case 0 peaks at y 165 (440 there, 40
				// at y 365). Cases 1 and 2 halve that and favour the left or right. Case 3 adds
				// twice (220 - |220 - posX|), which peaks at x 220. Other values leave 0.
				switch (GameCanvas.playerTimers[side]) {
					case 0:
						contrib = 440 - (Math.abs(165 - posY) << 1);
						break;
					case 1:
						contrib = (440 - (Math.abs(165 - posY) << 1) >> 1) + (300 - posX);
						break;
					case 2:
						contrib = (440 - (Math.abs(165 - posY) << 1) >> 1) + posX;
						break;
					case 3:
						contrib = (440 - (Math.abs(165 - posY) << 1) >> 1) + (220 - Math.abs(220 - posX) << 1);
						break;
					default:
						break;
				}
			}
		} else {
			contrib = mirrorY(posY);
		}

		// Scales the contribution to the range 0 to 2300 plus the strength bonus over a 1000 base.
		// With contrib 220 and bonus 0 the total is 1000 + 1150 = 2150.
		int total = 1000 + contrib * (2300 + GameCanvas.strengthBonus[side]) / 440;

		int distBall = distanceTo(ball);
		int avail;
		// Within 96 px of the ball, closeness adds (96 - dist) * 1100 / 440, e.g. 140 at 40 px.
		// The carrier gets the term at any distance, so beyond 96 px it is a penalty.
		if ((avail = 96 - distBall) > 0 || ball.carrier == this) {
			total += avail * 1100 / 440;
		}

		// Non-carriers within 32 px of the ball lose 800, which keeps teammates from crowding it.
		if (distBall < 32 && ball.carrier != this) {
			total -= 800;
		}

		// Seeded with rivals[0] without the 160 px cap, then lowered by the loop below.
		gapToNearest = distanceTo(rivals[0]);

		int nearestMateDist;
		// A distance of 0 means the taker is this player or on the same spot, so a huge value lets
		// any other teammate win.
		if ((nearestMateDist = distanceTo(teammates[GameCanvas.setPieceTakers[side][0]])) == 0) {
			nearestMateDist = 10000000;
		}
		nearestAlly = teammates[GameCanvas.setPieceTakers[side][0]];

		int nearestRivalDist = -1;
		// Slots 0 to 9 only. A sent-off rival skips the whole body, including the teammate check
		// for the same slot.
		for (int j = 0; j < 10; j++) {
			if (rivals[j].state != -3) {
				int rivalDist = distanceTo(rivals[j]);
				if (nearestRivalDist == -1 || rivalDist < nearestRivalDist) {
					nearestEnemy = rivals[j];
					nearestRivalDist = rivalDist;
				}
				// Capping at 160 px makes free space count no further once a rival is that far
				// away.
				if (rivalDist > 160) {
					rivalDist = 160;
				}
				// Rivals whose velocityY equals this player's are left out of gapToNearest.
				if (rivals[j].velocityY != velocityY) {
					gapToNearest = Math.min(rivalDist, gapToNearest);
				}
				int mateDist;
				if ((mateDist = distanceTo(teammates[j])) != 0 && mateDist < nearestMateDist) {
					nearestMateDist = mateDist;
					nearestAlly = teammates[j];
				}
			}
		}

		contrib = gapToNearest;
		// The carrier weights free space by (1000 + bonus) / 440, others by (3000 + bonus) / 880.
		// With a 100 px gap and no bonus that is 227 against 340.
		if (state == 1) {
			contrib = contrib * (1000 + GameCanvas.paceBonus[side]) / 440;
		} else {
			contrib = contrib * (3000 + GameCanvas.paceBonus[side]) / 880;
		}
		return total + contrib;
	}

	/**
	 * Recomputes the formation target every tenth frame (offset by index),
	 * optionally sidesteps the ball while marking, clamps the target to
	 * the pitch and drives the velocity toward it.
	 */
	public final void updateTarget() {
		// Wall members skip the recompute, so the wall targets set by commitFoul stay put.
		if (wallBit == 0 && frame % 10 == index) {
			if (GameCanvas.topAttackingSide == side) {
				// The side attacking the top mirrors the formation: offsets are subtracted. With
				// depth 100 and spread 80, targetY sits 80 px above formationY.
				targetX = GameCanvas.formationX[side] - offsetX;
				targetY = GameCanvas.formationY[side] - depth * GameCanvas.formationSpread[side] / 100;
				// Caps role 0 at the halfway line so it never drops into its own half: y 220 or
				// less for the top side, 220 or more for the other.
				if (this.role == 0 && this.targetY > 220) {
					this.targetY = 220;
				}
			} else {
				targetX = GameCanvas.formationX[side] + offsetX;
				targetY = GameCanvas.formationY[side] + depth * GameCanvas.formationSpread[side] / 100;
				if (this.role == 0 && this.targetY < 220) {
					this.targetY = 220;
				}
			}
			// posX is borrowed so distanceSquaredTo can test the target. It steps 32 px away from
			// the ball, at most five times, until beyond 48 px (2304 = 48 squared), and is then
			// restored. posY stays the current row, not targetY.
			if (GameCanvas.marking) {
				int oldX = posX;
				posX = targetX;
				int ct = 0;
				while (ct < 5 && distanceSquaredTo(ball) <= 2304) {
					ct++;
					if (ball.posX >= posX) {
						posX -= 32;
					} else {
						posX += 32;
					}
				}
				targetX = posX;
				posX = oldX;
			}
			// Keeps the target 6 px inside both touchlines (pitch width 300).
			targetX = Math.max(6, targetX);
			targetX = Math.min(294, targetX);
		}
		// Wall members (wallBit set) get no dead zone, so they stop exactly on their target.
		// Everyone else stops within 4 px.
		if (Math.abs(posX - targetX) <= (wallBit != 0 ? 0 : 4)) {
			velocityX = 0;
		} else if (posX > targetX) {
			velocityX = -speed;
		} else if (posX < targetX) {
			velocityX = speed;
		}
		if (Math.abs(posY - targetY) <= (wallBit != 0 ? 0 : 4)) {
			velocityY = 0;
		} else if (posY > targetY) {
			velocityY = -speed;
		} else if (posY < targetY) {
			velocityY = speed;
		}
		dampVelocity();
		// After the curtain, a diagonal mover outside state 0 and matchPhase 8 is placed four
		// ticks of movement short of its target instead of walking there.
		if (game.curtainDone && velocityX != 0 && velocityY != 0 && state != 0 && GameCanvas.matchPhase != 8) {
			fixedX = (targetX << 8) - (velocityX << 2);
			fixedY = (targetY << 8) - (velocityY << 2);
		}
	}

	/**
	 * @return true when the carrier should play the pass this tick; a random
	 *         roll, gated by difficulty on the user's side.
	 */
	public final boolean shouldAct() {
		// Within 13 px of the attacked goal line (progress above 427), the answer is always yes.
		if (mirrorY(posY) > 427) {
			return true;
		}
		if (side == game.userSide) {
			// skill is 5, 10 or 15 for cupLevel 0 to 2, so the roll uses randomInt(3) for level 0
			// and randomInt(1) otherwise.
			int skill = (game.cupLevel + 1) * 5;
			int roll = game.randomInt(16 / skill);
			// The roll is drawn before this test, so the generator advances even when a carrier in
			// its own third (progress below 110) is forced to pass.
			if (mirrorY(posY) < 110 && state == 1) {
				return true;
			}
			return roll == 0;
		}
		return game.randomInt(reactionRate) == 0;
	}

	/**
	 * @return true when the carrier may try a shot this tick.
	 */
	public final boolean shouldShoot() {
		if (mirrorY(posY) > 427) {
			return true;
		}
		if (side == game.userSide) {
			// A second user cooldown slot of 5 or more forces the shot. Otherwise the user side
			// shoots on a 1-in-180 roll.
			if (game.cooldowns[game.userSide][1] >= 5) {
				return true;
			}
			return (game.randomInt(180) == 0);
		}
		return game.randomInt(reactionRate * 3) == 0;
	}

	/**
	 * Executes one frame of outfield-player logic, switching on state, then
	 * integrates the velocity and updates the facing direction.
	 */
	public final void tick() {
		if (pauseTimer > 0)
			pauseTimer--;
		if (recoverTimer > 0)
			recoverTimer--;
		// Runs first so this tick's speed already reflects fatigue and injury.
		updateSpeeds();
		// Pixel and fixed positions from before movement. They drive facing updates and the ball
		// snap in state 2.
		int oldPX = posX;
		int oldPY = posY;
		int oldFX = fixedX;
		int oldFY = fixedY;
		// Three fouls force the sent-off state every tick, overriding whatever state was set.
		if (fouls >= 3) {
			state = -3;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		switch (state) {

			// Set piece after a foul. Everyone keeps formation, while the fouled player
			// (lastEntity) walks to the ball. On arrival, or once the curtain is done, it snaps
			// there and becomes the state 13 taker.
			case -7:
				updateTarget();
				if (this == GameCanvas.lastEntity) {
					targetX = ball.posX;
					targetY = ball.posY;
					velocityX = 0;
					velocityY = 0;
					if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.curtainDone) {
						atTarget = true;
						posX = targetX;
						posY = targetY;
						fixedX = posX << 8;
						fixedY = posY << 8;
						GameCanvas.resetPlay(0);
						this.state = 13;
						this.timer = 23;
						this.frame = 0;
						GameCanvas.marking = true;
					} else {
						steerToward(3, 1068);
					}
				}
				break;

			case -6:
				updateTarget();
				break;

			// Downed after a foul; commitFoul sets the timer to 6. Each tick a randomInt(100) roll
			// of 0 marks the player injured, which updateSpeeds turns into speed 178.
			case -5:
				if (game.randomInt(100) == 0) {
					if (game.randomInt(2) == 0) {
						injured = true;
					} else {
						injured = true;
					}
				}
				if (--this.timer <= 0) {
					this.state = 0;
				}
				break;

			// Walks off at 712 toward negative x while holding y inside the band 212 to 228 around
			// the halfway line.
			case -3:
				velocityY = 0;
				if (posY < 212) {
					velocityY = 712;
				}
				if (posY > 228) {
					velocityY = -712;
				}
				velocityX = -712;
				break;

			// Receiving a pass, set by throwTo or lobTo. It gives up if anyone holds the ball.
			// While the timer runs it heads for the lead point they set, then for the ball itself.
			case -2:
				if (ball.carrier != null) {
					this.state = 0;
				} else {
					ball.tryTakeBall(this);
				}
				if (this.timer <= 0) {
					this.targetX = ball.posX;
					this.targetY = ball.posY;
				}
				this.velocityX = 0;
				this.velocityY = 0;
				if (this.targetX < 8) {
					this.targetX = 8;
				}
				if (this.targetX > 292) {
					this.targetX = 292;
				}
				if (this.targetX < this.posX - 3) {
					this.velocityX = -this.speed;
				}
				if (this.targetX > this.posX + 3) {
					this.velocityX = this.speed;
				}
				if (this.targetY < this.posY - 3) {
					this.velocityY = -this.speed;
				}
				if (this.targetY > this.posY + 3) {
					this.velocityY = this.speed;
				}
				// Once the pass is taken, the receiver runs straight toward the attacked goal.
				if (ball.carrier == this) {
					this.velocityX = 0;
					this.velocityY = this.facing == 0 ? -this.speed : this.speed;
				}
				this.timer--;
				break;

			// Delay from enterDelay. Phase 9 stands still and retakes the ball. Phases below 0 and
			// phases 1 and 3 freeze at once; others keep drifting until the last three ticks.
			case -1:
				if (phase == 9) {
					velocityY = 0;
					velocityX = 0;
					if (ball.tryTakeBall(this)) {
						this.state = 1;
					}
				} else if (timer <= 3 || phase < 0 || phase == 3 || phase == 1) {
					velocityX = 0;
					velocityY = 0;
				}
				if (--timer <= 0) {
					this.state = 0;
				}
				break;

			case 0:
				takingSetPiece = false;
				// Wall members face the ball and leave the wall when marking ends. A stopped
				// member adds its bit to passMask. Any member still moving clears the mask, so it
				// reaches 31 only while all five stand still.
				if (wallBit > 0) {
					direction = directionTo(ball.posX, ball.posY);
					if (!GameCanvas.marking) {
						wallBit = 0;
					}
					if (velocityX == 0 && velocityY == 0) {
						if ((GameCanvas.passMask & wallBit) == 0 && velocityX == 0 && velocityY == 0) {
							GameCanvas.passMask |= wallBit;
						}
						updateTarget();
						break;
					}
					GameCanvas.passMask = 0;
				}
				updateTarget();
				break;

			case 1:
				// Kick-off pass: the ball goes to set-piece taker 0 at speed 1280 with accuracy
				// 25, and the flag is cleared so it happens once.
				game.chooseAttacks();
				if (GameCanvas.kickOffPassPending) {
					GameCanvas.startSetPiece(5);
					int targetIdx = GameCanvas.setPieceTakers[side][0];
					ball.throwTo(teammates[targetIdx], 1280, 25, 0, true);
					direction = directionTo(teammates[targetIdx].posX, teammates[targetIdx].posY);
					GameCanvas.kickOffPassPending = false;
					game.destEntity = null;
					break;
				}
				// Corner: takes the last role 1 or 2 teammate in slot order, unless a random 0
				// stops the scan earlier. Pass speed is distance * 10.
				if (GameCanvas.cornerKick) {
					Player receiver = null;
					for (int j = 0; j < 10; j++) {
						if (teammates[j].role == 1 || teammates[j].role == 2) {
							receiver = teammates[j];
							if ((game.randomInt(3) & 3) == 0) {
								break;
							}
						}
					}
					ball.throwTo(receiver, this.distanceTo(receiver) * 10, 25, 1, false);
					direction = directionTo(receiver.posX, receiver.posY);
					GameCanvas.cornerKick = false;
					break;
				}
				if (ball.carrier != this) {
					this.state = 0;
					break;
				}
				// (direction + 2) * 32 is the angle opposite the facing, and subtracting it moves
				// the ball ahead of the feet. Direction 0 gives angle 64, which places the ball at
				// smaller y.
				ball.setPosition(posX - (cos((direction + 2) * 32) >> 8), posY - (sin((direction + 2) * 32) >> 8));
				bestPass = pickReceiver(teammates, true);
				holdScore = bestScore;
				// Touching a border while moving outward reverses that axis, e.g. x below 10 with
				// velocityX -700 becomes +700.
				if (posX < 10 && velocityX < 0) {
					velocityX *= -1;
				}
				if (posX > 290 && velocityX > 0) {
					velocityX *= -1;
				}
				if (posY < 10 && velocityY < 0) {
					velocityY *= -1;
				}
				if (posY > 430 && velocityY > 0) {
					velocityY *= -1;
				}
				// Every third frame the heading is re-evaluated. The new velocity from
				// chooseHeading is only kept on frames that are multiples of 9; otherwise the old
				// one is put back.
				if (frame % 3 == 0) {
					int keepVX = velocityX;
					int keepVY = velocityY;

					holdScore = chooseHeading();

					score = scorePosition(true);

					if (frame % 9 != 0) {
						velocityX = keepVX;
						velocityY = keepVY;
					}

					// Within 110 px of goal the carrier adds 1000 to its own rating, which makes a
					// pass less likely.
					if (distanceToGoal() < 110) {
						holdScore += 1000;
					}
				}

				// Passing waits 10 frames after gaining the ball. A failed shouldAct roll resets
				// frame, restarting that wait.
				if (frame > 10 && bestPass != null && holdScore < bestPass.bestScore) {
					if (shouldAct()) {
						passTo(bestPass, true, false, 2);
						break;
					} else {
						frame = 0;
					}
					break;
				}

				if (!shouldShoot()) {
					break;
				}

				// Shoot when within 88 px with a rival near (gap under 48) or the rival keeper
				// within 32 px (1024), or whenever within 44 px. From the wings (x below 60 or
				// above 240) the ball is crossed to x 150 instead.
				if ((distanceToGoal() < 88 && ((gapToNearest < 48 && velocityY != gapToNearest) || distanceSquaredTo(rivals[10]) < 1024)) || (distanceToGoal() < 44)) {
					if (posX < 60 || posX > 240) {
						ball.kickTo(150, posY, 4688 + game.randomInt(1024), power, 1, true, 0);
						break;
					}
					if (side == game.userSide) {
						shoot(2858 - game.randomInt(512), 6, 0, true, 0);
					} else {
						shoot(2858 - game.randomInt(512), 1, 0, true, 0);
					}
					break;
				}
				break;

			case 2:
				// Chasing the ball. It stops as soon as its own side holds it.
				if (ball.carrier != null && ball.carrier.side == this.side) {
					this.state = 0;
					break;
				}
				// Every third frame it heads for the ball with a 2 px dead zone (512 in 8.8), then
				// dampVelocity keeps diagonals from being faster.
				if (frame % 3 == 0) {
					velocityX = 0;
					velocityY = 0;
					if (ball.fixedX < this.fixedX - 512) {
						this.velocityX = -this.speed;
					}
					if (ball.fixedX > this.fixedX + 512) {
						this.velocityX = this.speed;
					}
					if (ball.fixedY < this.fixedY - 512) {
						this.velocityY = -this.speed;
					}
					if (ball.fixedY > this.fixedY + 512) {
						this.velocityY = this.speed;
					}
					dampVelocity();
				}

				// A tackle is considered only when the take failed, the ball is below 24 px,
				// within 32 px, carried, and the two vertical speeds differ at 512-unit
				// resolution. nextInt() % 100 is 0 only for multiples of 100, about one draw in
				// 100.
				if (!ball.tryTakeBall(this) && ball.height >> 8 < 24 && this.distanceSquaredTo(ball) <= 1024 && ball.carrier != null && ball.velocityY >> 9 != this.velocityY >> 9) {

					if (ball.carrier.direction != this.direction) {
						if (shouldAct()) {

							if (GameCanvas.sharedRandom.nextInt() % 100 == 0) {
								startSlide(true);
							}
						}
					}
				}
				break;

			// Walk-out to kick-off places. The kicking side's takers stand 6 px inside their own
			// half on the halfway line, taker 1 at x 150 and taker 0 at x 174. Taker 1 gets the
			// ball on arrival.
			case 4: {
				velocityX = 0;
				velocityY = 0;
				int atix = offsetX;
				int y = depth;
				if (GameCanvas.topAttackingSide == side) {
					targetX = (300 - atix);
					targetY = (440 - y);
				} else {
					targetX = atix;
					targetY = y;
				}
				if (GameCanvas.kickingTeam == teammates && (index == GameCanvas.setPieceTakers[side][0] || index == GameCanvas.setPieceTakers[side][1])) {
					targetY = 220 + (side == GameCanvas.topAttackingSide ? 6 : -6);
					if (index == GameCanvas.setPieceTakers[side][1]) {
						targetX = 150;
					}
					if (index == GameCanvas.setPieceTakers[side][0]) {
						targetX = 174;
					}
				}
				// Off the pitch the player walks right at 712. steerToward only takes over once
				// posX is at 0 or more.
				if (posX < 0) {
					velocityX = 712;
					if (game.curtainDone) {
						fixedX = targetX << 8;
						fixedY = targetY << 8;
					}
				} else {
					steerToward(2, 712);
				}
				if (game.curtainDone) {
					fixedX = targetX << 8;
					fixedY = targetY << 8;
				}
				if (Math.abs(targetX - posX) < 3 && Math.abs(targetY - posY) < 3) {
					if (GameCanvas.kickingTeam == teammates && index == GameCanvas.setPieceTakers[side][1]) {
						fixedX = targetX << 8;
						fixedY = targetY << 8;
						ball.carrier = this;
					}
					atTarget = true;
				}
			}
				break;

			case 5:
			// Slide, from startSlide: 5 is fast, 20 is slow. tryTakeBall sets state 1 on success,
			// so savedState puts the slide back until its timer ends.
			case 20: {
				int savedState = state;
				// Contact needs the ball within 8 px (64), a frame after the start, and the rival
				// side not flagged playerReady.
				if (distanceSquaredTo(ball) <= 64 && frame > 0 && !GameCanvas.playerReady[1 - side]) {
					if (ball.carrier != null && ball.carrier.side != side) {
						// The wraps with & 7 make direction 0 match 7 and 1. Coming in from
						// behind, within one facing step, counts as a foul unless the slide came
						// from startSlide(false) (state 20).
						if ((ball.carrier.direction == direction || ball.carrier.direction == (direction + 1 & 7) || ball.carrier.direction == (direction - 1 & 7)) && state != 20) {
							ball.carrier.enterDelay(40, 1);
							commitFoul(ball.carrier);
							// This break skips the restore below, so the fouler keeps the delay
							// state set by commitFoul.
							break;
						}
						// A clean tackle delays the carrier 40 ticks and frees the ball. If the
						// retake works, the new carrier (only this player here) averages the two
						// velocities, e.g. 0 and 800 give 400.
						ball.carrier.enterDelay(40, 1);
						ball.carrier = null;
						ball.tryTakeBall(this);
						if (ball.carrier != null) {
							ball.carrier.velocityX = ball.carrier.velocityX + velocityX >> 1;
							ball.carrier.velocityY = ball.carrier.velocityY + velocityY >> 1;
						}
					} else {
						ball.tryTakeBall(this);
					}
				}
				state = savedState;
				if (ball.carrier == this) {
					ball.setPosition(posX - (cos((direction + 2) * 32) >> 8), posY - (sin((direction + 2) * 32) >> 8));
				}
				// At the end the slide keeps a quarter of its speed. A winner becomes carrier with
				// recoverTimer 40; a loser waits 16 ticks in phase 3.
				if (--timer <= 0) {
					velocityX = velocityX >> 2;
					velocityY = velocityY >> 2;
					if (ball.carrier == this) {
						this.state = 1;
						GameCanvas.clearPhase();
						this.recoverTimer = 40;
					} else {
						enterDelay(16, 3);
					}
				}
				break;
			}

			// Throw-in. Set-piece taker 3 of the kicking side walks to a point 1 px outside the
			// ball. On arrival the ball is raised to 6144 (24 px in 8.8) and state 7 follows.
			case 6:
				updateTarget();
				if (teammates == GameCanvas.kickingTeam && index == GameCanvas.setPieceTakers[side][3]) {
					targetX = ball.posX <= 0 ? ball.posX - 1 : ball.posX + 1;
					targetY = ball.posY;
					velocityX = 0;
					velocityY = 0;
					if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.curtainDone) {
						posX = targetX;
						posY = targetY;
						fixedX = posX << 8;
						fixedY = posY << 8;
						ball.height = 6144;
						this.state = 7;
					} else {
						steerToward(3, 1068);
						dampVelocity();
					}
				}
				break;

			// The user waits 35 frames and the AI 5. For slot 10 the ball is first dropped to the
			// ground and only thrown once it lies within 6 px. The throw force is 512 + 12 *
			// distance, e.g. 1112 at 50 px, and lobTo caps it at 1536.
			case 7:
				ball.carrier = this;
				direction = directionTo(nearestAlly.posX, nearestAlly.posY);
				ball.height = 6144;
				if (frame > (side == game.userSide ? 35 : 5)) {
					if (ball.carrier.index == 10) {
						ball.height = 0;
						if (distanceSquaredTo(ball) < 36) {
							ball.lobTo(nearestAlly, 512 + distanceTo(nearestAlly) * 12);
							break;
						}
					} else {
						ball.lobTo(nearestAlly, 512 + distanceTo(nearestAlly) * 12);
					}
					GameCanvas.resetPlay(0);
					enterDelay(6, 4);
				}
				break;

			// Corner taker (set-piece taker 2) walks to the ball. On arrival it takes the ball,
			// picks kickAngle from cornerKickAngles and faces the goal-mouth point for state 9.
			case 8:
				updateTarget();
				if (teammates == GameCanvas.kickingTeam && index == GameCanvas.setPieceTakers[side][2]) {
					targetX = ball.posX;
					targetY = ball.posY;
					velocityX = 0;
					velocityY = 0;
					if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.curtainDone) {
						posX = targetX;
						posY = targetY;
						fixedX = posX << 8;
						fixedY = posY << 8;
						takingSetPiece = true;
						ball.carrier = this;
						this.state = 9;
						kickAngle = cornerKickAngles[GameCanvas.restartX < 150 ? 0 : 1][GameCanvas.restartY < 220 ? 0 : 1];
						direction = directionTo(150, ball.posY < 220 ? 73 : 367);
					} else {
						steerToward(2, 1068);
						dampVelocity();
					}
				}
				break;

			case 9:
				// The corner goes to x 150 on the row 73 px inside the near goal line. Speed 4800
				// with commit set is capped to 2816 by kickTo.
				if (frame > (side == game.userSide ? 25 : 5)) {
					int finishY = ball.posY < 220 ? 73 : 367;
					GameCanvas.resetPlay(0);
					ball.kickTo(150, finishY, 4800, 6, 1, true, 0);
					takingSetPiece = false;
					GameCanvas.shotCardsBlocked = false;
					enterDelay(8, 0);
				}
				break;

			// Penalty line-up. The kicker stands at progress 361, 79 px from the attacked goal
			// line. In matchPhase 1 everyone else lines the halfway line; otherwise they take a
			// mirrored formation spot 52 px deeper.
			case 10:
				if (teammates == GameCanvas.kickingTeam && index == GameCanvas.kickerIndex) {
					targetX = 150;
					targetY = mirrorY(361);
				} else if (GameCanvas.matchPhase == 1) {
					targetX = offsetX;
					if (GameCanvas.topAttackingSide == side) {
						targetY = 214;
					} else {
						targetY = 220;
					}
				} else {
					targetX = mirrorX(offsetX);
					targetY = mirrorY(depth + 40 + 12);
				}
				velocityX = 0;
				velocityY = 0;
				if ((Math.abs(targetX - posX) < 4 && Math.abs(targetY - posY) < 4) || game.curtainDone) {
					atTarget = true;
					posX = targetX;
					posY = targetY;
					fixedX = posX << 8;
					fixedY = posY << 8;
					break;
				}
				steerToward(2, 712);
				break;

			case 11:
				// First tick in this state (the state-change logic leaves frame at 1). direction +
				// 2 << 5 equals (direction + 2) * 32 because + binds tighter than <<. The shot
				// uses aimMode 0, i.e. kickAimX.
				if (frame == 1) {
					atTarget = false;
					ball.carrier = this;
					ball.setPosition(posX - (cos(direction + 2 << 5) >> 8), posY - (sin(direction + 2 << 5) >> 8));
					shoot(2560, 0, Math.abs(game.randomInt(2)), false, 0);
					if (!GameCanvas.inShootout) {
						// Outside a shootout every other player in state 0 or above is reset to 0.
						// Negative states, such as sent off or down, are kept.
						for (int i = 0; i < 2; i++) {
							for (int j = 0; j < 10; j++) {
								if ((i != side || j != index) && GameCanvas.entityGroups[i][j].state >= 0) {
									GameCanvas.entityGroups[i][j].state = 0;
								}
							}
						}
					}
					direction = 0;
				}
				if (frame == 15) {
					if (GameCanvas.matchPhase == 1) {
						game.nextShootoutKick();
					} else {
						this.state = 0;
					}
				}
				break;

			// Free-kick taker. Every tick it reclaims the ball, stops it, and stands behind it
			// along kickAngle.
			case 13:
				ball.carrier = this;
				GameCanvas.kickingTeam = teammates;
				takingSetPiece = true;
				GameCanvas.marking = true;
				fixedX = ball.fixedX - cos(kickAngle);
				fixedY = ball.fixedY - sin(kickAngle);
				direction = directionTo(ball.posX, ball.posY);
				ball.velocityX = 0;
				ball.velocityY = 0;
				// Within 146 px of the attacked goal with a wall set, the kick waits for all five
				// wall bits (passMask 31). The wait lasts at most 50 ticks, and each waiting tick
				// resets frame.
				if (GameCanvas.wallSet && 440 - mirrorY(posY) <= 146) {
					if (GameCanvas.wallTimer < 50) {
						if (GameCanvas.passMask < 31) {
							frame = 0;
							GameCanvas.wallTimer++;
							break;
						}
						GameCanvas.wallTimer = 50;
					}
					// For the user side an active boost clears cooldown slot 0, or slots 0 to 2
					// when not armed. Unless boostKept, it is switched off after one tick.
					if (side == game.userSide && game.boostOn) {
						if (game.boostArmed) {
							game.cooldowns[side][0] = 0;
						} else {
							for (int i = 0; i < 3; i++) {
								game.cooldowns[side][i] = 0;
							}
						}
						if (!game.boostKept) {
							game.boostOn = false;
						}
					}
				}
				if (frame > (side == game.userSide ? 35 : 5)) {
					ball.carrier = this;
					scorePosition(false);
					// Progress scaled to 256: above 176 means past about 302 px, e.g. 310 gives
					// 180 and a shot, 300 gives 174 and a pass. Shots aim 21 px to the far side of
					// centre.
					if ((mirrorY(posY) << 8) / 440 > 176) {
						int aimX;
						if (posX < 150) {
							aimX = 171;
						} else {
							aimX = 129;
						}
						ball.kickTo(aimX, mirrorY(440), 3970, 15, 0, true, 0);
					} else {
						// 21511 is about 147 squared. scorePosition(false) just refreshed
						// nearestAlly as the fallback receiver.
						if (bestPass != null && distanceSquaredTo(bestPass) < 21511) {
							ball.throwTo(bestPass, 768 + distanceTo(bestPass) * 8, power, 0, true);
						} else if (nearestAlly != null) {
							ball.throwTo(nearestAlly, 768 + distanceTo(nearestAlly) * 8, power, 0, true);
						}
						game.addCooldowns(side, (byte) 0, (byte) (30 * power / 25), false);
					}
					takingSetPiece = false;
					GameCanvas.passMask = 0;
					GameCanvas.wallSet = false;
				}
				break;

			// Jumping header: it jumps on its first tick, and a touch becomes an immediate shot.
			// State 18 aims at kickAimX short of 427 progress and around the keeper beyond it;
			// state 19 does the reverse and also moves forward.
			case 18:
				if (frame == 1) {
					verticalSpeed = -4608;
					height = 1;
				}
				if (ball.tryTakeBall(this)) {
					shoot(2858 - game.randomInt(512), mirrorY(posY) < 427 ? 0 : 2, 0, false, -2);
				}
				if (height == 0) {
					this.state = 0;
				}
				break;

			case 19:
				if (frame == 1) {
					verticalSpeed = -4608;
					height = 1;
				}
				if (ball.tryTakeBall(this)) {
					shoot(2858 - game.randomInt(512), (mirrorY(posY) > 427) ? 0 : 2, 0, false, -2);
				}
				// mirrorY(1280) is -840 for the side attacking the top and 1280 for the other.
				velocityY = mirrorY(1280);
				if (height == 0) {
					this.state = 0;
				}
				break;

			default:
				break;
		}
		// Wall members never overshoot. When the remaining 8.8 gap is smaller than one step they
		// land exactly on the target, e.g. a 100-unit gap with velocity 356 snaps.
		if (wallBit != 0) {
			int statA = Math.abs((targetX << 8) - fixedX);
			if (statA < Math.abs(velocityX)) {
				fixedX = targetX << 8;
			} else {
				fixedX += velocityX;
			}
			int statB = Math.abs((targetY << 8) - fixedY);
			if (statB < Math.abs(velocityY)) {
				fixedY = targetY << 8;
			} else {
				fixedY += velocityY;
			}
		} else {
			fixedX += velocityX;
			fixedY += velocityY;
		}

		// Snap onto the ball when this step would pass over it
		if (state == 2) {
			if (oldFX <= ball.fixedX && fixedX >= ball.fixedX
					|| oldFX >= ball.fixedX && fixedX <= ball.fixedX) {
				fixedX = ball.fixedX;
			}
			if (oldFY <= ball.fixedY && fixedY >= ball.fixedY
					|| oldFY >= ball.fixedY && fixedY <= ball.fixedY) {
				fixedY = ball.fixedY;
			}
		}
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		stateChanged = false;
		// A queued nextState (-100 means none) replaces the state after movement, so it takes
		// effect from the next tick.
		if (nextState != -100 && nextState != this.state) {
			this.state = nextState;
			nextState = -100;
		}
		// Resets frame on every change, and frame++ at the end then makes it 1. frame == 1
		// therefore marks the first tick spent in a state.
		if (this.state != prevState) {
			frame = 0;
			stateChanged = true;
			prevState = this.state;
		}
		// Walking in to kick-off faces sideways (2). Once in place the player faces the attacked
		// goal. The movement-based update below may still override this.
		if (this.state == 4) {
			if (atTarget) {
				direction = 4;
				if (GameCanvas.topAttackingSide == this.side) {
					direction = 0;
				}
			} else {
				direction = 2;
			}
		}
		if (this.state != -1 && this.state != 7 && this.state != 13) {
			direction = computeDirection(direction, oldPX, oldPY, posX, posY);
		}
		if (this.state == 10 && atTarget) {
			direction = directionTo(ball.posX, ball.posY);
		}
		if (this.state == 9 && stateChanged) {
			int finishX = 150;
			int finishY = ball.posY < 220 ? 73 : 367;
			direction = directionTo(finishX, finishY);
		}
		// A player standing still in these states turns toward the ball.
		if ((this.state == 0 || this.state == 4 || this.state == 8 || this.state == 6 || this.state == 13)
				&& oldFX == fixedX && oldFY == fixedY) {
			direction = directionTo(ball.posX, ball.posY);
		}
		frame++;
	}

	/**
	 * Sets each axis only when outside tol pixels. An axis inside the tolerance keeps its previous
	 * velocity, so callers zero velocity first.
	 */
	private void steerToward(int tol, int speedVal) {
		if (posX > targetX + tol) {
			velocityX = -speedVal;
		}
		if (posX < targetX - tol) {
			velocityX = speedVal;
		}
		if (posY > targetY + tol) {
			velocityY = -speedVal;
		}
		if (posY < targetY - tol) {
			velocityY = speedVal;
		}
	}

	/**
	 * Heads straight for the ball. cooldown is cleared so tryTakeBall does not refuse the slider,
	 * and timer 10 sets the slide length.
	 */
	public final void startSlide(boolean fast) {
		int xD = ball.posX - posX;
		int yD = ball.posY - posY;
		int angle = angleOf(yD, xD);
		// With fast true the slide is twice as fast as with fast false, because the shift is one
		// less.
		velocityX = ((cos(angle) >> 2) * 1200) >> (fast ? 8 : 9);
		velocityY = ((sin(angle) >> 2) * 1200) >> (fast ? 8 : 9);
		timer = 10;
		state = fast ? 5 : 20;
		cooldown = 0;
	}

	/**
	 * @return distance along the pitch from the player to the goal line
	 *         he attacks.
	 */
	public final int distanceToGoal() {
		// Example: on the side not attacking the top, y 400 is 40 px from its goal line.
		if (GameCanvas.topAttackingSide == side) {
			return posY;
		}
		return 440 - posY;
	}

	/**
	 * Evaluates scorePosition(false) at four sample points 8 px away and
	 * steers the carrier toward the highest-scoring one.
	 */
	public final int chooseHeading() {
		// Probes four points 8 px away using the real position fields, then restores them. Any
		// probe beating bestScore sets velocity on its axis, so the later y probes can override
		// the forward default.
		int oldX = posX;
		int oldY = posY;
		velocityX = 0;
		if (facing == 0) {
			velocityY = -speed;
		} else {
			velocityY = speed;
		}
		posX += 8;
		int consRight;
		if ((consRight = scorePosition(false)) > bestScore) {
			velocityX = speed;
			bestScore = consRight;
		}
		posX -= 16;
		int consLeft;
		if ((consLeft = scorePosition(false)) > bestScore) {
			velocityX = -speed;
			bestScore = consLeft;
		}
		posX = oldX;
		posY += 8;
		int consDown;
		if ((consDown = scorePosition(false)) > bestScore) {
			velocityY = speed;
			bestScore = consDown;
		}
		posY -= 16;
		int consUp;
		if ((consUp = scorePosition(false)) > bestScore) {
			velocityY = -speed;
			bestScore = consUp;
		}
		posY = oldY;
		// Near a touchline an extra nudge inward is added, e.g. velocityX -speed at x 20 becomes
		// 0.
		if (posX < 32) {
			velocityX += speed;
		}
		if (posX > 268) {
			velocityX -= speed;
		}
		// Returns the score of the last probe, 8 px toward smaller y.
		return consUp;
	}

	/**
	 * Only slots 0 to 9 in state 0 qualify. Ties keep the earlier slot. The winner is taken from
	 * teammates at the same slot, and null comes back when nobody is idle.
	 */
	public final Player pickReceiver(Player[] players, boolean beCarrier) {
		int bestIdx = -1;
		int maxScore = -10000000;
		for (int j = 0; j < 10; j++) {
			int ds = 0;
			if (beCarrier) {
				ds = players[j].score;
			} else {
				ds = players[j].bestScore;
			}

			if (players[j].state == 0 && ds > maxScore) {
				maxScore = ds;
				bestIdx = j;
			}
		}
		if (bestIdx == -1) {
			return null;
		}
		return teammates[bestIdx];
	}

	public final boolean tryIntercept() {
		boolean intercepted = false;

		// Only a ball on the pitch rows 0 to 439 can be intercepted.
		if (ball.posY >= 0 && ball.posY < 440) {
			int reach = ball.passToKeeper ? 12 : 6;

			// Needs the ball within reach (6 px, or 12 for a pass to the keeper) and lower than 24
			// px (6144) above the player.
			if ((cooldown == 0 || ball.passToKeeper) && distanceSquaredTo(ball) <= reach * reach && ball.height < height + 6144) {
				int weightedDeficit = 10;
				if (side == game.userSide) {
					if (side == 0) {
						// For the user side the value grows with the goal difference and falls
						// with intensity. A value above 33 turns the challenge into a 35-tick
						// cooldown instead of a steal.
						weightedDeficit = (1 + (2 - game.aiStrength << 1)) * (game.awayGoals - game.homeGoals);
					} else {
						// 2 - aiStrength << 1 groups as (2 - aiStrength) << 1. At aiStrength 0 the
						// factor is 5, so a user side down by 7 goals gets 35 and only cools down.
						weightedDeficit = (1 + (2 - game.aiStrength << 1)) * (game.homeGoals - game.awayGoals);
					}
				}

				// The user side misses with a cooldown when the roll falls below cupLevel. The AI
				// side uses 0.
				int reaction = side == game.userSide ? game.cupLevel : 0;
				int roll = Math.abs(game.randomInt(3));

				// Reads this player's own flag, not ball.passToKeeper.
				if (passToKeeper) {
					grabBall();
					intercepted = true;
				} else if (roll < reaction) {
					cooldown = 35;
				} else {
					// result unused; only advances the generator
					Math.abs(game.randomInt(100));

					// A carried ball is stolen outright. A loose ball first switches possession.
					if (ball.carrier != null) {
						grabBall();
						game.chooseAttacks();
						intercepted = true;
					} else if (33 < weightedDeficit) {
						cooldown = 35;
					} else {
						GameCanvas.possessionTeam = teammates;
						GameCanvas.kickingTeam = teammates;

						// A fast loose ball (vertical speed above 2048) is deflected on a coin
						// flip toward a random x. Picks between 130 and 170 are pushed 40 px
						// outward, e.g. 140 to 100, then the ball is sent beyond the nearer goal
						// line.
						if (Math.abs(ball.velocityY) > 2048 && game.randomInt(2) != 0) {
							int dx;
							if ((dx = game.randomInt(300)) > 130 && dx < 170) {
								if (dx > 150) {
									dx += 40;
								} else {
									dx -= 40;
								}
							}
							ball.kickTo(dx, (posY < 220 ? -10 : 450), 1024, 25, 2, false, 0);
						} else {
							grabBall();
							intercepted = true;
						}
						game.chooseAttacks();
						game.addCooldowns(side, (byte) 10, (byte) 10, true);
						cooldown = 15;
					}
				}
			}
			return intercepted;
		}
		return false;
	}

	/**
	 * Snaps the ball to the player's whole-pixel position and stops it. timer 25 is the hold time
	 * that tickKeeper state 1 also uses.
	 */
	public final void grabBall() {
		ball.velocityX = 0;
		ball.velocityY = 0;
		ball.fixedX = this.posX << 8;
		ball.fixedY = this.posY << 8;
		ball.posX = posX;
		ball.posY = posY;
		GameCanvas.possessionTeam = teammates;
		GameCanvas.kickingTeam = teammates;
		ball.carrier = this;
		timer = 25;
		GameCanvas.clearPhase();
	}

	/**
	 * Both tick and tickKeeper handle state -1 and count timer down to 0.
	 */
	public final void enterDelay(int ticks, int delayPhase) {
		state = -1;
		phase = delayPhase;
		timer = ticks;
	}

	/**
	 * Places the keeper 6 px from its own goal line on x 150, already in state 0 and facing
	 * forward.
	 */
	public final void setupKeeper(int newSide) {
		role = 3;
		teammates = GameCanvas.entityGroups[newSide];
		rivals = GameCanvas.entityGroups[1 - newSide];
		side = newSide;
		targetX = 150;
		state = 0;
		nextState = -100;
		if (GameCanvas.topAttackingSide == side) {
			facing = 0;
			targetY = 434;
		} else {
			facing = 4;
			targetY = 6;
		}
		posX = targetX;
		posY = targetY;
		fixedX = posX << 8;
		fixedY = posY << 8;
		direction = facing;
	}

	/**
	 * Updates nearestAlly and nearestEnemy. For the player at index 10 with a
	 * pending kick, picks passTarget instead among a wide, a central and a
	 * near teammate, preferring the one with fewest rivals close by.
	 */
	public final void findNearest() {

		// The keeper's target is reset to its goal line spot on every call.
		targetX = 150;
		if (GameCanvas.topAttackingSide == side) {
			targetY = 434;
		} else {
			targetY = 6;
		}

		nearestAlly = teammates[0];

		if (nearestAlly == this) {
			nearestAlly = teammates[1];
		}

		nearestEnemy = rivals[0];

		int nearestRivalDist = distanceSquaredTo(rivals[0]);
		int distAlly = distanceSquaredTo(nearestAlly);

		if (index == 10 && awaitingKick) {
			// Wide means more than 90 px from centre, central less than 27, and inner less than
			// 90, so a central player also counts as inner. Each group keeps its closest teammate.
			Player bestWide = teammates[0];
			Player bestCentral = teammates[0];
			Player bestInner = teammates[0];

			int wideDist = 1_000_000;
			int centralDist = 1_000_000;
			int innerDist = 1_000_000;

			for (int j = 0; j < 10; j++) {
				int dist = distanceSquaredTo(teammates[j]);
				int off = Math.abs(150 - teammates[j].posX);

				if (off > 90 && dist < wideDist) {
					bestWide = teammates[j];
					wideDist = dist;
				}
				if (off < 27 && dist < centralDist) {
					bestCentral = teammates[j];
					centralDist = dist;
				}
				if (off < 90 && dist < innerDist) {
					bestInner = teammates[j];
					innerDist = dist;
				}

				awaitingKick = false;
			}

			// All three thresholds are 0x10000, which counts rivals within 256 px.
			int dStrong = 0x10000;
			int dMid = 0x10000;
			int dWeak = 0x10000;

			int wideRivals = 0;
			int centralRivals = 0;
			int innerRivals = 0;

			for (int j = 0; j < 10; j++) {
				if (bestWide.distanceSquaredTo(rivals[j]) < dWeak) {
					wideRivals++;
				}
				if (bestCentral.distanceSquaredTo(rivals[j]) < dMid) {
					centralRivals++;
				}
				if (bestInner.distanceSquaredTo(rivals[j]) < dStrong) {
					innerRivals++;
				}
			}

			// A group qualifies with at most 2 rivals near, and each later group wins ties. For
			// counts wide 1, central 3 and inner 1, the result is inner. If every group has 3 or
			// more, passTarget stays null.
			int fewestRivals = 2;
			passTarget = null;

			if (fewestRivals >= wideRivals) {
				fewestRivals = wideRivals;
				passTarget = bestWide;
			}

			if (fewestRivals >= centralRivals) {
				fewestRivals = centralRivals;
				passTarget = bestCentral;
			}

			if (fewestRivals >= innerRivals) {
				passTarget = bestInner;
			}

			return;
		}

		// Scans slots 0 to 9 only, using squared distances.
		for (int j = 0; j < 10; j++) {
			int dist;
			if ((dist = distanceSquaredTo(rivals[j])) < nearestRivalDist) {
				nearestRivalDist = dist;
				nearestEnemy = rivals[j];
			}
			if (teammates[j] != this && (dist = distanceSquaredTo(teammates[j])) < distAlly) {
				distAlly = dist;
				nearestAlly = teammates[j];
			}
		}
	}

	public final boolean performAction(short action, Player ally) {
		// Ball distance to the centre of the attacked goal line.
		int distGoalY = ball.approxDistance(150, mirrorY(440));
		int throwHeight = 0;
		boolean quick = false;

		switch (action) {

			// Actions 0 and 4 fall through with throwHeight 1, which passTo maps to spin 0.
			// Actions 1 to 3 keep 0, mapped to spin 1.
			case 0:
			case 4:
				throwHeight = 1;
			case 1:
			case 2:
			case 3: {

				// From a throw-in state the pass is quick and low.
				if (state == 6 || state == 7) {
					throwHeight = 0;
					quick = true;
				}

				boolean ok = true;

				if (ally != null) {
					ok = this.distanceTo(ally) < 110;
					// Action 2 is always uncapped with punt 3. Other passes are capped when quick
					// or beyond 110 px.
					if (action == 2) {
						passTo(ally, false, ok, 3);
					} else {
						passTo(ally, quick | distanceTo(ally) > 110, ok, throwHeight);
					}
				} else {
					game.addCooldowns(side, (byte) 10, (byte) 10, false);

					// Without a receiver the ball is cleared: action 3 kicks across to the far
					// half at the same y, others kick upfield to progress 367.
					if (action == 3) {
						ball.kickTo(posX < 150 ? 225 : 75, posY, quick ? 390 : 1322, 2, 1, quick, 0);
					} else {
						ball.kickTo(150, mirrorY(367), quick ? 390 : 1322, 2, 1, quick, 0);
					}
				}

				// Teammates other than the receiver get 15 cooldown ticks so they leave the pass
				// alone. A long pass also gives the receiver a random delay, except for action 2.
				// With no receiver, every teammate gets 15.
				for (int j = 0; j < 10; j++) {
					if (teammates[j] != ally) {
						teammates[j].cooldown += 15;
					} else if (!ok && action != 2) {
						teammates[j].cooldown += Math.abs(game.randomInt(15));
					}
				}
				break;
			}
			case 5: {
				int omax;
				// Within 110 px the shot uses 2858, otherwise half of that.
				if (distGoalY < 110) {
					omax = 2858;
				} else {
					omax = 1429;
				}
				shoot(omax, 3, 0, false, 0);
				break;
			}
			case 6:
				// Beyond 176 px aimMode 6 is used, which shoot fixes at speed 1800. Loft 2 applies
				// within 110 px.
				shoot(3520, distanceToGoal() > 176 ? 6 : 5, distGoalY > 110 ? 0 : 2, false, 0);
				break;

			case 7:
				// Queued, so the header state starts after this tick's movement.
				this.nextState = 18;
				break;
			case 8:
				this.nextState = 19;
				break;
			case 9:
				// Only the first teammate found chasing (state 2) is released before this player
				// takes over.
				for (int i2 = 0; i2 < 10; i2++) {
					if (teammates[i2].state == 2) {
						teammates[i2].state = 0;
						break;
					}
				}
				this.state = 2;
				game.switchCooldown[this.side] = 30;
				break;
			case 10:
				startSlide(false);
				break;
			case 11:
				startSlide(true);
				break;
			case 12:
				// mirrorY(220) is 220 for both sides, so this only clears from the player's own
				// half.
				if (mirrorY(posY) < mirrorY(220)) {
					game.addCooldowns(side, (byte) 15, (byte) 15, false);
					ball.kickTo(150, mirrorY(275), 1280, power, 2, true, 0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	public final void passTo(Player other, boolean capped, boolean close, int punt) {

		// A keeper receiver always gets accuracy 25.
		if (other.index == 10) {
			close = true;
		}
		direction = directionTo(other.posX, other.posY);
		int spin;
		switch (punt) {
			case 0:
				spin = 1;
				break;
			case 1:
				spin = 0;
				break;
			case 3:
				spin = 3;
				break;
			default:
				spin = GameCanvas.sharedRandom.nextInt() & 1;
				break;
		}

		// Capped passes use 11 per pixel, others 18, e.g. 1100 or 1800 at 100 px. Passes to the AI
		// side gain 512 per aiStrength step, and the result is clamped to 256 to 2048.
		int baseV = capped ? distanceTo(other) * 11 : distanceTo(other) * 18;

		if (other.side == game.aiSide) {
			baseV += game.aiStrength * 512;
		}

		if (baseV > 2048) {
			baseV = 2048;
		} else if (baseV < 256) {
			baseV = 256;
		}

		ball.throwTo(other, baseV > 0 ? baseV : 1, close ? 25 : power, spin, capped);

		// Punt 3 ends the receiver's lead time after one tick, so it chases the ball itself.
		if (punt == 3) {
			other.timer = 1;
		}

		game.chooseAttacks();
		game.addCooldowns(side, (byte) 0, (byte) (30 * power / 25), false);
		// Halving the carrier's running best lets chooseHeading find a new heading after the pass.
		bestScore >>= 1;
	}

	public final void throwTo(Player other, int kickSpeed, int accuracy, int loft, boolean commit) {

		// Called on the ball. A committed speed above 2048 drops to four fifths, e.g. 2500 becomes
		// 2000, before kickTo applies its 2816 cap.
		if (commit && kickSpeed > 2048) {
			kickSpeed = (kickSpeed << 2) / 5;
		}
		kickTo(other.posX, other.posY, kickSpeed, accuracy, loft, commit, phase);
		// A keeper receiver keeps its state. Anyone else waits for the pass in state -2 for 15
		// ticks.
		passToKeeper = other.index == 10;
		if (!passToKeeper) {
			other.phase = 5;
			other.state = -2;
			other.timer = 15;
		}
		int dist = this.distanceTo(other);
		// The lead point uses the ball's new velocity. Velocity 1400 over 100 px puts it 100 px
		// ahead of the ball.
		other.targetX = this.posX + ((this.velocityX * dist) / 1400);
		other.targetY = this.posY + ((this.velocityY * dist) / 1400);
		// Offside needs the receiver further upfield than the ball and every outfield rival (slots
		// 0 to 9) behind the receiver.
		if (other.mirrorY(this.posY) < other.mirrorY(other.posY)) {
			boolean beyondAll = true;
			for (int j = 0; beyondAll && j < 10; j++) {
				if (other.mirrorY(other.rivals[j].posY) < other.mirrorY(other.posY)) {
					continue;
				}
				beyondAll = false;
			}
			if (beyondAll) {
				other.offside = true;
			}
		}
	}

	/**
	 * Called on the ball. It starts about 24 px up (6120) with an upward speed of half the force.
	 */
	public final void lobTo(Player receiver, int force) {
		int targetX = receiver.posX;
		int targetY = receiver.posY;
		final int maxForce = 1536;

		if (force > maxForce)
			force = maxForce;

		int dx = targetX - this.posX;
		int dy = targetY - this.posY;

		int qAngle = angleOf(dy, dx);

		this.velocityX = ((cos(qAngle) >> 2) * force) >> 8;
		this.velocityY = ((sin(qAngle) >> 2) * force) >> 8;

		this.carrier.direction = this.carrier.directionTo(receiver.posX, receiver.posY);
		this.carrier = null;
		this.height = 6120;
		this.verticalSpeed = -force >> 1;

		// The receiver's wait is a quarter of the distance in ticks, e.g. 25 at 100 px.
		receiver.state = -2;

		int estFly = this.distanceTo(receiver);
		receiver.timer = estFly >> 2;
		receiver.targetX = this.posX + (this.velocityX * estFly / 1400);
		receiver.targetY = this.posY + (this.velocityY * estFly / 1400);

	}

	/**
	 * Per-tick update of the goalkeeper against the given ball.
	 */
	public final void tickKeeper(Player other) {

		// frame counts up before the state switch here, unlike tick, but the state-change reset
		// below still leaves it at 1 on a state's first tick.
		if (pauseTimer > 0) {
			pauseTimer--;
		}

		if (timer2 > 0) {
			timer2--;
		}

		updateSpeeds();
		// The ball is refreshed before findNearest and every state below reads it.
		ball = other;

		frame++;
		// Refreshes the neighbours every sixth frame, offset by 2.
		if (frame % 6 == 2) {
			findNearest();
		}

		// Keeper gravity is 1920 per tick up to 9216. height is in 8.8 and is clamped at
		// the ground.
		if (verticalSpeed < 9216) {
			verticalSpeed += 1920;
		}

		// A jump at -4608 from the ground rises for two ticks (2688, then 3456) and lands on the
		// fourth.
		height -= verticalSpeed;
		if (height <= 0) {
			height = 0;
			verticalSpeed = 0;
			// A keeper landing from a jump goes back to tracking the ball.
			if (state == -4) {
				state = 2;
			}
		}

		if (cooldown > 0) {
			cooldown--;
		}

		switch (state) {
			// Walks onto its goal line level with the ball at speed + 32, then lines up the goal
			// kick in state 15.
			case -6:
				velocityX = 0;
				velocityY = 0;
				if (ball.posX < posX - 2) {
					velocityX = -speed - 32;
				}
				if (ball.posX > posX + 2) {
					velocityX = speed + 32;
				}
				if (mirrorY(5) < posY - 2) {
					velocityY = -speed - 32;
				}
				if (mirrorY(5) > posY + 2) {
					velocityY = speed + 32;
				}
				if (velocityY == 0 && velocityX == 0) {
					state = 15;
				}
				break;

			// Tracks the ball at speed + 32. A ball more than 24 px above its head sends it back
			// toward its own goal line at half speed, unless it is already within 8 px of that
			// line.
			case -4:
			case 2: {
				velocityX = 0;
				velocityY = 0;

				if (ball.posX < posX - 2) {
					velocityX = -speed - 32;
				}
				if (ball.posX > posX + 2) {
					velocityX = speed + 32;
				}
				if (ball.posY < posY - 2) {
					velocityY = -speed - 32;
				}
				if (ball.posY > posY + 2) {
					velocityY = speed + 32;
				}
				if (ball.height > (height + 24) << 8 && mirrorY(posY) > 8) {
					if (posY > 220) {
						velocityY = speed >> 1;
					}
					if (posY < 220) {
						velocityY = -speed >> 1;
					}
				}

				dampVelocity();

				int distSq = distanceSquaredTo(ball);

				// Runs first, so a dive (state 14) can start before the catch attempt.
				checkDive();

				if (!tryIntercept()) {
					// Stays alert while the ball is within 90 px of its own goal, between x 60 and
					// 240, within 80 px (6400), and no set piece is marked. It jumps when the ball
					// is within 48 px and more than 48 px (12288) above it.
					if (mirrorY(ball.posY) <= 90 && distSq <= 6400 && ball.posX >= 60 && ball.posX <= 240 && !GameCanvas.marking) {
						if (distSq <= 2304 && ball.height > height + 12288) {
							verticalSpeed = -2048;
							state = -4;
						}
					} else {
						state = 0;
					}
				}

				if (ball.carrier == this) {
					height = 0;
					state = 1;
				}
				break;
			}

			// Receiving a pass, like the outfield state -2. A catch here is cleared at once toward
			// y 110 or 330, the nearer one to its own goal.
			case -2:
				if (ball.carrier != null) {
					state = 0;
				} else if (tryIntercept()) {
					ball.kickTo(150, (posY < 220 ? 110 : 330), 1536, game.randomInt(25), (game.randomInt(2)), false, 0);
					game.chooseAttacks();
					game.addCooldowns(side, (byte) 10, (byte) 10, true);
					state = 0;
					break;
				}

				// Switches to the ball once the timer drops below phase / 4 or the ball is within
				// 32 px.
				if (timer < (phase >> 2) || distanceSquaredTo(ball) < 1024) {
					targetX = ball.posX;
					targetY = ball.posY;
				}

				velocityX = 0;
				velocityY = 0;

				if (targetX < 8) {
					targetX = 8;
				}
				if (targetX > 292) {
					targetX = 292;
				}

				if (targetX < posX - 3) {
					velocityX = -speed;
				}
				if (targetX > posX + 3) {
					velocityX = speed;
				}
				if (targetY < posY - 3) {
					velocityY = -speed;
				}
				if (targetY > posY + 3) {
					velocityY = speed;
				}

				if (ball.carrier == this) {
					velocityX = 0;
					velocityY = (facing == 0 ? -speed : speed);
				}

				timer--;
				break;

			case -1:
				timer--;
				if (timer <= 0) {
					state = 0;
				}
				break;

			// On odd frames it steps toward its goal spot, leading 10 px toward a ball more than
			// 20 px to the side.
			case 0:
				takingSetPiece = false;
				if ((frame & 1) == 1) {
					velocityX = 0;
					velocityY = 0;
					int lead = 0;
					if (ball.posX > posX + 20) {
						lead = 10;
					}
					if (ball.posX < posX - 20) {
						lead = -10;
					}
					if (targetX + lead < posX - 2) {
						velocityX = -speed;
					}
					if (targetX + lead > posX + 2) {
						velocityX = speed;
					}
					if (targetY < posY - 2) {
						velocityY = -speed;
					}
					if (targetY > posY + 2) {
						velocityY = speed;
					}
				}
				if (mirrorY(ball.posY) < 90 && ball.posX >= 60 && ball.posX <= 240 && distanceSquaredTo(ball) <= 6400 && !GameCanvas.marking) {
					state = 2;
				}
				break;

			// Holding the ball: it waits 25 ticks, carries it at hand height and drifts to within
			// 40 px of its own goal line, between x 132 and 168.
			case 1: {
				game.chooseAttacks();
				if (frame == 1) {
					timer = 25;
				}

				ball.carrier = this;
				ball.height = height + 2560 + 128;
				velocityX = 0;
				velocityY = 0;

				if (posX < 132) {
					velocityX = 256;
				}
				if (posX > 168) {
					velocityX = -256;
				}
				if (posY > 40 && GameCanvas.topAttackingSide != side) {
					velocityY = -256;
				}
				if (posY < 400 && GameCanvas.topAttackingSide == side) {
					velocityY = 256;
				}

				// Ends after 26 ticks. It then stops, flags awaitingKick and moves to state 13 if
				// the ball sits within 6 px.
				if (--timer <= -1) {
					if (distanceSquaredTo(ball) <= 36) {
						state = 13;
					}
					velocityY = 0;
					velocityX = 0;
					awaitingKick = true;
				}

				direction = facing;
				// Shifting by 9 holds the ball at half the outfield offset.
				ball.setPosition(posX - (cos((direction + 2) * 32) >> 9), posY - (sin((direction + 2) * 32) >> 9));
				// Facing 0 gives angle 192 (toward y 0) and facing 4 gives 64 (toward y 440).
				kickAngle = 192 - facing * 32;
				GameCanvas.kickingTeam = teammates;
				break;
			}

			// Penalty. The defending keeper takes its goal line facing the ball. In a shootout the
			// kicking side's keeper waits at y 180; otherwise it goes back to state 0.
			case 10:
				targetX = 150;
				if (GameCanvas.kickingTeam != teammates) {
					facing = directionTo(ball.posX, ball.posY);
					targetY = mirrorY(5);
				} else if (GameCanvas.inShootout) {
					targetY = 180;
				} else {
					state = 0;
				}
				velocityX = 0;
				velocityY = 0;
				ball.height = 0;
				if (targetX < posX - 2) {
					velocityX = -712;
				}
				if (targetX > posX + 2) {
					velocityX = 712;
				}
				if (targetY < posY - 2) {
					velocityY = -712;
				}
				if (targetY > posY + 2) {
					velocityY = 712;
				}
				if ((Math.abs(targetX - posX) < 3 && Math.abs(targetY - posY) < 3) || game.curtainDone) {
					velocityX = 0;
					velocityY = 0;
					posX = targetX;
					posY = targetY;
					fixedX = posX << 8;
					fixedY = posY << 8;
					if (GameCanvas.kickingTeam != teammates) {
						timer = -10;
					}
					direction = facing;
					// Once the ball moves it dives sideways toward kickAimX when that is more than
					// 6 px off centre.
					if (teammates != GameCanvas.kickingTeam && ball.velocityY != 0) {
						state = 11;
						velocityX = 0;
						if (GameCanvas.kickAimX > 156) {
							velocityX = speed + 128;
						} else if (GameCanvas.kickAimX < 144) {
							velocityX = -speed - 256;
						}
						direction = 6;
					}
				}
				break;

			case 11:
				if (frame == 5) {
					velocityX = 0;
					velocityY = 0;
					ball.tryTakeBall(this);
				}
				break;

			// Goal kick. The ball is held at 11 px (2816). If the ball was carried at entry the
			// user wait drops from 25 to 5 frames; the AI waits 5, or none after repositioning.
			case 13: {
				ball.height = 2816;
				int pad = 25;

				if (ball.carrier != null) {
					pad -= 20;
				}
				ball.carrier = this;
				direction = facing;

				if (frame > (side == game.userSide ? pad : (repositioned ? 0 : 5))) {
					findNearest();

					// Throws to passTarget when nearestAlly's closest rival is more than 64 px
					// away (4096). Otherwise it kicks long along facing, and the capped flag
					// limits that to 2048.
					if (passTarget != null && nearestEnemy != null && nearestAlly.distanceSquaredTo(nearestEnemy) > 4096) {
						ball.throwTo(passTarget, 768 + distanceTo(passTarget) * 8, power, 0, true);
					} else {
						ball.kickInDirection(facing, 2560, power, true, true);
					}

					velocityX = 0;
					velocityY = 0;
					takingSetPiece = false;
					repositioned = false;
				}
				break;
			}

			// Dive: only sideways. The height is capped near 26 px (6656), and a held ball rides
			// 12 px (3072) ahead in the dive direction. It ends after 10 frames.
			case 14:
				velocityY = 0;

				if (ball.height > height + 24 && frame == 1) {
					verticalSpeed = -4608;
				}

				height = Math.min(height, 6656);

				if (!GameCanvas.playerReady[1 - side] && cooldown == 0) {
					tryIntercept();
				}

				if (ball.carrier == this) {
					ball.fixedX = fixedX + (velocityX > 0 ? 3072 : -3072);
					ball.fixedY = fixedY;
					ball.height = height + 3072;
				}

				if (frame > 10) {
					if (ball.carrier == this) {
						state = 1;
						break;
					}
					if (GameCanvas.inShootout) {
						state = 11;
						break;
					}
					state = 0;
				}
				break;

			// Lines up with the ball's y at speed + 64, then takes the goal kick.
			case 15:
				velocityY = 0;
				if (ball.posY < posY - 2) {
					velocityY = -speed - 64;
				}
				if (ball.posY > posY + 2) {
					velocityY = speed + 64;
				}
				if (velocityY == 0) {
					GameCanvas.resetPlay(0);
					state = 13;
					awaitingKick = true;
					GameCanvas.passCardsBlocked = false;
					GameCanvas.shotCardsBlocked = false;
					repositioned = true;
					ball.carrier = this;
				}
				break;

			default:
				break;
		}
		fixedX += velocityX;
		fixedY += velocityY;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		stateChanged = false;
		if (nextState != -100 && nextState != state) {
			state = nextState;
			nextState = -100;
		}
		if (prevState != state) {
			frame = 0;
			stateChanged = true;
			prevState = state;
		}
		// Outside these states the keeper always faces the ball.
		if (state != -1 && state != 7 && state != 1 && state != 13 && state != 10) {
			direction = directionTo(ball.posX, ball.posY);
		}
	}

	/**
	 * Starts a diving save (state 14) when a fast shot will cross the
	 * goalkeeper's line within 24 ticks out of his reach.
	 */
	public final void checkDive() {
		if (state == 14) {
			return;
		}
		if (ball.carrier != null) {
			return;
		}
		// Only a ball within 110 px of the keeper's own goal line and between x 75 and 224 is
		// considered.
		if (GameCanvas.topAttackingSide == side && ball.posY < 330) {
			return;
		}
		if (GameCanvas.topAttackingSide != side && ball.posY > 110) {
			return;
		}
		if (ball.posX >= 75 && ball.posX < 225) {
			if (mirrorY(ball.posY) < mirrorY(posY)) {
				return;
			}
			// The ball must move at more than 1600 toward the goal, within 75 px of the keeper's
			// row.
			if (Math.abs(ball.velocityY) > 1600 && Math.abs(posY - ball.posY) < 75
					&& (GameCanvas.topAttackingSide == side && ball.velocityY > 0 || GameCanvas.topAttackingSide != side && ball.velocityY < 0)) {
				int steps = 0;
				int ballX = ball.fixedX;
				int ballY = ball.fixedY;
				// Projects the ball's path ignoring friction for up to 24 ticks, until it reaches
				// the keeper's row.
				for (; steps < 24; steps++) {
					ballX += ball.velocityX;
					ballY += ball.velocityY;
					if (ball.velocityY > 0 && ballY >> 8 >= posY || ball.velocityY < 0 && ballY >> 8 <= posY) {
						break;
					}
				}
				if (steps == 24) {
					return;
				}
				// steps * speed >> 8 is the distance the keeper can walk in time. Example: 10
				// steps at speed 700 cover 27 px, so a crossing 30 px away starts a dive.
				if (Math.abs(posX - (ballX >> 8)) >= steps * speed >> 8) {
					state = 14;
					if (ballX >> 8 > posX) {
						velocityX = speed + 128;
						direction = 2;
					} else {
						velocityX = -speed - 256;
						direction = 6;
					}
					velocityY = 0;
					timer = Math.max(75, steps * 10);
				}
			}
		}
	}

	/**
	 * Commits a foul on the victim: books the fouler, awards the free kick
	 * or penalty and, for a free kick near goal, lines up a five-man wall.
	 */
	public final void commitFoul(Player victim) {
		// Fouling a teammate does nothing.
		if (side == victim.side) {
			return;
		}
		boolean inBox = false;
		GameCanvas.messagePlayer = this;
		GameCanvas.foulVictim = victim;
		// A foul adds 1, then a coin flip adds 1 more or gives another randomInt(2) chance. A foul
		// in the box adds 1 more.
		fouls++;
		if (game.randomInt(2) == 0) {
			fouls++;
		} else if (game.randomInt(2) != 0) {
			fouls += game.randomInt(2);
		}
		GameCanvas.resetPlay(0);
		GameCanvas.kickingTeam = victim.teammates;
		GameCanvas.lastEntity = victim;
		victim.timer = 20;
		// The box is measured from the fouler's side: within 90 px of its own goal line, between x
		// 60 and 240.
		if (mirrorY(victim.posY) < 90 && victim.posX > 60 && victim.posX < 240) {
			inBox = true;
		}
		game.awardFoul(victim.teammates, inBox);
		if (inBox) {
			GameCanvas.kickerIndex = victim.index;
			fouls++;
		} else {
			victim.kickAngle = 192 - victim.facing * 32;
			if (side == 0 && ball.carrier == this) {
				ball.carrier = null;
			}
		}
		// Three fouls send the player off while fewer than three of its side are off; otherwise
		// fouls is held at 2. tick then sets state -3.
		if (fouls >= 3) {
			if (GameCanvas.sendOffs[side] < 3) {
				GameCanvas.sentOffIndex[side] = index;
			} else {
				fouls = 2;
			}
		}
		victim.state = -5;
		victim.velocityX = 0;
		victim.velocityY = 0;
		victim.frame = 0;
		victim.timer = 6;
		enterDelay(7, 3);
		ball.carrier = null;
		// A wall is built only outside the box and within 146 px of the fouler's goal line. It
		// uses the first five teammates, slot 10 excluded, who are not sent off.
		if (!inBox && mirrorY(victim.posY) <= 146) {
			int[] wall = new int[5];
			int count = 0;
			game.boostKept = game.boostOn;
			GameCanvas.passMask = 0;
			GameCanvas.wallTimer = 0;
			byte bit = 1;
			for (int i = 0; i < teammates.length - 1; i++) {
				if (teammates[i].fouls < 3) {
					wall[count] = teammates[i].index;
					if (++count == 5) {
						break;
					}
				}
			}
			if (count < 5) {
				GameCanvas.wallSet = false;
				return;
			}
			// order the wall members from left to right
			for (int i = 0; i < wall.length; i++) {
				for (int j = 0; j < wall.length - 1; j++) {
					if (teammates[wall[j]].posX > teammates[wall[j + 1]].posX) {
						int swap = wall[j];
						wall[j] = wall[j + 1];
						wall[j + 1] = swap;
					}
				}
			}
			// The wall stands a third of the way from the spot to the goal centre. From (90, 100)
			// toward y 0 that is x 110, y 67, with members 3 px apart from 104 to 116.
			int dxToCentre = 150 - GameCanvas.lastEntity.posX;
			int slope = dxToCentre != 0 ? (mirrorY(0) - GameCanvas.lastEntity.posY) / dxToCentre : 0;
			int wallX = GameCanvas.lastEntity.posX + (150 - GameCanvas.lastEntity.posX) / 3;
			int wallY = GameCanvas.lastEntity.posY + (mirrorY(0) - GameCanvas.lastEntity.posY) / 3;
			for (int k = -2; k < 3; k++) {
				int member = wall[k + 2];
				teammates[member].wallBit = bit;
				teammates[member].targetX = wallX + k * 3;
				// slope is an integer ratio. When it is non-zero each member's y is shifted by -1
				// / slope times its x offset.
				if (slope != 0) {
					teammates[member].targetY = -1 / slope * (k * 3) + wallY;
				} else {
					teammates[member].targetY = wallY;
				}
				bit <<= 1;
			}
			GameCanvas.wallSet = true;
			// boostOn is raised for a fouled user side, and case 13 then clears its cooldowns.
			if (victim.side == game.userSide) {
				game.boostOn = true;
			}
		}
	}

	/**
	 * Gives progress toward the attacked goal for this player's side, e.g. y 30 becomes 410 for
	 * the side attacking the top.
	 */
	public final int mirrorY(int y) {
		if (side == GameCanvas.topAttackingSide) {
			return 440 - y;
		}
		return y;
	}

	public final int mirrorX(int x) {
		if (side == GameCanvas.topAttackingSide) {
			return 300 - x;
		}
		return x;
	}

	/**
	 * Unlike setPosition, this also stops the ball, grounds it and returns any carrier to state 0.
	 */
	public final void place(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.fixedX = x << 8;
		this.fixedY = y << 8;
		this.velocityX = 0;
		this.velocityY = 0;
		this.height = 0;
		if (this.carrier != null) {
			this.carrier.state = 0;
		}
		this.carrier = null;
	}

	/**
	 * Facing toward a point. A point on the same row gives 0, the default passed in.
	 */
	public final int directionTo(int x, int y) {
		return computeDirection(0, posX, posY, x, y);
	}

	/**
	 * Keeps velocity and carrier, unlike place.
	 */
	public final void setPosition(int targetX, int targetY) {
		this.posX = targetX;
		this.posY = targetY;
		this.fixedX = posX << 8;
		this.fixedY = posY << 8;
	}

	public final int computeDirection(int current, int prevX, int prevY, int curX, int curY) {
		int dx = curX - prevX;
		int dy = curY - prevY;
		// With no vertical change, including no movement at all, the current facing is kept.
		if (dy == 0) {
			return current;
		}
		int angle = angleOf(dy, dx);
		// Maps a 256-step angle to a facing index. Adding 16 before the shift rounds to the
		// nearest eighth of a turn, and the +2 rotates the result. Angle 0 (+x) gives direction 2,
		// angle 192 (−y) gives (208 >> 5) + 2 & 7 = 0, and angle 64 (+y) gives 4, which matches
		// the velocity signs in kickInDirection.
		return ((angle + 16) >> 5) + 2 & 7;
	}

	/**
	 * Scales a diagonal velocity by 0.7 so diagonal moves are not faster.
	 */
	public final void dampVelocity() {
		// Integer maths truncates toward zero: 1000 becomes 700, -355 becomes -248.
		if (velocityX != 0 && velocityY != 0) {
			velocityX = 7 * velocityX / 10;
			velocityY = 7 * velocityY / 10;
		}
	}

	/**
	 * Launches the ball in one of 8 compass directions and releases it
	 * from the carrier.
	 */
	public final void kickInDirection(int direction, int forceMagnitude, int lateralOffset, boolean lofted, boolean capped) {
		// Called on the ball. lateralOffset only feeds x in directions 0 and 4.
		if (capped && forceMagnitude > 2048) {
			forceMagnitude = 2048;
		}

		switch (direction) {
			case 0:
				velocityX = lateralOffset;
				velocityY = -forceMagnitude;
				break;
			case 1:
				velocityX = forceMagnitude;
				velocityY = -forceMagnitude;
				break;
			case 2:
				velocityX = forceMagnitude;
				velocityY = 0;
				break;
			case 3:
				velocityX = forceMagnitude;
				velocityY = forceMagnitude;
				break;
			case 4:
				velocityX = lateralOffset;
				velocityY = forceMagnitude;
				break;
			case 5:
				velocityX = -forceMagnitude;
				velocityY = forceMagnitude;
				break;
			case 6:
				velocityX = -forceMagnitude;
				velocityY = 0;
				break;
			case 7:
				velocityX = -forceMagnitude;
				velocityY = -forceMagnitude;
				break;
			default:
				break;
		}

		// Deterministic jitter based on frame number
		velocityX += frame % 7;
		// Adds 0 to 6 and 0 to 4 units, both positive, before damping.
		velocityY += frame % 5;
		dampVelocity();

		carrier.enterDelay(9, 0);
		carrier = null;

		height = 0;
		// A lofted kick doubles the upward speed, e.g. -4096 for force 2048.
		verticalSpeed = -forceMagnitude;
		if (lofted) {
			verticalSpeed -= forceMagnitude;
		}
	}

	public final void kickTo(int targetX, int targetY, int kickSpeed, int accuracy, int loft, boolean commit,
							 int carrierPhase) {

		// Every kick clears the card blocks and marking, and passToKeeper is set again by throwTo
		// after this returns.
		GameCanvas.passCardsBlocked = false;
		GameCanvas.shotCardsBlocked = false;
		GameCanvas.marking = false;
		passToKeeper = false;
		if (commit && kickSpeed > 2816) {
			kickSpeed = 2816;
		}
		if (GameCanvas.kickOffPassPending) {
			accuracy = 25;
		}

		// With accuracy 0 the heading error is 25 * (-31 to 31) >> 7, i.e. -7 to 6 steps of 256.
		// Accuracy 25 removes it.
		int dx = targetX - posX;
		int dy = targetY - posY;
		// lower accuracy adds more random error to the heading
		int absHeading = angleOf(dy, dx) + ((25 - Math.min(accuracy, 25)) * (GameCanvas.sharedRandom.nextInt() % 32) >> 7);
		// sin and cos are shifted down by 2 before scaling by the speed, then by 8, giving 8.8
		// velocity.
		velocityX = (cos(absHeading) >> 2) * kickSpeed >> 8;
		velocityY = (sin(absHeading) >> 2) * kickSpeed >> 8;

		// If the kicking side's slot 0 is in a throw-in or corner state, play is reset.
		switch (GameCanvas.kickingTeam[0].state) {
			case 6:
			case 7:
			case 8:
			case 9:
				GameCanvas.resetPlay(0);
				break;
			default:
				break;
		}

		// The ball takes the kicker's playerId. The kicker waits 9 ticks, except in a shootout,
		// and turns toward the kick.
		if (carrier != null) {
			playerId = carrier.playerId;
			if (!GameCanvas.inShootout) {
				carrier.enterDelay(9, carrierPhase);
			}
			carrier.direction = carrier.directionTo(posX + (velocityX >> 7), posY + (velocityY >> 7));
		}

		carrier = null;
		height = 0;

		// The launch speed upward depends on loft. Any other value keeps the previous vertical
		// speed.
		switch (loft) {
			case 0:
				verticalSpeed = -1024;
				return;
			case 1:
				verticalSpeed = -2360;
				return;
			case 2:
				verticalSpeed = -3096;
				return;
			case 3:
				verticalSpeed = -2500;
				break;
			default:
				break;
		}
	}

	public final void shoot(int kickSpeed, int aimMode, int loft, boolean commit, int carrierPhase) {
		int targetX;

		// An armed boost forces the wide, fixed-speed shot of aimMode 6.
		if (game.boostOn && game.boostArmed) {
			aimMode = 6;
		}
		// Modes 2 and 3 aim at the centre when the rival keeper is behind the shooter, otherwise
		// 14 px to the side away from the keeper. The default does the same with 15 px.
		switch (aimMode) {
			case 0:
				targetX = GameCanvas.kickAimX;
				break;
			case 2:
			case 3:
				if (mirrorY(rivals[10].posY) < mirrorY(posY)) {
					targetX = 150;
				} else if (rivals[10].posX < 150) {
					targetX = 164;
				} else {
					targetX = 136;
				}
				break;
			case 4:
				targetX = 150;
				break;
			case 5:
				if (Math.abs(game.randomInt(2)) == 0) {
					targetX = GameCanvas.kickAimX;
				} else if (Math.abs(game.randomInt(2)) == 0) {
					targetX = 150 + 8;
				} else {
					targetX = 150 - 8;
				}
				break;
			case 6:
				kickSpeed = 1800;
				if (Math.abs(game.randomInt(2)) == 0) {
					// 25 px plus a random amount to one side of centre, at a fixed 1800.
					targetX = 150 + (25 + Math.abs(game.randomInt(50)));
				} else {
					targetX = 150 + (-(25 + Math.abs(game.randomInt(50))));
				}
				break;
			default:
				if (mirrorY(rivals[10].posY) < mirrorY(posY)) {
					targetX = 150;
				} else if (rivals[10].posX < 150) {
					targetX = 165;
				} else {
					targetX = 135;
				}
				break;
		}
		// When the playerPassed flag is set, the shot goes straight at the centre with accuracy 0,
		// the widest error.
		if (GameCanvas.playerPassed[side]) {
			ball.kickTo(150, mirrorY(440), 2946, 0, loft, commit, carrierPhase);
		} else {
			ball.kickTo(targetX, mirrorY(440), kickSpeed, (aimMode != 2 && aimMode != 5) ? 15 : 25, loft, commit, carrierPhase);
		}
		game.addCooldowns(side, (byte) 30, (byte) 18, false);
		if (GameCanvas.playerReady[side]) {
			game.addCooldowns(side, (byte) 0, (byte) 7, false);
		}
	}

	/**
	 * Per-tick ball physics: moves, applies friction and bounce, and tracks
	 * the user-side player nearest to the ball.
	 */
	public final void updateBall() {

		if (carrier != null) {
			lastCarrier = carrier;
		}
		frame++;
		int prevX = posX;
		int prevY = posY;
		fixedX += velocityX;
		fixedY += velocityY;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		// Friction is 15 per tick above 150 units of height and 55 on the ground, e.g. 1000
		// becomes 945.
		int f = height > 150 ? 15 : 55;
		if (velocityX > 0) {
			velocityX -= f;
		}
		if (velocityX < 0) {
			velocityX += f;
		}
		if (velocityY > 0) {
			velocityY -= f;
		}
		if (velocityY < 0) {
			velocityY += f;
		}
		// A slow loose ball, under 768 on both axes, lets chooseAttacks react every tick.
		if (Math.abs(velocityX) < 3 * 256 && Math.abs(velocityY) < 3 * 256 && carrier == null) {
			game.chooseAttacks();
		}
		if (Math.abs(velocityX) < f && Math.abs(velocityY) < f) {
			velocityX = 0;
			velocityY = 0;
		}
		direction = computeDirection(direction, prevX, prevY, posX, posY);

		// height is the ball's height in 8.8. It falls by verticalSpeed each tick, and
		// gravity adds 320 up to 1536.
		if (verticalSpeed < 1536) {
			verticalSpeed += 320;
		}
		height -= verticalSpeed;
		if (height < 0) {
			height = 0;
			// A bounce keeps 80% upward, e.g. landing at 1536 rebounds at -1228. Anything weaker
			// than -256 stops, e.g. 300 becomes -240, which is set to 0.
			verticalSpeed = -(verticalSpeed << 3) / 10;
			if (verticalSpeed > -256) {
				verticalSpeed = 0;
			}
		}

		speed = Math.abs(velocityX) + Math.abs(velocityY);

		int userSide = game.userSide;
		int nearestDistSq = -1;
		// Only slots 0 to 9 of the user side are checked.
		for (int j = 0; j < 10; j++) {
			int distSq = distanceSquaredTo(GameCanvas.entityGroups[userSide][j]);
			if (nearestDistSq == -1 || distSq < nearestDistSq) {
				nearestUserPlayer = GameCanvas.entityGroups[userSide][j];
				nearestDistSq = distSq;
			}
		}
	}

	/**
	 * Called on the ball: lets the taker gain possession if he is close
	 * enough and allowed to challenge the current carrier.
	 */
	public final boolean tryTakeBall(Player taker) {
		// Called on the ball. A carrier touching it again just confirms state 1.
		if (this.carrier == taker) {
			taker.state = 1;
			GameCanvas.clearPhase();
			return true;
		}
		// Teammates never take from each other. Against a carrier only a slide (5 or 20) can take
		// it, and slot 10 is never robbed.
		if (this.carrier != null && this.carrier.side == taker.side) {
			return false;
		}
		if (this.carrier != null && taker.state != 5 && taker.state != 20) {
			return false;
		}
		if (this.carrier != null && this.carrier.index == 10) {
			return false;
		}
		if (taker.cooldown > 0) {
			return false;
		}
		// Needs the ball within 8 px and a carrier that is not itself sliding.
		if (distanceSquaredTo(taker) < 64 && (this.carrier == null || this.carrier.state != 5)) {
			if (this.carrier != null && taker.state != 5 && taker.state != 20) {
				return false;
			}
			// The ball must be less than 24 px above the taker's height.
			if ((taker.height >> 8) + 24 > height >> 8) {
				if (this.carrier != null) {
					// The robbed carrier ends in state -5 with timer 5, so tick's case -5 handles
					// it.
					this.carrier.enterDelay(5, -5);
					this.carrier.state = -5;
				}
				taker.state = 1;
				velocityX = 0;
				velocityY = 0;
				// A grounded taker also grounds the ball and drops its sub-pixel part.
				if (taker.height == 0) {
					height = 0;
					fixedX = posX << 8;
					fixedY = posY << 8;
				}
				if (taker.offside) {
					game.callOffside(taker);
				}
				GameCanvas.kickingTeam = taker.teammates;
				GameCanvas.possessionTeam = taker.teammates;
				this.carrier = taker;
				GameCanvas.clearPhase();
				return true;
			}
		}
		return false;
	}

	public static final void initTables(GameCanvas var) {
		// Reads 64 big-endian 16-bit values per table: sin from byte 0, cos from byte 128 and tan
		// from byte 256.
		byte[] raw = var.loadResource(9);
		sinTable = new short[64];
		cosTable = new short[64];
		tanTable = new short[64];
		for (int n = 0; n < 64; ++n) {
			sinTable[n] = (short) ((raw[n * 2] & 0xFF) << 8 | (raw[n * 2 + 1] & 0xFF));
			cosTable[n] = (short) ((raw[n * 2 + 128] & 0xFF) << 8 | (raw[n * 2 + 129] & 0xFF));
			tanTable[n] = (short) ((raw[n * 2 + 256] & 0xFF) << 8 | (raw[n * 2 + 257] & 0xFF));
		}

	}

	public static final int sin(int angle) {
		boolean negate = false;
		int index;
		// An angle of 128 to 255 takes the negative half. Odd quarters read the table backwards,
		// e.g. 100 uses index 27 and 200 uses index 55, negated.
		if ((angle &= 255) >= 128) {
			negate = true;
		}
		if ((angle & 64) == 0) {
			index = angle & 63;
		} else {
			index = 63 - (angle & 63);
		}
		int value = sinTable[index];
		return negate ? -value : value;
	}

	public static final int cos(int angle) {
		boolean negate = false;
		// cos is negative from 64 to 191 and uses the same folding as sin.
		if ((angle &= 255) >= 64 && angle < 192) {
			negate = true;
		}
		int index;
		if ((angle & 64) == 0) {
			index = angle & 63;
		} else {
			index = 63 - (angle & 63);
		}
		int value = cosTable[index];
		return negate ? -value : value;
	}

	/**
	 * @return angle of the vector (x, y) in 256 steps per turn, found by a
	 *         binary search in the tangent table.
	 */
	public static final int angleOf(int y, int x) {

		// The tangent is scaled by 1024 so it can be compared with tanTable. A zero x is treated
		// as a very steep tangent, which pushes the search to the top of the quarter instead of
		// dividing by zero.
		int value = x != 0 ? (y << 10) / x : 99999;

		// The search works on one quarter, and the signs of y and x restore the full angle below.
		if (value < 0) {
			value = -value;
		}

		int from = 0;
		int found = 32;
		int upper = 63;

		// Binary search over indices 0 to 63 for the entry matching the tangent. An exact match
		// stops it early.
		while (from < upper - 1) {
			if (value > tanTable[found]) {
				from = found;
			} else {
				if (value >= tanTable[found]) {
					break;
				}
				upper = found;
			}
			found = from + upper >> 1;
		}

		// y of 0 or more gives 0 to 128. y below 0 with x of 0 or more gives 256 - found, masked
		// to 255 so 0 stays 0.
		if (y >= 0) {
			if (x >= 0) {
				return found;
			}

			return 128 - found;
		}

		if (x < 0) {
			return 128 + found;
		}

		return 256 - found & 255;
	}

	public final int distanceSquaredTo(Player other) {
		int xd = posX - other.posX;
		int yd = posY - other.posY;
		return xd * xd + yd * yd;
	}

	public final int distanceTo(Player other) {
		return approxDistance(other.posX, other.posY);
	}

	/**
	 * @return distance to the given point, computed from the tangent and
	 *         cosine tables.
	 */
	public final int approxDistance(int argX, int argY) {
		// An axis-aligned gap returns the other axis exactly.
		int dx = Math.abs(posX - argX);
		int dy = Math.abs(posY - argY);
		if (dx == 0) {
			return dy;
		}
		if (dy == 0) {
			return dx;
		}
		// Swaps so dx is the shorter side, keeping the ratio between 0 and 1 (0 to 1024) and the
		// search within the first half of the table.
		if (dy < dx) {
			int swap = dx;
			dx = dy;
			dy = swap;
		}
		int ratio = (dx << 10) / dy;
		int from = 0;
		int found = 16;
		int upper = 32;
		while (from < upper - 1) {
			if (ratio > tanTable[found]) {
				from = found;
			} else {
				if (ratio >= tanTable[found]) {
					break;
				}
				upper = found;
			}
			found = from + upper >> 1;
		}
		// Divides the longer side, scaled by 1024, by the cosine entry found for that angle.
		return (dy << 10) / cosTable[found];
	}

	/**
	 * Derives pace, power and speed from fatigue and difficulty.
	 */
	public final void updateSpeeds() {
		int var = 0;
		// cupLevel 0 adds all of fatigue, 1 adds half, and 2 adds none. Other levels add none.
		switch (game.cupLevel) {
			case 0:
				var = fatigue;
				break;
			case 1:
				var = fatigue >> 1;
				break;
			case 2:
				var = 0;
				break;
			default:
				break;
		}

		// pace is capped at 35 and power at 25, and both are kept at 1 or more.
		this.pace = (byte) (15 + var);
		this.power = (byte) (25 + var);
		if (this.pace > 15 + 20) {
			this.pace = (byte) (15 + 20);
		}
		if (this.power > 25) {
			this.power = 25;
		}
		if (this.pace <= 1) {
			this.pace = 1;
		}
		if (this.power <= 1) {
			this.power = 1;
		}
		if (this.injured) {
			this.speed = 178;
			return;
		}
		// reach is 15..35, so speed runs from 671 to 1091 (about 2.6 to 4.3 px per tick). Pending
		// players move at 178. This overwrites the pace and power set in assign every tick.
		this.speed = 356 + this.pace * 21;
	}
}
