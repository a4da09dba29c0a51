/**
 * A tile-based actor. typeTable holds 6 bytes per type: entry 0 is the height, 1 is the step-up
 * allowance, 2 is the speed, 3 is the default flags, 4 is the part count and 5 is the frame base.
 */
public final class Mover {
   public static byte[] typeTable;
   public static byte[][] waypoints;
   /**
    * Animation rows picked by animIndex; an entry is read at direction + frameTimer, and since
    * frameTimer moves in steps of 4, each group of four entries holds one frame per facing. -1
    * marks a part with no frame.
    */
   public static byte[][] animFrames;
   /**
    * Slot indexes into Level.cells held by this actor: one while standing, two during a tile step.
    * When placement succeeds they run in increasing map coordinate, so the first is the cell at
    * tileX, tileY.
    */
   public byte[] pathTiles;
   public int tileX;
   public int tileY;
   /**
    * Height of the actor's base, in the same units as the heights in typeTable and
    * Level.tileTable.
    */
   public int pixelPos;
   /**
    * Progress across the current step on the x axis, 0 to 12 from tileX toward increasing x; a
    * step in direction 3 starts at 12 and counts down.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Signed length of a horizontal step in ticks: a step lasts |velocity| ticks. tryMove sets it
    * from speed - 2.
    */
   public int velocityX;
   public int velocityY;
   /**
    * Vertical velocity: tryMove sets it for moves 6 and 7, updateFloor subtracts 4 as gravity and
    * zeroes it on landing.
    */
   public int slide;
   /**
    * Steps left in the current run; -1 from init means no count is active, and advance keeps
    * stepping while it stays above zero.
    */
   public int stepsLeft;
   /**
    * Facing 0 to 3: 0 is +y, 1 is +x, 2 is -y, 3 is -x.
    */
   public int direction;
   /**
    * Last direction given to tryMove: 0 to 3 for a tile step, 6 or 7 for a vertical move.
    */
   public int moveDir;
   public int speed;
   public int typeIndex;
   /**
    * Bits as the code reads them: 1 animates while stepping, 2 animates while idle and keeps flags
    * after a run, 4 lets others push this actor, 8 takes it out of actor collisions, 32 lets moves
    * pass blocked tiles and skips gravity.
    */
   public int flags;
   /**
    * Two entries per body part, one per state, indexed (part << 1) + state; frameTimer shares this
    * layout, frameOffset has one entry per part.
    */
   public byte[] animIndex;
   public byte[] frameTimer;
   public byte[] frameOffset;
   public int actorId;
   public IntList pending;
   /**
    * 0 when idle, 1 while a step or vertical move is in progress.
    */
   public int state;
   public int mode;

    public Mover() {
        this.pending = new IntList(0);
    }

    protected final void init(int atileX, int atileY, int apixelPos, int aactorId, int atypeIndex) {
        this.tileX = atileX;
        this.tileY = atileY;
        this.pixelPos = apixelPos;
        this.typeIndex = atypeIndex;
        // Each type owns six bytes of typeTable, so type 3 starts at byte 18.
        int base = this.typeIndex * 6;
        this.speed = typeTable[base + 2];
        this.flags = typeTable[base + 3];
        byte partCount = typeTable[base + 4];
        this.actorId = aactorId;
        this.direction = 0;
        // Doubled so each part has separate idle and moving animation slots.
        this.animIndex = new byte[partCount << 1];
        this.frameTimer = new byte[partCount << 1];
        this.frameOffset = new byte[partCount];

        for(int i = this.frameTimer.length; --i >= 0; this.frameTimer[i] = 0) {
            this.animIndex[i] = 0;
        }

        // Frames are filled now so the actor has valid sprites before its first update.
        this.updateFrameOffsets();
        this.stepsLeft = -1;
    }

