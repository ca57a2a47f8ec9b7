/*
 * Drives one computer-controlled snake on an int grid whose cells carry direction, body, food and
 * obstacle bits. The game calls tick() repeatedly. In the moving state, every tickDelay-th call
 * picks a food target, steers toward it, sidesteps blocked cells and calls advance(). advance()
 * writes the head's out and in bits, eats food, moves the tail or grows, and redraws. When
 * advance() meets a body or obstacle, showCatch() scores the catch and switches to a dying state.
 * In that state removeHeadCell() erases one cell per tick, walking back along the came-from bits
 * until length is 0 and tick() returns false.
 */
import java.util.Enumeration;
import java.util.Vector;

// Grid cell bits: 1/2/4/8 = direction the body leaves the cell, 16/32/64/128 = direction it came from,
// 256 = body, 512 = food, 1024 = obstacle, 4096 = body segment holding eaten food
public final class GridWalker {
   /**
    * Only ever set to true here. If it were false, a move off an edge would clamp back onto the
    * head's own cell, whose body bit makes hasObstacle() report a collision.
    */
   private boolean wrapsAround;
   /**
    * Indexed [x][y] and written in place, so the caller's array sees every bit change made here.
    */
   private int[][] grid;
   int posX;
   int posY;
   /**
    * Tail cell. advance() moves it along the tail cell's out-direction bits whenever growth is 0.
    */
   private int tailX;
   private int tailY;
   /**
    * Chosen food cell, or -1 in both when there is none.
    */
   private int targetX;
   private int targetY;
   /**
    * True only during a tick in which advance() ate food; redraw() then uses the powered head
    * frames.
    */
   private boolean powered;
   /**
    * Number of cells the walker occupies. growth is how many more moves add a cell instead of
    * moving the tail, e.g. growth 3 from length 1 reaches length 4 after three moves.
    */
   private int length;
   private int growth;
   /**
    * A move happens on the tick where tickCount equals this, so 3 means every third call.
    */
   int tickDelay;
   /**
    * Every chaseLevel-th move skips retargeting and uses the second block mask. It drops by one,
    * down to 1, each time length reaches a multiple of 50, and at 1 every move takes that branch.
    */
   int chaseLevel;
   private int tickCount;
   private int chaseTicks;
   /**
    * Direction codes 1, 2, 4, 8 step x-1, x+1, y-1, y+1, as in neighbour().
    */
   private int dir;
   private int lastDir;
   /**
    * Last vertical (4/8) and horizontal (1/2) choices, used to decide which way to turn when the
    * way ahead is blocked.
    */
   private int lastVert;
   private int lastHoriz;
   /**
    * 1 moving, 2 shrinking after a catch, 3 finished.
    */
   private int state;
   private SnakeGame maze;
   private Sprite painter;
   /**
    * Heading chosen toward the target; -1 makes the next move choose afresh.
    */
   private int pendingDir;
   private boolean caughtByPlayer;
   /**
    * Reused for each neighbour() result, so a result must be read before the next neighbour() call
    * overwrites it.
    */
   private int[] scratch;

   /**
    * Marks the start cell with the body bit and the 2097152 flag that advance() also sets on each
    * cell the head enters. It then picks a random first direction and makes one move, so with
    * growth above 0 a new walker already spans two cells.
    */
   public GridWalker(SnakeGame maze, int[][] grid, int x, int y, int growth) {
      this.state = 1;
      this.wrapsAround = true;
      this.scratch = new int[2];
      this.grid = grid;
      this.maze = maze;
      this.posX = x;
      this.posY = y;
      this.tailX = x;
      this.tailY = y;
      this.growth = growth;
      this.length = 1;
      this.tickDelay = 3;
      this.painter = new Sprite();
      this.tickCount = 0;
      this.chaseLevel = 5;
      this.chaseTicks = 0;
      this.targetX = -1;
      this.targetY = -1;
      this.pendingDir = -1;
      this.caughtByPlayer = false;
      grid[x][y] = grid[x][y] | 256;
      grid[x][y] = grid[x][y] | 2097152;
      GridWalker walker = this;

      // lastDir is still 0 here, so none of the reversal checks can reject the random pick.
      switch (BaseCanvas.randomBelow(4)) {
         case 0:
            if (walker.lastDir != 2) {
               walker.dir = 1;
            }
            break;
         case 1:
            if (walker.lastDir != 1) {
               walker.dir = 2;
            }
            break;
         case 2:
            if (walker.lastDir != 8) {
               walker.dir = 4;
            }
            break;
         case 3:
            if (walker.lastDir != 4) {
               walker.dir = 8;
            }
            break;
         default:
            break;
      }

      this.advance();
   }

