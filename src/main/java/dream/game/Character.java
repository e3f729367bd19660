/*
 * Moves, animates and collides a sprite character on a tile map. pushLeft and pushRight feed a
 * static bias, and update turns it into a static horizontal momentum. Jumps set a negative lift
 * that update adds to a sine curve driven by air time, then probes tiles one pixel at a time
 * through isBlocked, isOpenAt and checkEdge. Momentum, bias and state are static, so every
 * instance reads and changes one shared set, and only the instance with playerId 0 makes the
 * airborne state changes. render draws the current animation step at the screen offset that update
 * or applyOffset last computed.
 */
package dream.game;

import unnamed.Config;
import unnamed.SpriteSet;
import unnamed.TileMap;

public final class Character {

    private int posX;
    private int posY;
    private int playerId;
    /**
     * Mirror flag passed to drawing and to getBounds; update recomputes it from facingRight at its
     * end.
     */
    private boolean facingLeft = false;
    private boolean paused = false;
    private int offsetX;
    private int offsetY;
    private SpriteSet spriteSet;
    private int animIndex;
    private int animStep;
    private int repeatCount;
    private boolean finished;
    public int maxSpeed = 12;
    /**
     * Lift applied by a jump from the ground; the smaller repeatJumpLift is used for the single
     * repeat jump in the air.
     */
    private int jumpLift = -17;
    private int repeatJumpLift = -8;
    /**
     * Signed horizontal pixels per tick, shared by all instances; the bias step clamps it to -7..7
     * and each update call moves it one step toward zero.
     */
    private static int momentum = 0;
    /**
     * Shared movement state: 1 moves horizontally with animation 1, 2 is airborne, 3 to 5 return
     * to 0 once the animation finishes, and 0 does nothing in the switch.
     */
    private static int state = 0;
    /**
     * Selects the single map edge that update clamps the position to: 0 top, 1 bottom, 2 left, 3
     * right.
     */
    private int clampMode = 0;
    /**
     * Set when a move or jump starts and cleared by reset; while set, nonzero momentum does not
     * switch state to 1 again.
     */
    private boolean active;
    private boolean facingRight = true;
    /**
     * Ticks since the last stop or jump, capped at 25, which feeds the sine curve in update.
     */
    private int airTime;
    private int lift = 0;
    /**
     * Number of repeat jumps since the last jump from the ground; at 1 further repeats are
     * ignored.
     */
    private int phase;
    private boolean turnedAround;
    private boolean pendingRightJump = false;
    private boolean pendingLeftJump = false;
    /**
     * Updates since momentum was last zero; multiplies bias, so a held push accelerates faster
     * each tick.
     */
    private int tickCount = 0;
    /**
     * Pending push shared by all instances, set to at most 7 in size by pushLeft or pushRight and
     * moved one step toward zero per update.
     */
    private static int bias = 0;

    public Character(int id) {
        // resetFields sets spriteSet to null, so the new SpriteSet has to be created after it.
        resetFields();
        playerId = id;
        spriteSet = new SpriteSet();
    }

    public Character() {
        // playerId stays 0, the id update uses to drive the shared state transitions.
        resetFields();
        spriteSet = new SpriteSet();
    }

    final SpriteSet getSpriteSet() {
        return spriteSet;
    }

    private void resetFields() {
        offsetX = 0;
        offsetY = 0;
        // Index -1 means nothing is drawn; finished true lets the next setAnimIndex call take
        // effect.
        animIndex = -1;
        animStep = 0;
        spriteSet = null;
        repeatCount = 1;
        finished = true;
    }