    /**
     * Starts one move and returns whether it began. Directions 0 to 3 step to a neighbouring tile
     * once checkTile accepts it; 6 and 7 are vertical moves that only set slide, checked against
     * the actor's own tile since dx and dy stay 0.
     */
    protected final boolean tryMove(int adir) {
        // 4 keeps the current facing, 5 turns around
        if (adir == 4) {
            adir = this.direction;
        } else if (adir == 5) {
            adir = this.direction + 2 & 3;
        }

        // One move at a time; advance clears state when the step ends.
        if (this.state == 1) {
            return false;
        } else {
            int dx = 0;
            int dy = 0;
            switch(adir) {
                case 0 :
                    dy = 1;
                    break;
                case 1 :
                    dx = 1;
                    break;
                case 2 :
                    dy = -1;
                    break;
                case 3 :
                    dx = -1;
                    break;
            }

            int floor = this.checkTile(this.tileX + dx, this.tileY + dy, adir);
            if (floor == -999 && (this.flags & 32) == 0) {
                return false;
            } else if (this.typeIndex == 0 && this.slide != 0 && this.slide <= 8 && floor >= this.pixelPos) {
                return false;
            } else {
                byte slot;
                // Steps 0 and 1 keep tileX, tileY until the step ends and add the new slot after
                // the current one. Steps 2 and 3 move the tile coordinate now, start the offset at
                // 12 and put the new slot first, keeping pathTiles ordered by coordinate. A
                // negative placeUnit result leaves pathTiles unchanged.
                switch(adir) {
                    case 0 :
                        if ((slot = (byte)Level.placeUnit(this.actorId, this.tileX + (this.tileY + 1) * Level.mapWidth)) >= 0) {
                            this.pathTiles = new byte[]{this.pathTiles[0], slot};
                        }
                        break;
                    case 1 :
                        if ((slot = (byte)Level.placeUnit(this.actorId, this.tileX + 1 + this.tileY * Level.mapWidth)) >= 0) {
                            this.pathTiles = new byte[]{this.pathTiles[0], slot};
                        }
                        break;
                    case 2 :
                        this.offsetY = 12;
                        --this.tileY;
                        if ((slot = (byte)Level.placeUnit(this.actorId, this.tileX + this.tileY * Level.mapWidth)) >= 0) {
                            this.pathTiles = new byte[]{slot, this.pathTiles[0]};
                        }
                        break;
                    case 3 :
                        this.offsetX = 12;
                        --this.tileX;
                        if ((slot = (byte)Level.placeUnit(this.actorId, this.tileX + this.tileY * Level.mapWidth)) >= 0) {
                            this.pathTiles = new byte[]{slot, this.pathTiles[0]};
                        }
                        break;
                }

                // With speed 6 a step takes 4 ticks of 3 units each.
                this.velocityY = 0;
                this.velocityX = 0;
                switch(adir) {
                    case 0 :
                        this.velocityY = this.speed - 2;
                        break;
                    case 1 :
                        this.velocityX = this.speed - 2;
                        break;
                    case 2 :
                        this.velocityY = -(this.speed - 2);
                        break;
                    case 3 :
                        this.velocityX = -(this.speed - 2);
                        break;
                    case 6 :
                        this.slide = this.speed - 2;
                        break;
                    case 7 :
                        this.slide = -(this.speed - 2);
                }

                // moveDir tells advance which offset or height ends the move and which slot to
                // release.
                this.state = 1;
                this.moveDir = adir;
                return true;
            }
        }
    }

    protected final void clearPath() {
        // Releases every held slot, which may hand cells back through TileSlot.release; tryMove
        // reads pathTiles[0], so a slot must be assigned again before the next move.
        for(int i = this.pathTiles.length; --i >= 0; Level.cells[this.pathTiles[i]].release(this.actorId)) {
            ;
        }

        this.pathTiles = new byte[0];
    }