   /**
    * Returns false only once the walker is finished (state 3). powered is cleared first so the
    * head frame reverts unless this tick's move eats food.
    */
   public final boolean tick() {
      ++this.tickCount;
      this.powered = false;
      switch (this.state) {
         case 1:
            // Moves only on every tickDelay-th call; tickCount restarts at 0 after each move.
            if (this.tickCount == this.tickDelay) {
               this.tickCount = 0;
               GridWalker walker = this;
               ++walker.chaseTicks;
               int blockMask;
               // Normal moves retarget and use 8389888 as the block mask. On every chaseLevel-th
               // move (e.g. moves 5, 10, 15 at level 5) the target is kept and 10486784 is used
               // instead. That mask differs by dropping the 256 body bit and adding the 2097152
               // flag, so only flagged body cells block.
               if (walker.chaseTicks != walker.chaseLevel) {
                  blockMask = 8389888;
                  walker = this;
                  Vector cells = walker.maze.foodCells;
                  int count = cells.size();
                  int oldX = walker.targetX;
                  int oldY = walker.targetY;
                  if (count == 0) {
                     walker.targetX = -1;
                     walker.targetY = -1;
                  } else {
                     // Keeps the nearest qualifying food by Manhattan distance, ignoring
                     // wrap-around. bestDist only drops when a cell is accepted, so a nearer
                     // rejected cell does not hide a farther acceptable one. If food exists but
                     // none qualifies, the previous target stays.
                     int bestDist = Integer.MAX_VALUE;

                     for (int i = 0; i < count; ++i) {
                        int[] cell = (int[])cells.elementAt(i);
                        int dist = Math.abs(walker.posX - cell[0]) + Math.abs(walker.posY - cell[1]);
                        if (dist < bestDist) {
                           walker = this;

                           // Skip food that the player or another walker is closer to
                           int td;
                           boolean claimed;
                           decided: {
                              boolean near;
                              found: {
                                 near = false;
                                 // Claimed when the player is under 4 steps from the food and
                                 // nearer than this walker. E.g. walker at (5,5), food at (8,5),
                                 // player at (9,5): td 1 is below both 4 and dist 3, so the food
                                 // is skipped.
                                 if ((td = Math.abs(walker.maze.playerX - cell[0]) + Math.abs(walker.maze.playerY - cell[1])) >= 4 || td >= dist) {
                                    Enumeration others = walker.maze.enemies.elements();

                                    GridWalker other;
                                    while(true) {
                                       if (!others.hasMoreElements()) {
                                          break;
                                       }

                                       // Another walker claims the food by the same rule: under 4
                                       // steps away and nearer than this one.
                                       if ((other = (GridWalker)others.nextElement()) != walker && Math.abs(other.posX - cell[0]) + Math.abs(other.posY - cell[1]) < 4 && Math.abs(other.posX - cell[0]) + Math.abs(other.posY - cell[1]) < dist) {
                                          near = true;
                                          break found;
                                       }
                                    }
                                 } else {
                                    near = true;
                                 }

                                 claimed = near;
                                 break decided;
                              }

                              claimed = true;
                           }

                           if (!claimed) {
                              walker = this;
                              // Counts the food's sides that are blocked under the current mask,
                              // ignoring this walker's own head cell. Food is taken only when at
                              // least three sides stay open, e.g. food with two blocked sides
                              // leaves dirCount 2 and is skipped.
                              int[] side = walker.neighbour(1, cell[0], cell[1]);
                              int dirCount = 4;
                              if ((walker.posX != side[0] || walker.posY != side[1]) && (walker.grid[side[0]][side[1]] & blockMask) > 0) {
                                 --dirCount;
                              }

                              side = walker.neighbour(2, cell[0], cell[1]);
                              if ((walker.posX != side[0] || walker.posY != side[1]) && (walker.grid[side[0]][side[1]] & blockMask) > 0) {
                                 --dirCount;
                              }

                              side = walker.neighbour(4, cell[0], cell[1]);
                              if ((walker.posX != side[0] || walker.posY != side[1]) && (walker.grid[side[0]][side[1]] & blockMask) > 0) {
                                 --dirCount;
                              }

                              side = walker.neighbour(8, cell[0], cell[1]);
                              if ((walker.posX != side[0] || walker.posY != side[1]) && (walker.grid[side[0]][side[1]] & blockMask) > 0) {
                                 --dirCount;
                              }

                              if (dirCount > 2) {
                                 bestDist = dist;
                                 walker.targetX = cell[0];
                                 walker.targetY = cell[1];
                              }
                           }
                        }
                     }

                     // A new, real target drops the old heading so steering recomputes it.
                     if ((walker.targetX != oldX || walker.targetY != oldY) && walker.targetX != -1) {
                        walker.pendingDir = -1;
                     }
                  }
               } else {
                  blockMask = 10486784;
                  walker = this;
                  walker.chaseTicks = 0;
               }

               walker = this;
               // With no pending heading the walker first turns across its current axis. E.g. head
               // (2,2) moving 2 toward target (6,4) turns to 8 and keeps pendingDir 8 until posY
               // is 4, when chooseHorizontal() sets 2.
               if (this.targetX != -1) {
                  // This check that the head is not on the target stops chooseVertical() and
                  // chooseHorizontal() from calling each other without end.
                  if (walker.targetX != walker.posX || walker.targetY != walker.posY) {
                     if (walker.pendingDir == -1) {
                        switch (walker.dir) {
                           case 1:
                           case 2:
                              walker.chooseVertical();
                              break;
                           case 4:
                           case 8:
                              walker.chooseHorizontal();
                           default:
                              break;
                        }
                     } else {
                        switch (walker.pendingDir) {
                           case 1:
                           case 2:
                              if (walker.targetX == walker.posX) {
                                 walker.chooseVertical();
                              }
                              break;
                           case 4:
                           case 8:
                              if (walker.targetY == walker.posY) {
                                 walker.chooseHorizontal();
                              }
                           default:
                              break;
                        }
                     }
                  }
               }

               // Blocked ahead: first turn perpendicular, toward the side held in lastVert or
               // lastHoriz. Before either is set this gives 8 or 2, since 0 matches neither 4 nor
               // 1.
               if (!this.canMove(blockMask)) {
                  walker = this;
                  switch (this.dir) {
                     case 1:
                     case 2:
                        if (walker.lastVert == 4) {
                           walker.dir = 4;
                        } else {
                           walker.dir = 8;
                        }
                        break;
                     case 4:
                     case 8:
                        if (walker.lastHoriz == 1) {
                           walker.dir = 1;
                        } else {
                           walker.dir = 2;
                        }
                     default:
                        break;
                  }

                  // Rotate through the directions until a free one is found or all were tried
                  int sd = this.dir;
                  int nd;
                  if ((nd = walker.dir << 1) > 8) {
                     nd = 1;
                  }
                  // Tries the remaining directions in the order 1, 2, 4, 8, then back to 1. When
                  // the loop returns to sd, the last direction set is kept without a further test,
                  // and advance() handles any collision.
                  while (nd != sd && !this.canMove(blockMask)) {
                     walker.dir = nd;
                     if ((nd = walker.dir << 1) > 8) {
                        nd = 1;
                     }
                  }

                  walker = this;
                  // Records the final direction so a later perpendicular turn reuses that side.
                  switch (this.dir) {
                     case 1:
                     case 2:
                        walker.lastHoriz = walker.dir;
                        break;
                     case 4:
                     case 8:
                        walker.lastVert = walker.dir;
                     default:
                        break;
                  }
               }

               this.advance();
            }
            break;
         case 2:
            // Dying: one cell vanishes per call, not limited by tickDelay.
            this.removeHeadCell(this.posX, this.posY);
            break;
         case 3:
            return false;
      }

      return true;
   }