    public final void loadSequence(String resourceName) {
        spriteSet.loadFromResource(resourceName);
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setSpriteSet(SpriteSet sprites) {
        spriteSet = sprites;
        // Index -1 skips the step computation, so render draws nothing until a real index is set.
        setAnimIndex(-1, -1);
    }

    public final void setCell(int index) {
        setAnimIndex(index, -1);
    }

    public final void setAnimIndex(int index, int repeats) {
        // Applies only when the previous animation has finished or the index changes, so a
        // per-tick call with the same index does not restart a playing animation.
        if(finished || index != animIndex) {
            animIndex = index;
            int step = 0;
            int stepCount;
            if(animIndex >= 0) {
                stepCount = animIndex >= 0? spriteSet.getStepCount(animIndex): -1;

                // With a starting step of 0 and a non-negative step count the loop body never
                // runs, so animStep becomes 0.
                for(; step > stepCount; step -= stepCount) {
                    ;
                }

                animStep = step;
            }

            // repeats 1 gives repeatCount 0, which plays once and then sets finished; repeats -1
            // gives -2, which advanceStep never counts down, so the animation loops.
            repeatCount = repeats - 1;
            finished = false;
        }
    }

    final int getAnimIndex() {
        return animIndex;
    }

    final boolean isFinished() {
        return finished;
    }

    public final void render() {
        // Uses the offset from the last update or applyOffset call, not the current map position.
        if(animIndex >= 0 && animStep >= 0) {
            spriteSet.drawAnimStep(GameCanvas.graphics, offsetX, offsetY, facingLeft, false, animIndex, animStep);
        }

    }

    final void renderNow() {
        render();
    }

    /**
     * Example with 4 steps and repeatCount 1: steps 0 to 3 play, repeatCount drops to 0 and step
     * returns to 0, then at step 3 finished is set.
     */
    public final void advanceStep() {
        if(animStep < spriteSet.getStepCount(animIndex) - 1) {
            ++animStep;
        } else if(repeatCount == 0) {
            finished = true;
        } else {
            if(repeatCount > 0) {
                --repeatCount;
            }

            animStep = 0;
        }
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final void setPosX(int x) {
        posX = x;
    }

    public final void setPosY(int y) {
        posY = y;
    }

    // Moves horizontally pixel by pixel; returns false when stopped by a wall.
    private boolean tryMove(int distance) {
        // On a wall, posX ends at the last free pixel: for distance 5 blocked at step 3, posX
        // grows by 2; the full distance is added only if every pixel was free.
        int step;
        boolean movingLeft = false;
        boolean movingRight = false;
        if(distance < 0) {
            movingLeft = true;
        }

        if(distance > 0) {
            movingRight = true;
        }

        if(movingRight) {
            step = 1;

            for(int remaining = distance; remaining != 0; --remaining) {
                if(isBlocked(posX + step, posY, 3)) {
                    posX += step - 1;
                    return false;
                }

                // Within 64 pixels of the map's horizontal middle, an open cell 12 pixels ahead
                // stops the move unless checkEdge(0) finds both sides of the middle line match.
                if(posX > (TileMap.getPixelWidth() >> 1) - 64 && posX < (TileMap.getPixelWidth() >> 1) + 64 && isOpenAt(posX + step + 12, posY, 3) && !checkEdge(0)) {
                    posX += step - 1;
                    return false;
                }

                ++step;
            }
        }

        if(movingLeft) {
            step = -1;

            for(int remaining = distance; remaining != 0; ++remaining) {
                if(isBlocked(posX + step, posY, 2)) {
                    posX += step + 1;
                    return false;
                }

                if(posX > (TileMap.getPixelWidth() >> 1) - 64 && posX < (TileMap.getPixelWidth() >> 1) + 64 && isOpenAt(posX + step - 12, posY, 2) && !checkEdge(0)) {
                    posX += step + 1;
                    return false;
                }

                --step;
            }
        }

        // A distance of 0 skips both loops, adds nothing and reports success.
        posX += distance;
        return true;
    }

    private boolean isInSolid() {
        // Tile value 0 is the value every isBlocked direction treats as solid.
        return TileMap.tileAtPixel(posX, posY) == 0;
    }

    // Checks whether the current frame bounds of both characters overlap.
    public final boolean collidesWith(Character other) {
        int otherBottom;
        int top;
        int otherRight;
        int left;
        // Bounds are offsets from the position, read as left, top, right and bottom of the current
        // frame with the mirror flag applied.
        int[] otherBounds = other.spriteSet.getBounds(other.spriteSet.getFrameIndex(other.animIndex, other.animStep), other.facingLeft, false);
        int otherLeft = other.posX + otherBounds[0];
        int otherTop = other.posY + otherBounds[1];
        otherRight = other.posX + otherBounds[2];
        otherBottom = other.posY + otherBounds[3];
        // A zero-width or zero-height box for the other character never collides.
        boolean hasArea = otherLeft != otherRight && otherTop != otherBottom;
        if(hasArea) {
            int[] bounds = spriteSet.getBounds(spriteSet.getFrameIndex(animIndex, animStep), facingLeft, false);
            left = posX + bounds[0];
            top = posY + bounds[1];
            int right = posX + bounds[2];
            int bottom = posY + bounds[3];
            // True when any corner of either box lies strictly inside the other, so boxes that
            // only touch at an edge do not count.
            if((otherLeft > left && otherLeft < right && otherTop > top && otherTop < bottom || otherRight > left && otherRight < right && otherTop > top && otherTop < bottom || otherLeft > left && otherLeft < right && otherBottom > top && otherBottom < bottom || otherRight > left && otherRight < right && otherBottom > top && otherBottom < bottom) && hasArea || left > otherLeft && left < otherRight && top > otherTop && top < otherBottom || right > otherLeft && right < otherRight && top > otherTop && top < otherBottom || left > otherLeft && left < otherRight && bottom > otherTop && bottom < otherBottom || right > otherLeft && right < otherRight && bottom > otherTop && bottom < otherBottom) {
                return true;
            } else {
                // Catches a cross shape with no corner inside: this 0..10 by 0..10 and other 2..8
                // by -5..15 gives 2 > 0, 8 < 10 and overlapping rows, so true.
                return otherLeft > left && otherRight < right && otherBottom >= top && otherTop <= bottom || otherLeft < left && otherRight > right && otherBottom >= top && otherTop <= bottom;
            }
        } else {
            return false;
        }
    }

    /**
     * Direction 0 probes below, 1 above, 2 left and 3 right; any value other than those four, or a
     * free tile, returns false.
     */
    private boolean isBlocked(int x, int y, int direction) {
        if(direction == 1) {
            if(TileMap.tileAtPixel(x, y) == 0) {
                return true;
            }

            // Upward probe: a solid cell blocks, and so does an open cell (1) while the
            // character is within 64 pixels of the top.
            if(posY < 64 && TileMap.tileAtPixel(x, y) == 1) {
                return true;
            }
        }

        if(direction == 0) {
            if(TileMap.tileAtPixel(x, y) == 0) {
                return true;
            }

            // Downward probe: a one-way cell (2) blocks only at its top row, where the tile one
            // pixel above is not also 2.
            if(TileMap.tileAtPixel(x, y) == 2 && TileMap.tileAtPixel(x, y - 1) != 2) {
                return true;
            }

            // Falling below the map height resets the map; the probe does not report the pixel
            // as blocked.
            if(y > (TileMap.getPixelHeight())) {
                GameCanvas.triggerMapReset();
            }
        }

        if(direction == 2) {
            if(TileMap.tileAtPixel(x, y) == 0) {
                return true;
            }

            // Near the left or right map border, an open cell (1) twelve pixels beyond the probe
            // also blocks.
            if(posX < 64 && TileMap.tileAtPixel(x - 12, y) == 1) {
                return true;
            }
        }

        if(direction == 3) {
            if(TileMap.tileAtPixel(x, y) == 0) {
                return true;
            }

            // Near the right map border, an open cell twelve pixels to the right of the probe also
            // blocks.
            if(posX > (TileMap.getPixelWidth()) - 64 && TileMap.tileAtPixel(x + 12, y) == 1) {
                return true;
            }
        }

        return false;
    }

    // Compares the tiles on both sides of the map's middle line in the character's half.
    private boolean checkEdge(int axis) {
        // Axis 0 compares the columns two left and one right of the middle, e.g. columns 8 and 11
        // on a 20-column map, over the rows of the half containing posY; an empty loop returns
        // true.
        if(axis == 0) {
            boolean firstHalf;
            if(posY < TileMap.getPixelHeight() >> 1) {
                firstHalf = true;
            } else {
                firstHalf = false;
            }

            for(int index = 0; index < TileMap.mapHeight >> 1; ++index) {
                if(firstHalf) {
                    if(TileMap.tileAtGrid((TileMap.mapWidth >> 1) - 2, index) != TileMap.tileAtGrid((TileMap.mapWidth >> 1) + 1, index)) {
                        return false;
                    }
                } else if(TileMap.tileAtGrid((TileMap.mapWidth >> 1) - 2, index + (TileMap.mapHeight >> 1)) != TileMap.tileAtGrid((TileMap.mapWidth >> 1) + 1, index + (TileMap.mapHeight >> 1))) {
                    return false;
                }
            }
        } else if(axis == 1 || axis == 2) {
            boolean firstHalf;
            if(posX < TileMap.getPixelWidth() >> 1) {
                firstHalf = true;
            } else {
                firstHalf = false;
            }

            for(int index = 0; index < TileMap.mapWidth >> 1; ++index) {
                if(firstHalf) {
                    if(TileMap.tileAtGrid(index, (TileMap.mapHeight >> 1) - 2) != TileMap.tileAtGrid(index, (TileMap.mapHeight >> 1) + 1)) {
                        return false;
                    }
                } else if(TileMap.tileAtGrid(index + (TileMap.mapWidth >> 1), (TileMap.mapHeight >> 1) - 2) != TileMap.tileAtGrid(index + (TileMap.mapWidth >> 1), (TileMap.mapHeight >> 1) + 1)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean isOpenAt(int x, int y, int direction) {
        // Returns true only for tile 1 with a direction from 0 to 3, so the direction only filters
        // out other values.
        if(direction == 1 && TileMap.tileAtPixel(x, y) == 1) {
            return true;
        } else if(direction == 0 && TileMap.tileAtPixel(x, y) == 1) {
            return true;
        } else if(direction == 2 && TileMap.tileAtPixel(x, y) == 1) {
            return true;
        } else {
            return direction == 3 && TileMap.tileAtPixel(x, y) == 1;
        }
    }

    public final void update() {
        int velocity;
        int step;
        int distance;
        int speed;
        // The offset is taken before this tick's movement, so render draws the position from the
        // start of the tick.
        setOffset(posX - TileMap.getScrollX(), posY - TileMap.getScrollY());
        ++tickCount;
        if(bias > 0) {
            --bias;
            // Example after pushRight from rest: tickCount 1, bias 6, momentum 6, decayed to 5;
            // next tick tickCount 2, bias 5, momentum 15 clamped to 7, decayed to 6.
            if((momentum += bias * tickCount) > 7) {
                momentum = 7;
            }

            if(bias < 0) {
                bias = 0;
            }
        }

        if(bias < 0) {
            ++bias;
            if((momentum += bias * tickCount) < -7) {
                momentum = -7;
            }

            if(bias > 0) {
                bias = 0;
            }
        }

        // Because momentum is static, every instance's update decays it, so two characters slow it
        // twice per frame.
        if(momentum > 0) {
            --momentum;
            if(momentum < 0) {
                momentum = 0;
            }
        }

        if(momentum < 0) {
            ++momentum;
            if(momentum > 0) {
                momentum = 0;
            }
        }

        if(momentum == 0) {
            // Resetting the count starts the next push with a multiplier of 1.
            tickCount = 0;
        } else {
            // Only an inactive character starts moving; its direction comes from the momentum
            // sign.
            if(momentum < 0 && !active) {
                state = 1;
                facingRight = false;
                active = true;
            }

            if(momentum > 0 && !active) {
                state = 1;
                facingRight = true;
                active = true;
            }
        }

        ++airTime;
        boolean blocked = false;
        // The cap limits the sine argument to 2..50 degrees, so the downward speed stops growing
        // after 25 ticks.
        if(airTime > 25) {
            airTime = 25;
        }

        // Vertical speed follows a sine curve over the air time.
        speed = GameCanvas.sinDegrees(airTime << 1) >> 3;
        // A jump makes lift -17 or -8, so velocity stays negative (rising) until the curve
        // outgrows it.
        velocity = speed + lift;
        distance = velocity;
        int[] bounds = spriteSet.getBounds(spriteSet.getFrameIndex(animIndex, animStep), facingLeft, false);
        // The upward probe starts at the head, posY plus the frame's top offset, not at posY.
        int boundsTop = bounds[1];
        boolean movingUp = false;
        boolean movingDown = false;
        if(distance < 0) {
            movingUp = true;
        }

        if(distance > 0) {
            movingDown = true;
        }

        if(movingDown) {
            step = 1;
            int remaining = distance;

            fall: {
                while(true) {
                    if(remaining == 0) {
                        break fall;
                    }

                    if(isBlocked(posX, posY + step, 0)) {
                        // Leaves the loop to the lines that stop posY one pixel above the blocking
                        // tile; running out of distance instead skips them and leaves blocked
                        // false.
                        break;
                    }

                    // Near the vertical middle, an open cell below resets the map unless
                    // checkEdge(1) finds the rows match, or the tile 64 pixels above is -1 while
                    // in the lower half.
                    if(posY > (TileMap.getPixelHeight() >> 1) - 64 && posY < (TileMap.getPixelHeight() >> 1) + 64 && isOpenAt(posX, posY + step, 0) && !checkEdge(1)) {
                        // On a reset blocked is set and posY is left unchanged for this tick.
                        if(TileMap.tileAtPixel(posX, posY - 64) != -1 || posY <= (TileMap.getPixelHeight() >> 1)) {
                            GameCanvas.triggerMapReset();
                            blocked = true;
                            break fall;
                        }
                    }

                    ++step;
                    --remaining;
                }

                posY += step - 1;
                blocked = true;
            }
        }

        if(movingUp) {
            step = -1;
            int remaining = distance;

            rise: {
                while(true) {
                    if(remaining == 0) {
                        break rise;
                    }

                    if(isBlocked(posX, posY + boundsTop + step, 1)) {
                        break;
                    }

                    if(posY > (TileMap.getPixelHeight() >> 1) - 64 && posY < (TileMap.getPixelHeight() >> 1) + 64 && isOpenAt(posX, posY + step, 1)) {
                        // Chooses the first column of the half containing the character.
                        int column = posX > (TileMap.getPixelWidth() >> 1)?(TileMap.getTileColumns() >> 1):0;
                        if(TileMap.tileAtGrid(column, (TileMap.mapHeight >> 1) - 1) == -1) {
                            // A -1 tile in the row just above the middle pushes the character 16
                            // pixels below the probe instead of stopping it there.
                            posY += step + 16;
                            blocked = true;
                            break rise;
                        }

                        if(!checkEdge(2)) {
                            posY += step + 1;
                            blocked = true;
                            break rise;
                        }
                    }

                    --step;
                    ++remaining;
                }

                posY += step + 1;
                blocked = true;
            }
        }

        if(!blocked) {
            // Reached only when no probe stopped the move, so the whole distance is applied at
            // once.
            posY += distance;
        }

        if(blocked) {
            // Any stop, landing, head hit or map reset, restarts the curve and cancels the jump
            // lift.
            airTime = 0;
            lift = 0;
            // Landing while airborne clears both pending jump flags and returns to state 0 with
            // animation 0.
            if(playerId == 0 && state == 2 && velocity > 0) {
                pendingRightJump = false;
                pendingLeftJump = false;
                reset();
            }
        }

        if(playerId == 0) {
            if(state == 2) {
                // Falling shows animation 3; rising clears turnedAround once if set, otherwise
                // shows animation 2.
                if(velocity > 0) {
                    enterState(2, 3);
                } else if(turnedAround) {
                    turnedAround = !turnedAround;
                } else {
                    enterState(2, 2);
                }
            } else if(state == 0) {
                // Dropping by more than one pixel from state 0 enters the airborne state with the
                // falling animation.
                if(velocity > 1) {
                    enterState(2, 3);
                }

                turnedAround = true;
            }
        }

        // Only the edge chosen by clampMode is enforced; the other three are not checked this
        // tick.
        if(clampMode == 0 && posY < 0) {
            posY = 0;
        } else if(clampMode == 1 && posY > TileMap.getPixelHeight()) {
            posY = TileMap.getPixelHeight();
        } else if(clampMode == 2 && posX < 0) {
            posX = 0;
        } else if(clampMode == 3 && posX > TileMap.getPixelWidth()) {
            posX = TileMap.getPixelWidth();
        }

        switch(state) {
        case 1:
            // Returning here skips the facing sync at the end of update.
            if(momentum == 0) {
                reset();
                return;
            } else {
                // The signed momentum decides the direction of tryMove; facingRight only chooses
                // the mirror flag and which scroll flag and clamp mode are set.
                speed = momentum;
                if(facingRight) {
                    setAnimIndex(1, 1);
                    facingLeft = false;
                    // If the move completes outside a solid cell, a flag in scrollFlags is set
                    // and clampMode is switched so the position is clamped at that map edge. If
                    // the move completes inside a solid cell, it is undone by moving back the same
                    // distance.
                    if(tryMove(speed)) {
                        if(!isInSolid()) {
                            TileMap.scrollFlags[3] = true;
                            clampMode = 3;
                        } else {
                            tryMove(-speed);
                        }
                    }
                } else {
                    setAnimIndex(1, 1);
                    facingLeft = true;
                    if(tryMove(speed)) {
                        if(!isInSolid()) {
                            TileMap.scrollFlags[2] = true;
                            clampMode = 2;
                        } else {
                            tryMove(-speed);
                        }
                    }
                }
            }
            break;
        case 2:
            // The air moves without setting an animation, so the animation chosen by the airborne
            // branch above stays.
            speed = momentum;
            if(facingRight) {
                facingLeft = false;
                if(tryMove(speed)) {
                    if(!isInSolid()) {
                        TileMap.scrollFlags[3] = true;
                        clampMode = 3;
                    } else {
                        tryMove(-speed);
                    }
                }
            } else {
                facingLeft = true;
                if(tryMove(speed)) {
                    if(!isInSolid()) {
                        TileMap.scrollFlags[2] = true;
                        clampMode = 2;
                    } else {
                        tryMove(-speed);
                    }
                }
            }
            break;
        case 3:
            // States 3 to 5 wait for a finite animation to end; a looping one would never set
            // finished.
            if(finished) {
                reset();
            }
            break;
        case 4:
            if(finished) {
                reset();
            }
            break;
        case 5:
            if(finished) {
                reset();
            }
        case 0:
        default:
            break;
        }

        // Overrides any facingLeft set by the jump methods, so their value lasts only until this
        // line.
        if(facingRight) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
    }

    /**
     * Starts a jump from the ground, or adds one smaller repeat jump while airborne; phase 1 then
     * blocks further repeats until the next jump from the ground.
     */
    final void startJump() {
        if(state == 2) {
            if(phase == 1) {
                return;
            }

            lift = repeatJumpLift;
            airTime = 0;
            ++phase;
        } else {
            phase = 0;
            lift = jumpLift;
            airTime = 0;
            // State is static, so this jump puts every instance into the airborne state.
            state = 2;
            active = true;
        }

    }

    final void startJumpRight() {
        if(state == 2) {
            if(phase == 1) {
                return;
            }

            // Switching to the right during a repeat jump cancels a pending left jump and faces
            // right.
            if(pendingLeftJump) {
                pendingLeftJump = false;
                facingLeft = false;
            }

            pendingRightJump = true;
            lift = repeatJumpLift;
            airTime = 0;
            ++phase;
        } else {
            pendingRightJump = true;
            // Faces right only until the next update recomputes facingLeft from facingRight.
            facingLeft = false;
            phase = 0;
            lift = jumpLift;
            airTime = 0;
            state = 2;
            active = true;
        }

    }

    final void startJumpLeft() {
        if(state == 2) {
            if(phase == 1) {
                return;
            }

            // Switching to the left during a repeat jump cancels a pending right jump and faces
            // left.
            if(pendingRightJump) {
                facingLeft = true;
                pendingRightJump = false;
            }

            pendingLeftJump = true;
            lift = repeatJumpLift;
            airTime = 0;
            ++phase;
        } else {
            pendingLeftJump = true;
            facingLeft = true;
            phase = 0;
            lift = jumpLift;
            airTime = 0;
            state = 2;
            active = true;
        }

    }

    static void pushLeft() {
        // The subtraction in the condition runs whenever momentum is not positive and |bias| is at
        // most 7: bias 0 gives -7, bias -3 gives -10, which is clamped to -7, and bias 5 gives -2.
        if(momentum <= 0 && Math.abs(bias) <= 7 && Math.abs(bias -= 7) > 7) {
            bias = -7;
        }

    }

    static void pushRight() {
        // Mirrors pushLeft: bias 0 gives 7 and bias 3 gives 10, which is clamped to 7; nothing is
        // added while momentum is negative.
        if(momentum >= 0 && Math.abs(bias) <= 7 && Math.abs(bias += 7) > 7) {
            bias = 7;
        }

    }

    public final boolean isFacingRight() {
        return facingRight;
    }

    private void enterState(int newState, int anim) {
        // Always sets state 2 and marks the character active; the animation loops because it is
        // given -1 repeats.
        state = 2;
        setAnimIndex(anim, -1);
        active = true;
    }

    private void reset() {
        active = false;
        state = 0;
        // Animation 0 loops because it is given -1 repeats.
        setAnimIndex(0, -1);
    }

    final boolean isNear(Character other) {
        // True only when both axis distances are within the view size plus 64, e.g. a horizontal
        // gap of viewWidth + 64 still counts and one of viewWidth + 65 does not.
        return Math.abs(other.posX - posX) > Config.viewWidth + 64? false: Math.abs(other.posY - posY) > Config.viewHeight + 64? false: true;
    }

    final void applyOffset() {
        // Refreshes the screen offset like update's first step without moving the character,
        // reading the scroll fields directly.
        setOffset(posX - TileMap.scrollX, posY - TileMap.scrollY);
    }

    public final int getPlayerId() {
        return playerId;
    }
}