    /**
     * Returns the height the actor would stand at on the given tile when moving in adir, or -999
     * when the tile is off the map or blocked. Actors sharing the cell are checked first; terrain
     * is read only if no actor supplied a floor.
     */
    protected final int checkTile(int atileX, int atileY, int adir) {
        if (atileX >= 0 && atileY >= 0 && atileX < Level.mapWidth && atileY < Level.mapHeight) {
            int base = this.typeIndex * 6;
            int cell = atileY * Level.mapWidth + atileX;
            byte kind = Level.grid[cell];
            // -999 means both no floor found yet and blocked.
            int floor = -999;
            // CELL_BUSY marks a cell that holds a shared slot. The slot carries the real tile kind and
            // the actors on that cell.
            if (kind == Level.CELL_BUSY) {
                int slotIndex = Level.findCell(cell);
                if (slotIndex >= 0) {
                    TileSlot slot = Level.cells[slotIndex];
                    kind = slot.kind;
                    if ((this.flags & 8) == 0) {
                        int k = slot.occupants.size;
                        while (--k >= 0) {
                            int otherId = slot.occupants.items[k];
                            if (otherId == this.actorId) {
                                continue;
                            }

                            Mover other = Level.units[otherId];
                            int heightDiff = this.pixelPos - other.pixelPos;
                            // Vertical spans overlap: our height 20 at 0 against another at 10
                            // with height 20 gives a difference of -10, between -20 and 20.
                            if (heightDiff > -typeTable[base + 0] && heightDiff < typeTable[other.typeIndex * 6 + 0] && (other.flags & 8) == 0) {
                                if ((other.flags & 4) != 0) {
                                    // pushable: try to shove it along at our speed
                                    int oldSpeed = other.speed;
                                    other.speed = this.speed;
                                    // A successful push leaves floor unchanged; a failed one
                                    // restores the pushed actor's speed and treats its top as a
                                    // floor to climb onto.
                                    if (!other.tryMove(adir)) {
                                        other.speed = oldSpeed;
                                        floor = other.pixelPos + typeTable[other.typeIndex * 6 + 0];
                                        // Type byte 1 is how far above our base a floor may be and
                                        // still be climbed.
                                        if (this.pixelPos + typeTable[base + 1] < floor) {
                                            return -999;
                                        }
                                    }
                                } else {
                                    if (this.pixelPos + typeTable[base + 1] < other.pixelPos + typeTable[other.typeIndex * 6 + 0]) {
                                        return -999;
                                    }

                                    // The loop goes on, so the last overlapping occupant visited,
                                    // the lowest index, sets floor.
                                    floor = other.pixelPos + typeTable[other.typeIndex * 6 + 0];
                                }
                            }
                        }
                    }
                }
            }

            int kindIndex = kind & 255;
            if (floor == -999 && kind >= 0) {
                int partCount = Level.tileLists[kindIndex].length;
                // Layers stack upward from the kind's base height, so layerTop is the bottom of
                // the current part.
                int layerTop = Level.baseHeights[kindIndex];

                for(int part = 0; part < partCount; ++part) {
                    int entry = (Level.tileLists[kindIndex][part] & 255) * 6;
                    int thickness = Level.tileTable[entry + 3] & 255;
                    byte shape = Level.tileTable[entry + 4];
                    // A layer starting at or above the actor's head cannot support it, so the
                    // floor found so far is final.
                    if (layerTop >= this.pixelPos + typeTable[base + 0]) {
                        return floor;
                    }

                    // Shape -2 parts give no floor but still raise layerTop.
                    if (shape != -2) {
                        byte facing = Level.tileTable[entry + 5];
                        if (shape > 0) {
                            // Stairs with shape steps: entering from any side but facing while
                            // below the top meets the full height, otherwise the first step, e.g.
                            // thickness 12 and shape 3 give layerTop + 4.
                            if (shape > 1) {
                                if (adir != facing && this.pixelPos < layerTop + thickness) {
                                    floor = layerTop + thickness;
                                } else {
                                    floor = layerTop + thickness / shape;
                                }
                            } else {
                                floor = layerTop + thickness;
                            }
                        } else if ((facing & 8) != 0) {
                            int rampDir = facing >> 4;
                            if (adir == rampDir || (adir + 1 & 3) == rampDir || this.pixelPos >= layerTop + thickness) {
                                floor = layerTop;
                            }
                        } else if (adir != facing && this.pixelPos < layerTop + thickness) {
                            floor = layerTop + thickness;
                        } else {
                            floor = layerTop;
                        }

                        // Worked case: base 0, step-up 4 and floor 12 give 4 < 12, so the tile is
                        // blocked.
                        if (this.pixelPos + typeTable[base + 1] < floor) {
                            return -999;
                        }
                    }

                    layerTop += thickness;
                }

                return floor;
            }

            return floor;
        } else {
            return -999;
        }
    }