   /**
    * Sets dir to 4 or 8 toward targetY and remembers it in lastVert, deferring to
    * chooseHorizontal() when already on the target row. Either way the result becomes pendingDir.
    */
   private final void chooseVertical() {
      if (this.targetY > this.posY) {
         this.dir = 8;
         this.lastVert = this.dir;
      } else if (this.targetY < this.posY) {
         this.dir = 4;
         this.lastVert = this.dir;
      } else {
         this.chooseHorizontal();
      }

      this.pendingDir = this.dir;
   }

   /**
    * Mirror of chooseVertical() on the x axis, using 1 and 2.
    */
   private final void chooseHorizontal() {
      if (this.targetX > this.posX) {
         this.dir = 2;
         this.lastHoriz = this.dir;
      } else if (this.targetX < this.posX) {
         this.dir = 1;
         this.lastHoriz = this.dir;
      } else {
         this.chooseVertical();
      }

      this.pendingDir = this.dir;
   }

   /**
    * True when the wrapped cell one step along dir has none of the mask bits.
    */
   private final boolean canMove(int mask) {
      int[] nxt = this.neighbour(this.dir, this.posX, this.posY);
      return (this.grid[nxt[0]][nxt[1]] & mask) <= 0;
   }

   /**
    * Returns the wrapped cell one step from (x, y), e.g. (0, 3) with 1 gives (gridCols-1, 3). A
    * direction other than 1, 2, 4 or 8 returns (x, y) unchanged.
    */
   private final int[] neighbour(int direction, int x, int y) {
      switch (direction) {
         case 1:
            --x;
            if (x < 0) {
               x = SnakeGame.gridCols - 1;
            }
            break;
         case 2:
            ++x;
            if (x == SnakeGame.gridCols) {
               x = 0;
            }
            break;
         case 4:
            --y;
            if (y < 0) {
               y = SnakeGame.gridRows - 1;
            }
            break;
         case 8:
            ++y;
            if (y == SnakeGame.gridRows) {
               y = 0;
            }
      }

      this.scratch[0] = x;
      this.scratch[1] = y;
      return this.scratch;
   }

   /**
    * The old cell gets its out bit before the head moves. The new cell gets its in bit only after
    * the collision test, so a caught walker leaves that cell's bits untouched.
    */
   private final void advance() {
      this.grid[this.posX][this.posY] |= this.dir;
      this.lastDir = this.dir;
      int oldX = this.posX;
      int oldY = this.posY;
      switch (this.dir) {
         case 1:
            --this.posX;
            if (this.posX < 0) {
               if (this.wrapsAround) {
                  this.posX = SnakeGame.gridCols - 1;
               } else {
                  this.posX = 0;
               }
            }

            if (this.hasObstacle()) {
               this.showCatch(oldX, oldY);
               return;
            }

            // Leaving by 1 (x-1) marks the entered cell 32; removeHeadCell() reads 32 as x+1,
            // which leads back to the cell just left.
            this.grid[this.posX][this.posY] |= 32;
            break;
         case 2:
            ++this.posX;
            if (this.posX == SnakeGame.gridCols) {
               if (this.wrapsAround) {
                  this.posX = 0;
               } else {
                  this.posX = SnakeGame.gridCols - 1;
               }
            }

            if (this.hasObstacle()) {
               this.showCatch(oldX, oldY);
               return;
            }

            this.grid[this.posX][this.posY] |= 16;
            break;
         case 4:
            --this.posY;
            if (this.posY < 0) {
               if (this.wrapsAround) {
                  this.posY = SnakeGame.gridRows - 1;
               } else {
                  this.posY = 0;
               }
            }

            if (this.hasObstacle()) {
               this.showCatch(oldX, oldY);
               return;
            }

            this.grid[this.posX][this.posY] |= 128;
            break;
         case 8:
            ++this.posY;
            if (this.posY == SnakeGame.gridRows) {
               if (this.wrapsAround) {
                  this.posY = 0;
               } else {
                  this.posY = SnakeGame.gridRows - 1;
               }
            }

            if (this.hasObstacle()) {
               this.showCatch(oldX, oldY);
               return;
            }

            this.grid[this.posX][this.posY] |= 64;
      }

      this.grid[this.posX][this.posY] |= 256;
      this.grid[this.posX][this.posY] |= 2097152;
      // Eating adds one pending segment, so the growth branch below lengthens the walker instead
      // of moving the tail. 4096 marks the segment for the full-body frame.
      if ((this.grid[this.posX][this.posY] & 512) > 0) {
         this.maze.eatFood(this.posX, this.posY);
         ++this.growth;
         this.powered = true;
         this.maze.reduceFood();
         this.maze.scheduleFood(0, 24);
         this.grid[this.posX][this.posY] |= 4096;
      }

      // Redraws come after posX/posY change, so redraw() draws the old cell as body or tail rather
      // than head.
      this.maze.redrawCell(oldX, oldY);
      this.redraw(oldX, oldY);
      this.maze.redrawCell(this.posX, this.posY);
      this.redraw(this.posX, this.posY);
      int tailCell;
      switch (this.growth) {
         case 0:
            // Nothing left to grow by: the tail follows
            tailCell = this.grid[this.tailX][this.tailY];
            // Clears the body, direction, 2097152 and 4096 bits, leaving food and obstacle bits.
            this.grid[this.tailX][this.tailY] &= ~(0x200100 | 0xf | 0xf0 | 0x1000);
            this.maze.redrawCell(this.tailX, this.tailY);
            this.maze.drawCell(this.tailX, this.tailY, false);
            switch (tailCell & 15) {
               case 1:
                  --this.tailX;
                  if (this.tailX < 0) {
                     this.tailX = SnakeGame.gridCols - 1;
                  }
                  break;
               case 2:
                  ++this.tailX;
                  if (this.tailX == SnakeGame.gridCols) {
                     this.tailX = 0;
                  }
                  break;
               case 4:
                  --this.tailY;
                  if (this.tailY < 0) {
                     this.tailY = SnakeGame.gridRows - 1;
                  }
                  break;
               case 8:
                  ++this.tailY;
                  if (this.tailY == SnakeGame.gridRows) {
                     this.tailY = 0;
                  }
            }

            // Redrawn so the new last cell shows a tail frame.
            this.maze.redrawCell(this.tailX, this.tailY);
            this.redraw(this.tailX, this.tailY);
            break;
         default:
            // Growing: the tail stays put, e.g. growth 2 adds a cell on each of the next two
            // moves.
            ++this.length;
            --this.growth;
            if (this.chaseLevel > 1 && this.length % 50 == 0) {
               --this.chaseLevel;
            }
      }

   }