    /**
     * Moves one tick along the current move; when it completes, releases the slot left behind,
     * advances animation, recomputes the floor and chains the next step while stepsLeft is above
     * zero.
     */
    protected final void advance() {
        if (this.velocityX != 0) {
            if (this.velocityX > 0) {
                // Rounds the ticks done so far, adds one and scales back: velocity 4 takes the
                // offset 0, 3, 6, 9, 12, and -4 takes it from 12 through 9, 6, 3 to 0, as Java
                // division truncates toward zero.
                this.offsetX = ((this.offsetX * this.velocityX + 6) / 12 + 1) * 12 / this.velocityX;
            } else {
                this.offsetX = ((this.offsetX * this.velocityX - 6) / 12 + 1) * 12 / this.velocityX;
            }
        } else if (this.velocityY != 0) {
            if (this.velocityY > 0) {
                this.offsetY = ((this.offsetY * this.velocityY + 6) / 12 + 1) * 12 / this.velocityY;
            } else {
                this.offsetY = ((this.offsetY * this.velocityY - 6) / 12 + 1) * 12 / this.velocityY;
            }
        } else if (this.slide != 0) {
            // Same snapping on height: with slide 4 from 0, pixelPos goes 3, 6, 9, 12.
            int scaled = this.pixelPos * this.slide;
            if (scaled > 0) {
                this.pixelPos = ((scaled + 6) / 12 + 1) * 12 / this.slide;
            } else {
                this.pixelPos = ((scaled - 6) / 12 + 1) * 12 / this.slide;
            }
        }

        // Vertical moves end on a multiple of 12 in height, tile steps when both offsets reach a
        // multiple of 12.
        boolean stepDone = this.moveDir == 6 || this.moveDir == 7 ? this.pixelPos % 12 == 0 : this.offsetX % 12 == 0 && this.offsetY % 12 == 0;
        if (stepDone) {
            byte released;
            // Steps 0 and 1 drop the first slot and move the tile coordinate now; steps 2 and 3
            // moved it in tryMove, so they drop the second slot, the tile left behind.
            switch(this.moveDir) {
                case 0 :
                    released = this.pathTiles[0];
                    this.pathTiles = new byte[]{this.pathTiles[1]};
                    Level.cells[released].release(this.actorId);
                    ++this.tileY;
                    break;
                case 1 :
                    released = this.pathTiles[0];
                    this.pathTiles = new byte[]{this.pathTiles[1]};
                    Level.cells[released].release(this.actorId);
                    ++this.tileX;
                    break;
                case 2 :
                case 3 :
                    released = this.pathTiles[1];
                    this.pathTiles = new byte[]{this.pathTiles[0]};
                    Level.cells[released].release(this.actorId);
                    break;
            }

            this.offsetY = 0;
            this.offsetX = 0;
            --this.stepsLeft;
            if ((this.flags & 1) != 0) {
                // Starting at length + state and stepping by 2 visits only this state's entries:
                // two parts in state 1 touch indices 3 and 1.
                int i = this.frameTimer.length + this.state;

                while((i -= 2) >= 0) {
                    this.frameTimer[i] += 4;
                    if (this.frameTimer[i] >= animFrames[this.animIndex[i]].length) {
                        this.frameTimer[i] = 0;
                    }
                }

                this.updateFrameOffsets();
            }

            // Cleared first so tryMove accepts the chained step.
            this.state = 0;
            this.updateFloor();
            if (this.stepsLeft > 0 && !this.tryMove(this.moveDir)) {
                this.stepsLeft = 0;
            }

            // At the end of a run flags return to the type's defaults, byte 3, unless flag 2 is
            // set.
            if (this.stepsLeft == 0 && (this.flags & 2) == 0) {
                this.flags = typeTable[this.typeIndex * 6 + 3];
            }
        } else if ((this.flags & 1) != 0) {
            int i = this.frameTimer.length + this.state;

            while((i -= 2) >= 0) {
                this.frameTimer[i] += 4;
                if (this.frameTimer[i] >= animFrames[this.animIndex[i]].length) {
                    this.frameTimer[i] = 0;
                }
            }

            this.updateFrameOffsets();
        }
    }

    /**
     * Turns each part's frame into a sprite index: state picks the row, direction + frameTimer the
     * column, and the type's frame base (byte 5) is added, so base 40 and frame 3 give 43; -1
     * stays -1.
     */
    protected final void updateFrameOffsets() {
        for(int i = this.frameTimer.length >> 1; --i >= 0; ) {
            byte frame = animFrames[this.animIndex[(i << 1) + this.state]][this.direction + this.frameTimer[(i << 1) + this.state]];
            if (frame != -1) {
                this.frameOffset[i] = (byte)(typeTable[this.typeIndex * 6 + 5] + frame);
                continue;
            }

            this.frameOffset[i] = -1;
        }

    }