   /**
    * Picks head frames (powered ones if food was eaten this tick), tail frames or body frames for
    * the cell. Body cells use the full variant when 4096 is set. The shared painter sprite is then
    * placed there, and coordinates outside the grid are ignored.
    */
   private final void redraw(int x, int y) {
      if (x >= 0 && x < SnakeGame.gridCols && y >= 0 && y < SnakeGame.gridRows) {
         int h;
         if (x == this.posX && y == this.posY) {
            h = this.maze.headPiece(x, y);
            if (!this.powered) {
               this.painter.setAnimation(this.maze.headFrames[h]);
            } else {
               this.painter.setAnimation(this.maze.headPoweredFrames[h]);
            }
         } else if (x == this.tailX && y == this.tailY) {
            h = this.maze.tailPiece(x, y);
            this.painter.setAnimation(this.maze.tailFrames[h]);
         } else {
            h = this.maze.bodyPiece(x, y);
            if ((this.grid[x][y] & 4096) > 0) {
               this.painter.setAnimation(this.maze.fullBodyFrames[h]);
            } else {
               this.painter.setAnimation(this.maze.bodyFrames[h]);
            }
         }

         this.maze.placeSprite(this.painter, x, y);
      }
   }

   /**
    * Steps posX/posY back toward the tail along the came-from bits of (x, y), then clears that
    * cell and plays a vanish effect. Each removed cell scores 5 after a player catch. Once length
    * reaches 0, the next call sets state 3 instead.
    */
   private final void removeHeadCell(int x, int y) {
      if (this.length == 0) {
         this.state = 3;
      } else {
         switch (this.grid[x][y] & 240) {
            case 16:
               --this.posX;
               if (this.posX < 0) {
                  this.posX = SnakeGame.gridCols - 1;
               }
               break;
            case 32:
               ++this.posX;
               if (this.posX >= SnakeGame.gridCols) {
                  this.posX = 0;
               }
               break;
            case 64:
               --this.posY;
               if (this.posY < 0) {
                  this.posY = SnakeGame.gridRows - 1;
               }
               break;
            case 128:
               ++this.posY;
               if (this.posY >= SnakeGame.gridRows) {
                  this.posY = 0;
               }
         }

         this.grid[x][y] &= ~(0x200100 | 0xf | 0xf0 | 0x1000);
         this.maze.redrawCell(x, y);
         this.maze.drawCell(x, y, false);
         this.maze.addVanishSprite(19, x, y);
         --this.length;
         if (this.caughtByPlayer) {
            this.maze.addPoints(5);
         }

      }
   }