    /**
     * A finished script, whose frameIndex equals its frame count, is rewound; one partway through
     * is not appended again.
     */
    protected final void queueScript(int asetIndex) {
        if (Level.scripts[asetIndex].frameIndex == Level.scripts[asetIndex].frames.length) {
            Level.scripts[asetIndex].frameIndex = 0;
        }

        if (Level.scripts[asetIndex].frameIndex == 0) {
            this.pending.insertAt(asetIndex, this.pending.size);
        }

    }

    /**
     * Looks at the tile in front of the facing. atype 0 matches a part number in its kind and 3
     * the kind itself, both returning the cell index; 1 matches a height-overlapping actor by type
     * and 2 by id, returning that id. Off the map or no match gives -1.
     */
    protected final int findTile(int atype, int atileNum) {
        int base = this.typeIndex * 6;
        int x = this.tileX;
        int y = this.tileY;
        switch(this.direction) {
            case 0 :
                ++y;
                break;
            case 1 :
                ++x;
                break;
            case 2 :
                --y;
                break;
            case 3 :
                --x;
        }

        if (x >= 0 && y >= 0 && x < Level.mapWidth && y < Level.mapHeight) {
            int cell = y * Level.mapWidth + x;
            byte kind = Level.grid[cell];
            switch(atype) {
                case 0 :
                    if (kind == Level.CELL_BUSY) {
                        kind = Level.cells[Level.findCell(cell)].kind;
                    }

                    if (kind >= 0) {
                        int partCount = Level.tileLists[kind].length;

                        for(int part = 0; part < partCount; ++part) {
                            if ((Level.tileLists[kind][part] & 255) == atileNum) {
                                return cell;
                            }
                        }
                    }
                    break;
                case 1 :
                case 2 :
                    if (kind == Level.CELL_BUSY) {
                        TileSlot slot = Level.cells[Level.findCell(cell)];
                        int k = slot.occupants.size;

                        while(--k >= 0) {
                            int otherId = slot.occupants.items[k];
                            Mover other = Level.units[otherId];
                            // The other's base lies within this actor's span, or its top lies
                            // strictly inside it.
                            if (this.pixelPos <= other.pixelPos && this.pixelPos + typeTable[base + 0] > other.pixelPos
                                    || this.pixelPos < other.pixelPos + typeTable[other.typeIndex * 6 + 0] && this.pixelPos + typeTable[base + 0] > other.pixelPos + typeTable[other.typeIndex * 6 + 0]) {
                                switch(atype) {
                                    case 1 :
                                        if (other.typeIndex == atileNum) {
                                            return otherId;
                                        }
                                        continue;
                                    case 2 :
                                        if (otherId == atileNum) {
                                            return otherId;
                                        }
                                        continue;
                                    default :
                                        continue;
                                }
                            }
                        }
                    }
                    break;
                case 3 :
                    if (kind == Level.CELL_BUSY) {
                        kind = Level.cells[Level.findCell(cell)].kind;
                    }

                    if (kind == atileNum) {
                        return cell;
                    }
                    break;
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Checks the actor's own cell through its first held slot. atype 0 returns 0 when the actor
     * stands exactly on top of a layer whose part number equals aactorId; 1 and 2 return another
     * occupant, matched by type or by id, overlapping in footprint and height. Otherwise -1.
     */
    protected final int findActorAt(int atype, int aactorId) {
        int base = this.typeIndex * 6;
        int cell = this.tileY * Level.mapWidth + this.tileX;
        if (Level.grid[cell] == Level.CELL_BUSY && this.pathTiles.length > 0) {
            TileSlot slot = Level.cells[this.pathTiles[0]];
            switch(atype) {
                case 0 : {
                    byte kind = slot.kind;
                    if (kind >= 0) {
                        int kindIndex = kind & 255;
                        int partCount = Level.tileLists[kindIndex].length;
                        int layerTop = Level.baseHeights[kindIndex];
                        int part = 0;
                        int tileNum;

                        for(; part < partCount && layerTop < this.pixelPos + typeTable[base + 0]; layerTop += Level.tileTable[tileNum * 6 + 3] & 255, ++part) {
                            tileNum = Level.tileLists[kindIndex][part] & 255;
                            if (tileNum == aactorId && layerTop + Level.tileTable[tileNum * 6 + 3] == this.pixelPos) {
                                return 0;
                            }
                        }
                    }
                    break;
                }
                case 1 :
                case 2 :
                    if (slot.occupants.size > 1) {
                        int k = slot.occupants.size;

                        while(--k >= 0) {
                            int otherId = slot.occupants.items[k];
                            if (this.actorId == otherId) {
                                continue;
                            }

                            Mover other = Level.units[otherId];
                            // Occupants on different tiles overlap only if the one on the lower
                            // tile has the larger offset: tile 3 offset 8 and tile 4 offset 2 are
                            // 6 units apart, under 12, so the check continues.
                            if ((atype == 1 ? other.typeIndex != aactorId : otherId != aactorId)
                                    || this.tileX != other.tileX && (this.tileX < other.tileX ? this.offsetX <= other.offsetX : this.offsetX >= other.offsetX)
                                    || this.tileY != other.tileY && (this.tileY < other.tileY ? this.offsetY <= other.offsetY : this.offsetY >= other.offsetY)) {
                                continue;
                            }

                            int heightDiff = this.pixelPos - other.pixelPos;
                            // Both bounds are inclusive here, so touching spans count.
                            if (heightDiff >= -typeTable[base + 0] && heightDiff <= typeTable[other.typeIndex * 6 + 0]) {
                                return otherId;
                            }
                        }
                    }
                    break;
                default :
                    break;
            }
        }

        return -1;
    }

    /**
     * Finds the highest support under the actor across each slot it holds, from terrain layers and
     * lower actors, then applies gravity.
     */
    private final void updateFloor() {
        int base = this.typeIndex * 6;
        int floor = -999;
        int t = this.pathTiles.length;

        while(--t >= 0) {
            TileSlot slot = Level.cells[this.pathTiles[t]];
            int kindIndex = slot.kind & 255;
            int partCount = Level.tileLists[kindIndex].length;
            int layerTop = Level.baseHeights[kindIndex];
            int part = 0;

            while(part < partCount) {
                int entry = (Level.tileLists[kindIndex][part] & 255) * 6;
                int thickness = Level.tileTable[entry + 3] & 255;
                byte shape = Level.tileTable[entry + 4];
                // Parts below the head add to the floor; shape -2 parts are passed over at any
                // height.
                if (layerTop < this.pixelPos + typeTable[base + 0] || shape == -2) {
                    if (shape != -2) {
                        int facing = Level.tileTable[entry + 5];
                        int height = thickness;
                        if (shape == 0) {
                            // ramp: facing is packed in the upper bits
                            if ((facing & 8) != 0) {
                                // The packed ramp direction is remapped against moveDir; if the
                                // result is off the travel axis, the test below fails and the full
                                // thickness counts.
                                facing >>= 4;
                                if ((this.moveDir & 1) == (facing & 1)) {
                                    if (this.moveDir != facing) {
                                        facing ^= 1;
                                    }
                                } else if ((this.moveDir + 1 & 3) == facing) {
                                    facing ^= 1;
                                }
                            }

                            // On the travel axis height follows the step offset: thickness 12 at
                            // offsetY 6 gives 6 on the second slot for facing 0, and 12 - 6 on the
                            // first slot for facing 2. Other slot and facing pairs keep the full
                            // thickness.
                            if ((this.moveDir & 1) == (facing & 1)) {
                                switch(facing) {
                                    case 0 :
                                        if (t != 0) {
                                            height = this.offsetY * thickness / 12;
                                        }
                                        break;
                                    case 1 :
                                        if (t != 0) {
                                            height = this.offsetX * thickness / 12;
                                        }
                                        break;
                                    case 2 :
                                        if (t == 0) {
                                            height = (12 - this.offsetY) * thickness / 12;
                                        }
                                        break;
                                    case 3 :
                                        if (t == 0) {
                                            height = (12 - this.offsetX) * thickness / 12;
                                        }
                                        break;
                                    default :
                                        break;
                                }
                            }
                        } else if (shape != 1 && (this.moveDir & 1) == (facing & 1)) {
                            // stairs: height rises in whole steps
                            switch(facing) {
                                case 0 :
                                    if (t != 0) {
                                        // Worked case: shape 3, thickness 12, offsetY 5 give step
                                        // length 4, (5 - 1) / 4 + 1 = 2 steps, height 8.
                                        height = ((this.offsetY - 1) / (12 / shape) + 1) * (thickness / shape);
                                    }
                                    break;
                                case 1 :
                                    if (t != 0) {
                                        height = ((this.offsetX - 1) / (12 / shape) + 1) * (thickness / shape);
                                    }
                                    break;
                                case 2 :
                                    if (t == 0) {
                                        height = ((12 - this.offsetY - 1) / (12 / shape) + 1) * (thickness / shape);
                                    }
                                    break;
                                case 3 :
                                    if (t == 0) {
                                        height = ((12 - this.offsetX - 1) / (12 / shape) + 1) * (thickness / shape);
                                    }
                                    break;
                                default :
                                    break;
                            }
                        }

                        if (layerTop + height > floor) {
                            floor = layerTop + height;
                        }
                    }

                    layerTop += thickness;
                    ++part;
                    continue;
                }

                // A solid layer above the head that the current slide would reach ends the scan of
                // every slot with no floor, so the actor falls.
                if (layerTop < this.pixelPos + this.slide + typeTable[base + 0]) {
                    floor = -999;
                    t = -1;
                }
                break;
            }

            if ((this.flags & 8) == 0) {
                int count = slot.occupants.size;

                for(int k = 0; k < count; ++k) {
                    int otherId = slot.occupants.items[k];
                    if (otherId != this.actorId) {
                        Mover other = Level.units[otherId];
                        if ((other.flags & 8) == 0) {
                            // The scan of this slot stops at the first occupant whose base is
                            // above our head.
                            if (other.pixelPos > this.pixelPos + typeTable[base + 0]) {
                                break;
                            }

                            // Horizontal footprints overlap, by the same tile-and-offset test as
                            // findActorAt with strict bounds.
                            if ((other.tileX >= this.tileX || other.offsetX > this.offsetX) && (other.tileX <= this.tileX || other.offsetX < this.offsetX) && (other.tileY >= this.tileY || other.offsetY > this.offsetY) && (other.tileY <= this.tileY || other.offsetY < this.offsetY)) {
                                int top = other.pixelPos + typeTable[other.typeIndex * 6 + 0];
                                // Only actors whose base is below ours can be stood on, at their
                                // top.
                                if (this.pixelPos > other.pixelPos && top > floor) {
                                    floor = top;
                                }
                            }
                        }
                    }
                }
            }
        }

        if ((this.flags & 32) == 0) {
            if (floor == -999) {
                this.slide -= 4;
            } else {
                // Resting settles each tick: at floor 0 and pixelPos 0, slide becomes -4 and
                // pixelPos -4, then the snap below restores 0 and slide 0. From pixelPos 10 the
                // actor falls to 6, then -2, and lands at 0.
                if (floor <= this.pixelPos) {
                    this.slide -= 4;
                    this.pixelPos += this.slide;
                }

                if (floor >= this.pixelPos) {
                    this.pixelPos = floor;
                    this.slide = 0;
                }
            }
        }

    }

    /**
     * Per-tick entry: an idle actor animates its idle parts when flag 2 is set and refreshes
     * frames; a moving one advances and re-reads its floor. The queued scripts run afterwards.
     */
    protected final void update() {
        switch(this.state) {
            case 0 :
                if ((this.flags & 2) != 0) {
                    int i = this.frameTimer.length + this.state;

                    while((i -= 2) >= 0) {
                        this.frameTimer[i] += 4;
                        if (this.frameTimer[i] >= animFrames[this.animIndex[i]].length) {
                            this.frameTimer[i] = 0;
                        }
                    }
                }

                this.updateFrameOffsets();
                break;
            case 1 :
                this.advance();
                this.updateFloor();
        }

        // Every queued script runs each tick, newest first.
        for(int i = this.pending.size; --i >= 0; Level.runScript(this.actorId, Level.scripts[this.pending.items[i]])) {
        }

    }
}