   /**
    * Any cell with the body bit, this walker's own body included, counts as a collision, as does
    * the obstacle bit.
    */
   private boolean hasObstacle() {
      return (this.grid[this.posX][this.posY] & 256) > 0 || (this.grid[this.posX][this.posY] & 1024) > 0;
   }

   /**
    * Puts the head back on the cell it was leaving, counts the catch and checks its four
    * neighbours. The player is credited only if a neighbour is a body cell without the 2097152
    * flag.
    */
   final void showCatch(int obstacleX, int obstacleY) {
      this.state = 2;
      this.posX = obstacleX;
      this.posY = obstacleY;
      ++this.maze.catchCount;
      // A neighbouring body cell without the 2097152 flag means the catch was made by the other snake
      int[] nb = this.neighbour(1, this.posX, this.posY);
      if ((this.grid[nb[0]][nb[1]] & 256) > 0 && (this.grid[nb[0]][nb[1]] & 2097152) == 0) {
         this.caughtByPlayer = true;
      }

      nb = this.neighbour(2, this.posX, this.posY);
      if ((this.grid[nb[0]][nb[1]] & 256) > 0 && (this.grid[nb[0]][nb[1]] & 2097152) == 0) {
         this.caughtByPlayer = true;
      }

      nb = this.neighbour(4, this.posX, this.posY);
      if ((this.grid[nb[0]][nb[1]] & 256) > 0 && (this.grid[nb[0]][nb[1]] & 2097152) == 0) {
         this.caughtByPlayer = true;
      }

      nb = this.neighbour(8, this.posX, this.posY);
      if ((this.grid[nb[0]][nb[1]] & 256) > 0 && (this.grid[nb[0]][nb[1]] & 2097152) == 0) {
         this.caughtByPlayer = true;
      }

      // Player catch: 50 points now, a trail effect centred on the cell, and a rising value of (50
      // + 5 × length) × pointMultiplier, e.g. length 4 and multiplier 2 give 140.
      if (this.caughtByPlayer) {
         this.maze.addPoints(50);
         int[] screenPos = this.maze.gridToScreen(obstacleX, obstacleY);
         TrailEffect trail = new TrailEffect();
         trail.startColor = SnakeGame.trailColor;
         trail.colorStep = SnakeGame.trailColorStep;
         trail.setTrailLength(4);
         Sprite effect = new Sprite(screenPos[0] + SnakeGame.cellWidth / 2, screenPos[1] + SnakeGame.cellHeight / 2, new Animation(trail));
         this.maze.addItem(effect);
         this.maze.addRisingValue(screenPos[0], screenPos[1], (50 + this.length * 5) * this.maze.pointMultiplier);
      } else {
         this.maze.addScore(50, this.posX, this.posY);
      }

      // Removes the first cell at once; the rest go one per tick in state 2.
      this.removeHeadCell(this.posX, this.posY);
   }
}
