/*
 * Lays out and paints a tree of UI nodes on a javax.microedition Graphics, with each node's
 * behavior chosen by its integer kind: box, stack, spacer, column, row, text, sprite, scroll pane,
 * bar, text field or frame. Nodes link to a parent, a first child and a next sibling, and creating
 * a node with a parent appends it to that parent's childHost list. Geometry setters mark the root
 * dirty, and validate on the root then runs three phases over the tree: phase 1 measures
 * bottom-up, phase 2 hands assigned sizes down and splits spare space by stretch weight, and phase
 * 3 assigns positions top-down. paint validates first and then draws by kind. Per-kind data such
 * as text ids, fonts, scroll offsets and colors lives in the int and object slots inherited from
 * MixedArray.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LayoutNode extends MixedArray {
   /**
    * Siblings form a singly linked list in creation order; columns and rows place children in this
    * order, and stacks paint later siblings over earlier ones.
    */
   private LayoutNode nextSibling;
   /**
    * Outer top edge set in phase 3; content starts at posY + marginTop.
    */
   public short posY;
   /**
    * Content width without margins; getOuterWidth adds the left and right margins back.
    */
   public short width;
   public short marginTop;
   /**
    * Holds the childHost of the node passed at creation, so children of bars and text fields end
    * up under an inner node.
    */
   private LayoutNode parent;
   // 0x10000: layout dirty, 0x20000: visible, 0x30: text alignment
   private int flags;
   /**
    * Requested expansion, 0 or 1 per axis; kinds that honour it copy it into stretchX/stretchY in
    * phase 1.
    */
   private short expandY;
   /**
    * Bits as read by placeX/placeY: 4 start, 1 center and 8 end horizontally; 16 start, 2 center
    * and 32 end vertically.
    */
   private int alignment;
   /**
    * Two-element buffer shared by every node: measureText fills the width at index 0 and the
    * height at index 1, and the caller reads them immediately after.
    */
   private static int[] scratch = new int[2];
   /**
    * Idle ticks, summed from Platform.getFrameDelta, after which editText commits a pending
    * multi-tap character.
    */
   public static int multiTapTimeout = 2000;
   /**
    * Selects the layout and paint routine: 0 box, 1 stack, 2 spacer, 3 column, 4 row, 6 text, 7
    * sprite, 9 scroll pane, 10 bar, 13 text field, 17 frame; other values do nothing.
    */
   private int kind;
   /**
    * Node that adopts children created with this node as their parent; it is the node itself
    * unless a factory redirects it.
    */
   private LayoutNode childHost;
   private LayoutNode firstChild;
   /**
    * Outer left edge set in phase 3; content starts at posX + marginLeft.
    */
   private short posX;
   public short height;
   private short expandX;
   /**
    * Stretch weight computed in phase 1; a parent passes extra space only on axes where this is
    * positive, and columns and rows split that space in proportion to it.
    */
   private short stretchX;
   private short stretchY;
   /**
    * Outer size offered by the parent in phase 2; it stays 0 on axes the node does not stretch,
    * because phase 1 resets it.
    */
   private short assignedWidth;
   private short assignedHeight;
   /**
    * Margins lie outside width/height but count in the outer size that parents add up.
    */
   private short marginLeft;
   private short marginRight;
   private short marginBottom;

   /**
    * Attaching to a parent marks the root dirty so the next validate lays out again; a parentless
    * root is dirtied by its own setters, as createRect does through setQuad.
    */
   private static LayoutNode create(int kind, LayoutNode parent, int intCount, int objectCount, int extraFlags) {
      LayoutNode node = new LayoutNode(kind, parent, intCount, objectCount);
      node.flags |= extraFlags;
      if(parent != null) {
         node.markDirty();
      }

      return node;
   }

   private LayoutNode(int kind, LayoutNode parent, int intCount, int objectCount) {
      super(intCount, objectCount);
      this.kind = kind;
      this.parent = parent;
      this.childHost = this;
      if(parent != null) {
         this.parent = parent.childHost;
         // Appending walks to the end of the host's child list, so the order of creation is the
         // order of layout and painting.
         if(this.parent.firstChild != null) {
            LayoutNode last = this.parent.firstChild;

            while(last.nextSibling != null) {
               last = last.nextSibling;
            }

            last.nextSibling = this;
         } else {
            this.parent.firstChild = this;
         }
      }

      // Every node starts visible.
      this.flags |= 131072;
      // Runs after parent is set, so a column or row parent can force its axis bits; the default 3
      // centers on both axes.
      this.setAlignment(3);
   }

   // phase 1 measures, phase 2 distributes sizes, phase 3 places
   private void layout(int phase) {
      // Phase 1 starts every node from zero because columns, rows and wrappers build their size
      // from sums and maxima; the reset also drops the last pass's assigned sizes.
      if(phase == 1) {
         this.width = this.height = this.stretchX = this.stretchY = this.assignedWidth = this.assignedHeight = 0;
      }

      switch(this.kind) {
      case 0:
         this.layoutBox(phase);
         return;
      case 1:
         this.layoutStack(phase);
         return;
      case 2:
         this.layoutSpacer(phase);
         return;
      case 3:
         this.layoutColumn(phase);
         return;
      case 4:
         this.layoutRow(phase);
         return;
      case 6:
         this.layoutText(phase);
         return;
      case 7:
         this.layoutSprite(phase);
         return;
      case 9:
         this.layoutScroll(phase);
         return;
      case 10:
         this.layoutBar(phase);
         return;
      case 13:
         this.layoutEdit(phase);
         return;
      case 17:
         this.layoutFrame(phase);
      default:
      }
   }

   public final void paint(Graphics g) {
      // Only the root acts in validate, so painting from the root brings the whole tree up to date
      // and the calls on nested nodes return at once.
      this.validate();
      if(BaseMidlet.debugLayoutBounds) {
         int savedColor = g.getColor();
         g.setColor(21760);
         g.drawRect(this.posX, this.posY, this.getOuterWidth(), this.getOuterHeight());
         g.setColor(savedColor);
      }

      // A hidden node skips its kind's painting and with it all of its children, yet it still
      // takes space, since setVisible does not mark the tree dirty.
      if((this.flags & 131072) != 0) {
         switch(this.kind) {
         case 0:
            this.paintChild(g);
            return;
         case 1:
            this.paintStack(g);
            return;
         case 2:
            this.paintSpacer(g);
            return;
         case 3:
            this.paintColumn(g);
            return;
         case 4:
            this.paintRow(g);
            return;
         case 6:
            this.paintText(g);
            return;
         case 7:
            this.paintSprite(g);
            return;
         case 9:
            this.paintScroll(g);
            return;
         case 10:
            this.paintRoundRect(g);
            return;
         case 13:
            this.paintCursor(g);
            return;
         case 17:
            this.paintGrid(g);
         default:
         }
      }
   }

   public final void validate() {
      // Runs all three phases from the root, at most twice. The dirty bit is cleared before layout
      // so that a step that marks dirty again, as wrapped text does when its height changes at the
      // assigned width, gets one more pass; the cap of two ends the loop even if sizes keep
      // changing.
      if(this.parent == null) {
         for(int pass = 0; (this.flags & 65536) != 0 && pass < 2; pass++) {
            this.flags &= -65537;
            this.layout(1);
            this.layout(2);
            this.layout(3);
         }
      }
   }

   public final void markDirty() {
      // validate reads only the root's dirty bit, so marking goes straight there.
      this.findRoot().flags |= 65536;
   }

   private LayoutNode findRoot() {
      LayoutNode node = this;

      while(true) {
         if(node.parent == null) {
            return node;
         }

         node = node.parent;
      }
   }

   public final void setVisible(boolean visible) {
      this.flags = visible?this.flags | 131072:this.flags & -131073;
   }

   private int getOuterWidth() {
      // The sum is cast to short, so it wraps above 32767.
      return (short)(this.width + this.marginLeft + this.marginRight);
   }

   public final int getOuterHeight() {
      return (short)(this.height + this.marginTop + this.marginBottom);
   }

   public final int getAbsX() {
      // Left edge of the content area, where content is drawn.
      return this.posX + this.marginLeft;
   }

   public final int getAbsY() {
      return this.posY + this.marginTop;
   }

   public final void setExpand(boolean expand) {
      int value = expand?1:0;
      // Sets both axes to the same value, and skips the update when both already match.
      if(this.expandX != value || this.expandY != value) {
         this.setExpandAxes(value, value);
      }
   }

   private void setExpandAxes(int horizontal, int vertical) {
      if(this.expandX != horizontal || this.expandY != vertical) {
         this.expandX = (short)horizontal;
         this.expandY = (short)vertical;
         this.markDirty();
      }
   }

   /**
    * Margins change the outer size that parents see, so the tree is marked for relayout.
    */
   public final void setMargins(int left, int right, int top, int bottom) {
      this.marginLeft = (short)left;
      this.marginRight = (short)right;
      this.marginTop = (short)top;
      this.marginBottom = (short)bottom;
      this.markDirty();
   }

   public final void setMarginLeft(int value) {
      this.marginLeft = (short)value;
      this.markDirty();
   }

   public final void setMarginRight(int value) {
      this.marginRight = (short)value;
      this.markDirty();
   }

   public final void setMarginTop(int value) {
      this.marginTop = (short)value;
      this.markDirty();
   }

   public final void setMarginBottom(int value) {
      this.marginBottom = (short)value;
      this.markDirty();
   }

   public final void setAlignment(int value) {
      // A column forces top start (16) and keeps only horizontal bits 1|4|8 (mask 13); a row
      // forces left start (4) and keeps vertical bits 2|16|32 (mask 50), because these parents
      // position children by a running offset along their axis. Example: the default 3 becomes 17
      // in a column, centered horizontally, and 6 in a row, centered vertically.
      if(this.parent != null) {
         switch(this.parent.kind) {
         case 3:
            value = 16 | value & 13;
            break;
         case 4:
            value = 4 | value & 50;
         }
      }

      this.alignment = value;
      this.markDirty();
   }

   /**
    * base is the parent's outer x or a row's running x. Centering and end alignment add the spare
    * content width to base, and the parent's left margin then moves the child into the parent's
    * content area. Example: parent width 100, child outer width 40, centered, base 10, parent
    * margin 2 gives posX = 10 + 30 + 2 = 42.
    */
   private void placeX(int base) {
      int pos;
      if((this.alignment & 4) != 0) {
         pos = base;
      } else {
         if((this.alignment & 1) != 0) {
            pos = (this.parent.width - this.getOuterWidth()) / 2;
         } else {
            if((this.alignment & 8) == 0) {
               // With no horizontal alignment bit, the current posX is kept.
               return;
            }

            pos = this.parent.width - this.getOuterWidth();
         }

         pos = base + pos;
      }

      this.posX = (short)(pos + this.parent.marginLeft);
   }

   /**
    * Vertical counterpart of placeX, using bits 16, 2 and 32 and the parent's top margin.
    */
   private void placeY(int base) {
      int pos;
      if((this.alignment & 16) != 0) {
         pos = base;
      } else {
         if((this.alignment & 2) != 0) {
            pos = (this.parent.height - this.getOuterHeight()) / 2;
         } else {
            if((this.alignment & 32) == 0) {
               return;
            }

            pos = this.parent.height - this.getOuterHeight();
         }

         pos = base + pos;
      }

      this.posY = (short)(pos + this.parent.marginTop);
   }

   private static void setLocked(LayoutNode node) {
      node.flags |= 16777216;
   }

   private static void clearLocked(LayoutNode node) {
      node.flags &= -16777217;
   }

   /**
    * Returns its argument so it can wrap a factory call inline.
    */
   private static LayoutNode setCached(LayoutNode node) {
      node.flags |= 262144;
      return node;
   }

   /**
    * Parentless root box: int slots 0 and 1 hold the outer width and height, and slots 2 and 3 the
    * position used in phase 3.
    */
   public static LayoutNode createRect(int x, int y, int w, int h) {
      LayoutNode node = create(0, null, 4, 0, 10485760);
      node.setQuad(x, y, w, h);
      return node;
   }

   /**
    * Fixed-size child box with only the two size slots; its parent gives it its position.
    */
   public static LayoutNode createSized(LayoutNode parent, int w, int h) {
      LayoutNode node = create(0, parent, 2, 0, 10485760);
      node.setSize(w, h);
      return node;
   }

   private void setQuad(int x, int y, int w, int h) {
      this.setInt(2, x);
      this.setInt(3, y);
      this.setInt(0, w);
      this.setInt(1, h);
      this.markDirty();
   }

   /**
    * Does not mark dirty; createSized relies on create having already marked the root for the new
    * child.
    */
   private void setSize(int w, int h) {
      this.setInt(0, w);
      this.setInt(1, h);
   }

   /**
    * The slots hold the outer size, so subtracting the margins gives the content size. A box never
    * stretches, so parents leave it at this size. Phase 1 measures the first child, while phases 2
    * and 3 go through the whole child list.
    */
   private void layoutBox(int phase) {
      switch(phase) {
      case 1:
         int outerW = this.getInt(0);
         int outerH = this.getInt(1);
         this.width = (short)(outerW - this.marginLeft - this.marginRight);
         this.height = (short)(outerH - this.marginTop - this.marginBottom);
         if(this.firstChild != null) {
            this.firstChild.layout(1);
            return;
         }

         return;
      case 2:
         this.propagateSizes();
         return;
      case 3:
         // Only a root takes its position from slots 2 and 3; a child box was placed by its parent
         // before this phase runs.
         if(this.parent == null) {
            this.posX = (short)this.getInt(2);
            this.posY = (short)this.getInt(3);
         }

         this.propagatePlacement();
      default:
      }
   }

   private void paintChild(Graphics g) {
      // Paints only the first child.
      if(this.firstChild != null) {
         this.firstChild.paint(g);
      }

   }

   public static LayoutNode createSpacer(LayoutNode parent) {
      // Expands on both axes so that it takes up leftover space in a column or row.
      LayoutNode node = create(2, parent, 0, 0, 2097152);
      node.setExpand(true);
      return node;
   }

   private void layoutSpacer(int phase) {
      switch(phase) {
      case 1:
         // A spacer measures nothing of its own, so it adds zero size and only its stretch weight
         // to its parent.
         this.stretchX = this.expandX;
         this.stretchY = this.expandY;
         if(this.firstChild != null) {
            this.firstChild.layout(1);
         }

         return;
      case 2:
         // On an axis that does not stretch, assignedWidth/assignedHeight stayed 0 from phase 1,
         // so the spacer ends up 0 wide or high there.
         this.width = this.assignedWidth;
         this.height = this.assignedHeight;
         this.propagateSizes();
         return;
      case 3:
         this.propagatePlacement();
      default:
      }
   }

   private void paintStack(Graphics g) {
      // Children share the stack's area; later siblings paint over earlier ones.
      for(LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
         child.paint(g);
      }

   }

   private void paintSpacer(Graphics g) {
      LayoutNode child;
      if((child = this.firstChild) != null) {
         child.paint(g);
      }

      if(BaseMidlet.debugNodeOutlines) {
         g.setColor(16777215);
         g.drawRect(this.posX, this.posY, this.getOuterWidth() - 1, this.getOuterHeight() - 1);
      }

   }

   public static LayoutNode createColumn(LayoutNode parent, boolean expand) {
      // Children run top to bottom; int slot 0 holds the summed vertical stretch weight of the
      // children.
      LayoutNode node = create(3, parent, 1, 0, 4194304);
      node.setExpandBoth(expand);
      return node;
   }

   private void setExpandBoth(boolean expand) {
      this.setExpand(expand);
   }

   // spreads remainder pixels alternately from both ends
   private static int spreadIndex(int index, int count) {
      // Maps the n-th stretching child to a rank, and that child gets one extra pixel when its
      // rank is below the remainder. Example with count 4: indices 0, 1, 2 and 3 map to 0, 2, 4
      // and 3.
      return index <= count >> 1?index << 1:(count - index << 1) + 1;
   }

   private void layoutColumn(int phase) {
      LayoutNode child;
      switch(phase) {
      case 1:
         // Slot 0 is rebuilt on each pass as the total vertical weight of the children.
         this.setInt(0, 0);
         this.stretchX = (short)(this.expandX > 0?1:0);

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            child.layout(1);
            // Any vertically stretching child makes the column stretch vertically as well,
            // whatever its own expandY, so its parent passes extra height down.
            if(child.stretchY > 0) {
               this.stretchY = 1;
               this.addToInt(0, child.stretchY);
            }

            // A horizontally stretching column gets its width in phase 2, so child widths are not
            // gathered here.
            if(this.stretchX == 0) {
               this.width = (short)Math.max(this.width, child.getOuterWidth());
            }

            // Height is the sum of the children's outer heights, margins included.
            this.height = (short)(this.height + child.getOuterHeight());
         }

         return;
      case 2:
         // assignedWidth is an outer size, so the margins are removed from it.
         if(this.stretchX > 0) {
            this.width = (short)(this.assignedWidth - this.marginLeft - this.marginRight);
         }

         int share = 0;
         int remainder = 0;
         int totalWeight;
         // Extra height is split by weight. Example: 10 spare pixels over three weight-1 children
         // give share 3 and remainder 1; the child at rank 0 gets 4 and the others 3. With no
         // stretching children, nothing is split and the measured height stands.
         if((totalWeight = this.getInt(0)) > 0) {
            int extra = Math.max(0, this.assignedHeight - this.height);
            share = extra / totalWeight;
            remainder = extra % totalWeight;
            this.height = (short)Math.max(this.height, this.assignedHeight);
         }

         int index = 0;

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            // Horizontally stretching children fill the column's content width.
            if(child.stretchX > 0) {
               child.assignedWidth = this.width;
            }

            if(child.stretchY > 0) {
               // index counts only stretching children, so ranks follow their order among those.
               child.assignedHeight = (short)(child.height + child.stretchY * share);
               if(spreadIndex(index, totalWeight) < remainder) {
                  child.assignedHeight++;
               }

               index++;
            }

            child.layout(2);
         }

         return;
      case 3:
         // Each child is placed before its own phase 3 runs, so its descendants align against its
         // new position; y then moves down by the child's outer height.
         short y = this.posY;

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            child.placeX(this.posX);
            child.placeY(y);
            y += child.getOuterHeight();
            child.layout(3);
         }
      default:
      }
   }

   private void paintColumn(Graphics g) {
      for(LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
         child.paint(g);
      }

      if(BaseMidlet.debugNodeOutlines) {
         g.setColor(65535);
         g.drawRect(this.posX, this.posY, this.getOuterWidth() - 1, this.getOuterHeight() - 1);
      }

   }

   public static LayoutNode createStack(LayoutNode parent, int expandFlags) {
      // Overlay container: bit 1 of expandFlags expands horizontally and bit 2 vertically.
      LayoutNode node = create(1, parent, 0, 0, 4194304);
      node.setExpandFlags(expandFlags);
      return node;
   }

   private void setExpandFlags(int expandFlags) {
      this.setExpandAxes((expandFlags & 1) != 0?1:0, (expandFlags & 2) != 0?1:0);
   }

   private void layoutStack(int phase) {
      LayoutNode child;
      switch(phase) {
      case 1:
         // On axes that do not expand, the stack takes the largest child's outer size; on
         // expanding axes it waits for the assigned size in phase 2.
         this.stretchX = (short)(this.expandX > 0?1:0);
         this.stretchY = (short)(this.expandY > 0?1:0);

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            child.layout(1);
            if(this.expandX == 0) {
               this.width = (short)Math.max(this.width, child.getOuterWidth());
            }

            if(this.expandY == 0) {
               this.height = (short)Math.max(this.height, child.getOuterHeight());
            }
         }

         return;
      case 2:
         // The assigned outer size is taken whole here, without removing the margins.
         if(this.expandX > 0) {
            this.width = this.assignedWidth;
         }

         if(this.expandY > 0) {
            this.height = this.assignedHeight;
         }

         this.propagateSizes();
         return;
      case 3:
         // Every child is aligned within the stack's area by its own alignment bits.
         this.propagatePlacement();
      default:
      }
   }

   private void paintScroll(Graphics g) {
      // Saves the current clip, clips to the content area, and applies the negated scroll offsets
      // from slots 0 and 1 while the content paints. The shift is undone before the saved clip
      // values are put back, reversing the order of setup.
      int[] region = Platform.getClipArray();
      int savedX = region[0];
      int savedY = region[1];
      int savedW = region[2];
      int savedH = region[3];
      int scrollX = this.getInt(0);
      int scrollY = this.getInt(1);
      Platform.setClip(g, region, this.posX + this.marginLeft, this.posY + this.marginTop, this.getOuterWidth() - this.marginLeft - this.marginRight, this.getOuterHeight() - this.marginTop - this.marginBottom);
      Platform.shiftRegion(g, region, -scrollX, -scrollY);
      if(this.firstChild != null) {
         this.firstChild.paint(g);
      }

      Platform.shiftRegion(g, region, scrollX, scrollY);
      Platform.setClip(g, region, savedX, savedY, savedW, savedH);
   }

   public static LayoutNode createBar(LayoutNode parent, int w, int h, int color) {
      // Children added to the bar go into an inner fixed-size box, the childHost, whose size
      // becomes the bar's size. Slot 0 holds the fill color; paintRoundRect also reads the radius,
      // border width and border color from slots 1 to 3.
      LayoutNode node = create(10, parent, 4, 0, 10485760);
      node.childHost = setCached(createSized(node, w, h));
      node.setInt(0, color);
      return node;
   }

   private void layoutBar(int phase) {
      switch(phase) {
      case 1:
         // The bar copies the inner box's outer size and never stretches.
         if(this.firstChild != null) {
            this.firstChild.layout(1);
            this.width = (short)this.firstChild.getOuterWidth();
            this.height = (short)this.firstChild.getOuterHeight();
         }

         return;
      case 2:
         this.propagateSizes();
         return;
      case 3:
         this.propagatePlacement();
      default:
      }
   }

   public static LayoutNode createScrollPane(LayoutNode parent, boolean clampScroll) {
      // Int slots: 0 horizontal offset, 1 vertical offset, and 2 the clamping sign bit plus stored
      // origins. Object slots hold optional indicator sprites: 0 and 1 before and after
      // vertically, 2 and 3 horizontally.
      LayoutNode node = create(9, parent, 3, 4, 2097152);
      node.setInt(2, clampScroll?Integer.MIN_VALUE:0);
      return node;
   }

   public final int getScrollY() {
      return this.getInt(1);
   }

   /**
    * Offsets move against the deltas: a dy of 5 lowers slot 1 by 5. Without the clamping bit the
    * offsets are unbounded and false is returned. With it, each moving axis is clamped against the
    * content, the first child of childHost, which must exist. When both axes move, the result is
    * the horizontal axis's.
    */
   public final boolean scrollBy(int dx, int dy) {
      this.addToInt(0, -dx);
      this.addToInt(1, -dy);
      boolean clamped = false;
      if((this.getInt(2) & Integer.MIN_VALUE) != 0) {
         LayoutNode content = this.childHost.firstChild;
         if(dy != 0) {
            // The vertical origin is the negated low 16 bits of slot 2; a stored 20 gives origin
            // -20.
            clamped = this.scrollAxis((AnimatedSprite)this.getObject(0), (AnimatedSprite)this.getObject(1), dy, -(this.getInt(2) & 0xffff), content.getOuterHeight(), 1, this.height);
         }

         if(dx != 0) {
            // The horizontal origin comes from bits 16 to 30, with the sign bit masked off first.
            clamped = this.scrollAxis((AnimatedSprite)this.getObject(2), (AnimatedSprite)this.getObject(3), dx, -((this.getInt(2) & Integer.MAX_VALUE) >> 16), content.getOuterWidth(), 0, this.width);
         }
      }

      return clamped;
   }

   /**
    * Valid offsets run from origin to origin + contentSize - viewSize. Example: origin 0, content
    * 300 and view 100 allow 0 to 200; an offset of -5 after a positive delta snaps to 0 and hides
    * the before indicator. If the content fits the view, an overshoot snaps back to origin.
    * Otherwise the indicators show whether more content lies on each side.
    */
   private boolean scrollAxis(AnimatedSprite before, AnimatedSprite after, int delta, int origin, int contentSize, int slot, int viewSize) {
      int pos = this.getInt(slot);
      boolean clamped = false;
      if(delta > 0 && pos <= origin) {
         this.setInt(slot, origin);
         if(before != null) {
            before.setVisible(false);
         }

         clamped = true;
      } else if(delta < 0 && pos >= origin + (contentSize - viewSize)) {
         if(contentSize > viewSize) {
            this.setInt(slot, origin + (contentSize - viewSize));
            if(after != null) {
               after.setVisible(false);
            }
         } else {
            this.setInt(slot, origin);
         }

         clamped = true;
      } else {
         if(before != null) {
            before.setVisible(pos > origin);
         }

         if(after != null) {
            after.setVisible(pos < origin + contentSize - viewSize);
         }
      }

      return clamped;
   }

   private void layoutScroll(int phase) {
      switch(phase) {
      case 1:
         // A scroll pane always takes what its parent assigns on both axes.
         this.stretchX = 1;
         this.stretchY = 1;
         if(this.firstChild != null) {
            this.firstChild.layout(1);
         }

         return;
      case 2:
         // Assigned sizes are outer sizes, so removing the margins leaves the viewport.
         this.width = (short)(this.assignedWidth - this.marginLeft - this.marginRight);
         this.height = (short)(this.assignedHeight - this.marginTop - this.marginBottom);
         this.propagateSizes();
         return;
      case 3:
         this.propagatePlacement();
         // Origins and indicators are recomputed only while slot 2 is non-zero, which
         // createScrollPane ensures when clamping is on.
         if(this.getInt(2) != 0) {
            this.layoutScrollbar(true);
            this.layoutScrollbar(false);
         }

         return;
      default:
      }
   }

   /**
    * Derives the offset origin from the content's alignment on this axis: centered (bit 1 or 2)
    * gives view/2 - content/2, end-aligned (bit 8 or 32) gives view - content, and start gives 0.
    * Example: view 100 and centered content 300 give 50 - 150 = -100, stored as 100.
    */
   private void layoutScrollbar(boolean vertical) {
      LayoutNode content = this.childHost.firstChild;
      AnimatedSprite before = (AnimatedSprite)this.getObject(vertical?0:2);
      AnimatedSprite after = (AnimatedSprite)this.getObject(vertical?1:3);
      int contentSize = vertical?content.getOuterHeight():content.getOuterWidth();
      short viewSize = vertical?this.height:this.width;
      int align = content.alignment & (vertical?50:13);
      int origin = 0;
      if((align & 3) != 0) {
         origin = viewSize / 2 - contentSize / 2;
      } else if((align & 40) != 0) {
         origin = viewSize - contentSize;
      }

      // stores the scroll origin: low 16 bits vertical, bits 16..30 horizontal
      if(origin <= 0) {
         // A positive origin, for content smaller than the view and not start-aligned, is not
         // stored, so the previous value stays.
         if(vertical) {
            this.setInt(2, -65536 & this.getInt(2) | -origin);
         } else {
            // The mask keeps the sign bit and the vertical field while the horizontal field is
            // replaced.
            this.setInt(2, 0x8000ffff & this.getInt(2) | -origin << 16);
         }
      }

      // Indicator visibility uses the fresh origin, with the same test scrollAxis applies between
      // moves.
      int pos = this.getInt(vertical?1:0);
      if(before != null) {
         before.setVisible(pos > origin);
      }

      if(after != null) {
         after.setVisible(pos < origin + contentSize - viewSize);
      }

   }

   /**
    * Paints the label, then the caret at the end of its text. When slot 0 bit 0x100000 says
    * nothing is pending, the caret is a vertical line one line high after the text; otherwise it
    * underlines the last character, the one still being cycled.
    */
   private void paintCursor(Graphics g) {
      int savedColor = g.getColor();
      this.firstChild.paintText(g);
      int textId;
      int length = Platform.textLength(textId = this.firstChild.getInt(1), false, false);
      boolean committed = (this.getInt(0) & 1048576) != 0;
      int endX = this.firstChild.posX + this.firstChild.getOuterWidth();
      int endY = this.firstChild.posY + this.firstChild.getOuterHeight();
      int startX;
      int startY;
      if(committed) {
         startX = endX;
         startY = endY - Platform.getLineHeight(this.firstChild.getInt(2));
      } else {
         startX = endX - Platform.charWidth(textId + length - 1, false);
         startY = endY;
      }

      // The caret shows only in the second half of each blink period counted in slot 6. With
      // period 0 the threshold is 0 and the counter never goes negative, so the caret always
      // shows.
      int blinkPeriod = this.getInt(5);
      if(this.getInt(6) >= blinkPeriod >> 1) {
         g.setColor(this.getInt(4));
         g.drawLine(startX, startY, endX, endY);
      }

      g.setColor(savedColor);
   }

   /**
    * Int slots: 0 text id, 1 offset from Platform.getOffset, 2 font, 3 style bits 256 and 512, 4
    * fixed wrap width. The font is switched for measuring and restored afterwards.
    */
   private void layoutText(int phase) {
      int style = this.getInt(3);
      switch(phase) {
      case 1: {
         int savedFont = Platform.getFont();
         Platform.setFont(this.getInt(2));
         int textId = this.getInt(1);
         // Style 512 fills the assigned width and takes one font height per line of the text.
         if((style & 512) != 0) {
            this.stretchX = 1;
            this.height = (short)(Platform.getFontHeight() * Platform.lineCount(Platform.getOffset(this.getInt(0))));
         } else if((style & 256) != 0) {
            this.width = (short)this.getInt(4);
            if(this.width != 0) {
               Platform.setWrapWidth(textId, this.width);
            } else {
               this.stretchX = 1;
            }

            Platform.measureText(textId, scratch);
            if(this.width != 0 && this.width > (short)scratch[0]) {
               this.width = (short)scratch[0];
            }

            this.height = (short)scratch[1];
         } else {
            // Plain text is one line: its measured width and one font height.
            Platform.measureText(textId, scratch);
            this.width = (short)scratch[0];
            this.height = (short)Platform.getFontHeight();
         }

         Platform.setFont(savedFont);
         return;
      }
      case 2:
         // Stretching text takes its assigned width here, and wrapped text is measured again at
         // that width.
         if((style & 768) != 0) {
            if((style & 256) != 0) {
               if(this.width == 0) {
                  this.width = this.assignedWidth;
               }

               int savedFont = Platform.getFont();
               Platform.setFont(this.getInt(2));
               int textId;
               Platform.setWrapWidth(textId = this.getInt(1), this.width);
               Platform.measureText(textId, scratch);
               Platform.setFont(savedFont);
               // A changed wrapped height makes the sizes that parents computed in phase 1 out of
               // date, so the root is marked dirty and validate runs its second pass.
               if(this.height != scratch[1]) {
                  this.markDirty();
               }

               return;
            }

            this.width = this.assignedWidth;
         }
      default:
      }
   }

   /**
    * The alignment bits 0x30 from createText's options are kept in flags and passed to
    * Platform.drawText, with the outer width as the box width.
    */
   private void paintText(Graphics g) {
      int align = this.flags & 48;
      int savedFont = Platform.getFont();
      Platform.setFont(this.getInt(2));
      int textId = this.getInt(1);
      Platform.drawText(g, textId, this.posX + this.marginLeft, this.posY + this.marginTop, 0, align, this.getOuterWidth());
      Platform.setFont(savedFont);
      if(BaseMidlet.debugNodeOutlines) {
         g.setColor(16711680);
         g.drawRect(this.posX, this.posY, this.getOuterWidth() - 1, this.getOuterHeight() - 1);
      }

   }

   /**
    * Gives each stretching child this node's content size as its assigned outer size on that axis,
    * then runs the child's phase 2; children that do not stretch keep their measured size.
    */
   private final void propagateSizes() {
      for(LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
         if(child.stretchX > 0) {
            child.assignedWidth = this.width;
         }

         if(child.stretchY > 0) {
            child.assignedHeight = this.height;
         }

         child.layout(2);
      }

   }

   /**
    * Aligns every child against this node's outer position, then recurses so that descendants see
    * the child's final position.
    */
   private final void propagatePlacement() {
      for(LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
         child.placeX(this.posX);
         child.placeY(this.posY);
         child.layout(3);
      }

   }

   /**
    * Wraps a single child and adopts its stretch weights and outer size. In phase 2, the spare
    * space times the child's weight is added to the child's measured size. Example: child width 50
    * and wrapper assigned 80 with weight 1 give extra 30, so the child is assigned 80.
    */
   private final void layoutWrapper(int phase) {
      switch(phase) {
      case 1:
         if(this.firstChild != null) {
            this.firstChild.layout(1);
            this.stretchX = this.firstChild.stretchX;
            this.width = (short)(this.width + this.firstChild.getOuterWidth());
            this.stretchY = this.firstChild.stretchY;
            this.height = (short)(this.height + this.firstChild.getOuterHeight());
            return;
         }

         return;
      case 2:
         int extraX = 0;
         if(this.stretchX > 0) {
            extraX = Math.max(0, this.assignedWidth - this.width);
            this.width = (short)Math.max(this.width, this.assignedWidth);
         }

         int extraY = 0;
         if(this.stretchY > 0) {
            extraY = Math.max(0, this.assignedHeight - this.height);
            this.height = (short)Math.max(this.height, this.assignedHeight);
         }

         if(this.firstChild != null) {
            if(this.firstChild.stretchX > 0) {
               this.firstChild.assignedWidth = (short)(this.firstChild.width + this.firstChild.stretchX * extraX);
            }

            if(this.firstChild.stretchY > 0) {
               this.firstChild.assignedHeight = (short)(this.firstChild.height + this.firstChild.stretchY * extraY);
            }

            this.firstChild.layout(2);
            return;
         }

         return;
      case 3:
         if(this.firstChild != null) {
            this.firstChild.placeX(this.posX);
            this.firstChild.placeY(this.posY);
            this.firstChild.layout(3);
            return;
         }

         return;
      default:
      }
   }

   public static LayoutNode createFrame(LayoutNode parent, int spriteId) {
      // Tiled frame around one child: object slot 0 is the tile sprite, and int slots 0 to 2
      // receive columns, rows and cell size in phase 3 for paintGrid.
      LayoutNode node = create(17, parent, 3, 1, 2097152);
      node.setObject(0, new AnimatedSprite(spriteId));
      return node;
   }

   public static LayoutNode createRow(LayoutNode parent, boolean expand) {
      // Children run left to right; int slot 0 holds the summed horizontal stretch weight.
      LayoutNode node = create(4, parent, 1, 0, 4194304);
      node.setExpandAll(expand);
      return node;
   }

   private void setExpandAll(boolean expand) {
      this.setExpand(expand);
   }

   private void layoutRow(int phase) {
      LayoutNode child;
      switch(phase) {
      case 1:
         this.setInt(0, 0);
         // Mirror of the column: width sums the children's outer widths, height is the tallest
         // child unless the row stretches vertically, and any horizontally stretching child makes
         // the row stretch.
         this.stretchY = (short)(this.expandY > 0?1:0);

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            child.layout(1);
            if(child.stretchX > 0) {
               this.stretchX = 1;
               this.addToInt(0, child.stretchX);
            }

            this.width = (short)(this.width + child.getOuterWidth());
            if(this.stretchY == 0) {
               this.height = (short)Math.max(this.height, child.getOuterHeight());
            }
         }

         return;
      case 2:
         if(this.stretchY > 0) {
            this.height = (short)(this.assignedHeight - this.marginTop - this.marginBottom);
         }

         int share = 0;
         int remainder = 0;
         int totalWeight;
         if((totalWeight = this.getInt(0)) > 0) {
            // Example: 20 spare pixels over weights 2 and 1 give share 6 and remainder 2. The
            // first child gains 12 + 1 (rank 0 is below 2), and the second gains 6 (rank 2 is not
            // below 2).
            int extra = Math.max(0, this.assignedWidth - this.width);
            share = extra / totalWeight;
            remainder = extra % totalWeight;
            this.width = (short)Math.max(this.width, this.assignedWidth);
         }

         int index = 0;

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            if(child.stretchX > 0) {
               child.assignedWidth = (short)(child.width + child.stretchX * share);
               if(spreadIndex(index, totalWeight) < remainder) {
                  child.assignedWidth++;
               }

               index++;
            }

            if(child.stretchY > 0) {
               child.assignedHeight = this.height;
            }

            child.layout(2);
         }

         return;
      case 3:
         // Children are laid left to right from the row's outer left edge; setAlignment forced
         // each of them to start alignment (bit 4).
         short x = this.posX;

         for(child = this.firstChild; child != null; child = child.nextSibling) {
            child.placeX(x);
            child.placeY(this.posY);
            x += child.getOuterWidth();
            child.layout(3);
         }
      default:
      }
   }

   private final void paintRow(Graphics g) {
      for(LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
         child.paint(g);
      }

      if(BaseMidlet.debugNodeOutlines) {
         g.setColor(16711680);
         g.drawRect(this.posX, this.posY, this.getOuterWidth() - 1, this.getOuterHeight() - 1);
      }

   }

   public static LayoutNode createSprite(LayoutNode parent, int spriteId) {
      // Leaf node sized by the sprite held in object slot 0.
      LayoutNode node = create(7, parent, 0, 1, 10485760);
      node.setContentItem(new AnimatedSprite(spriteId));
      return node;
   }

   public final void setContent(int spriteId) {
      this.setContentItem(new AnimatedSprite(spriteId));
      // Moves the new sprite to the current content origin so it shows in place before the next
      // layout.
      this.getContent().setPosition(this.posX + this.marginLeft, this.posY + this.marginTop);
   }

   public final AnimatedSprite getContent() {
      return (AnimatedSprite)this.getObject(0);
   }

   private void setContentItem(AnimatedSprite sprite) {
      this.setObject(0, sprite);
   }

   /**
    * A sprite never stretches; phase 3 moves it to the content origin its parent computed.
    */
   private void layoutSprite(int phase) {
      switch(phase) {
      case 1:
         AnimatedSprite sprite = this.getContent();
         this.width = (short)sprite.getWidth();
         this.height = (short)sprite.getHeight();
         return;
      case 2:
         return;
      case 3:
         this.getContent().setPosition(this.posX + this.marginLeft, this.posY + this.marginTop);
      default:
      }
   }

   private void paintSprite(Graphics g) {
      this.getContent().paint(g);
      if(BaseMidlet.debugNodeOutlines) {
         g.setColor(65280);
         g.drawRect(this.posX, this.posY, this.getOuterWidth() - 1, this.getOuterHeight() - 1);
      }

   }

   public static LayoutNode createText(LayoutNode parent, int textId, int options) {
      // Option bits 0x30 become the alignment in flags and bits 768 the style in slot 3; wrap
      // width 0 and font 1 are the defaults. The extra 0x800000 flag is set only for plain
      // single-line text.
      int align = options & 48;
      LayoutNode node = create(6, parent, 5, 0, 1048576 | ((options & 768) != 0?0:8388608));
      node.flags |= align;
      node.setTextId(textId);
      node.setInt(3, options & 768);
      node.setInt(4, 0);
      node.setFont(1);
      return node;
   }

   public final void setTextId(int textId) {
      this.setInt(0, textId);
      // Slot 1 caches the offset that measuring and drawing use, and the new text needs a
      // relayout.
      this.setInt(1, Platform.getOffset(textId));
      this.markDirty();
   }

   public final void setFont(int fontId) {
      this.setInt(2, fontId);
      this.markDirty();
   }

   private void layoutEdit(int phase) {
      // A text field lays out as a wrapper around its label.
      this.layoutWrapper(phase);
   }

   /**
    * Builds the frame from nine sprite frames by position: 0, 1, 2 on the top row, 3, 4, 5 in the
    * middle, 6, 7, 8 at the bottom. The interior is tiled first under a clip that leaves out the
    * last cell strip on the right and bottom. The bottom and right edges follow, each with its own
    * clip, and then the corner under the restored clip, so partial tiles never draw over the
    * edges. Example: width 50 with cell 16 gives 3 columns and a first clip 34 wide.
    */
   private final void paintGrid(Graphics g) {
      int cols = this.getInt(0);
      int rows = this.getInt(1);
      int cell = this.getInt(2);
      AnimatedSprite sprite = (AnimatedSprite)this.getObject(0);
      int[] region = Platform.getClipArray();
      int savedX = region[0];
      int savedY = region[1];
      int savedW = region[2];
      int savedH = region[3];
      int x = this.getAbsX();
      Platform.setClip(g, region, x, this.getAbsY(), this.width - cell, this.height - cell);

      for(int col = 0; col < cols; col++) {
         int y = this.posY + this.marginTop;

         for(int row = 0; row < rows; row++) {
            // Column 0 uses the left-edge frames (0 on top, 3 below); the other columns use frames
            // 1 and 4.
            sprite.setFrame(col == 0?(row == 0?0:3):(row == 0?1:4));
            sprite.setPosition(x, y);
            sprite.paint(g);
            y += cell;
         }

         x += cell;
      }

      // bottom edge
      Platform.setClip(g, region, this.getAbsX(), this.getAbsY(), this.width - cell, this.height);
      int bottomX = this.posX + this.marginLeft;
      int bottomY = this.posY + this.marginTop + this.height - cell;

      for(int col = 0; col < cols; col++) {
         sprite.setFrame(col == 0?6:7);
         sprite.setPosition(bottomX, bottomY);
         sprite.paint(g);
         bottomX += cell;
      }

      // right edge
      Platform.setClip(g, region, this.getAbsX(), this.getAbsY(), this.width, this.height - cell);
      // Right-edge tiles sit one cell in from the right side of the content area.
      int rightX = this.getAbsX() + this.width - cell;
      int rightY = this.getAbsY();

      for(int row = 0; row < rows; row++) {
         sprite.setFrame(row == 0?2:5);
         sprite.setPosition(rightX, rightY);
         sprite.paint(g);
         rightY += cell;
      }

      // The caller's clip is restored first, and the corner is drawn under it.
      Platform.setClip(g, region, savedX, savedY, savedW, savedH);
      int cornerX = this.getAbsX() + this.width - cell;
      int cornerY = this.getAbsY() + this.height - cell;
      sprite.setFrame(8);
      sprite.setPosition(cornerX, cornerY);
      sprite.paint(g);
      // The child paints last, over the frame.
      if(this.firstChild != null) {
         this.firstChild.paint(g);
      }

   }

   /**
    * A blink period of 0 stops editText from advancing the blink counter and keeps the caret
    * shown.
    */
   public final void setCursorStyle(int cursorColor, int blinkPeriod) {
      this.setInt(4, cursorColor);
      this.setInt(5, blinkPeriod);
   }

   // multi-tap text entry driven by key codes
   public final void editText(int key) {
      // Slot 0 packs the edit state: bit 0x100000 means nothing is pending, bits 4 to 19 hold the
      // last key group (65535 for none), and bits 0 to 3 the 1-based index in that group, with 0
      // meaning nothing pending. Slot 1 counts idle ticks, slot 2 is the length limit, and slot 3
      // holds option bits: 1 upper case, 2 blocks the case key, 4 numeric, 8 automatic capitals,
      // 16 picks the other table pair. The label's text (first child, slot 1) is edited in place.
      int state = this.getInt(0);
      int idle = this.getInt(1);
      boolean upper = (this.getInt(3) & 1) != 0;
      boolean numeric = (this.getInt(3) & 4) != 0;
      int keyGroup = (state & 1048560) >> 4;
      int charIndex;
      boolean appendNew;
      // An index of 0 means the next key starts a new character, so both flags start true.
      boolean committed = appendNew = (charIndex = state & 15) == 0;
      int ticks = idle + Platform.getFrameDelta();
      int blinkPeriod;
      // The blink counter advances by frame time and wraps modulo the period on every call,
      // including calls that change nothing else.
      if((blinkPeriod = this.getInt(5)) > 0) {
         this.addToInt(6, Platform.getFrameDelta());
         int blink;
         if((blink = this.getInt(6)) >= blinkPeriod) {
            this.setInt(6, blink - blinkPeriod);
         }
      }

      int maxLength = this.getInt(2);
      int textId;
      int length = Platform.textLength(textId = this.firstChild.getInt(1), false, false);
      short ch = -1;
      // Key 16384 writes 0 over the last character (appendNew false puts the write at length - 1)
      // and commits; a ch of 0 passes the length check.
      if(key == 16384) {
         if(length > 0) {
            ch = 0;
            charIndex = 0;
            appendNew = false;
            committed = true;
         }
      } else if(key == 32768 && (this.getInt(3) & 2) == 0) {
         charIndex = 0;
         if(length < maxLength) {
            committed = true;
         }

         int options = this.getInt(3);
         if(!upper) {
            this.setInt(3, options | 1);
         } else {
            this.setInt(3, options & -2);
         }
      } else if(16 <= key && key <= 8192) {
         // Numeric mode produces one character per key from a per-digit table and keeps the
         // start-new flags, so it appends directly.
         if(numeric && length != maxLength) {
            ch = Platform.readShort(1410 + Platform.digitOf(key) + 1);
         } else if(length != maxLength || !committed) {
            int options;
            int table;
            if(((options = this.getInt(3)) & 16) != 0) {
               table = upper?1358:1306;
            } else {
               table = upper?1254:1202;
            }

            // The first byte of a table is the number of characters per key group, and the groups
            // follow it one after another.
            byte groupSize = Platform.readByte(table);
            int group;
            // A key with no digit is ignored, and the state is not saved.
            if((group = Platform.digitOf(key)) == -1) {
               return;
            }

            // With option 32, group 1 is ignored, and with options 32 and 64 together group 0 is
            // ignored too.
            if((group != 0 || (options & 64) == 0) && group != 1 || (options & 32) == 0) {
               committed = false;
               // Pressing the same group again cycles the index through 1..groupSize; with 4 per
               // group, index 4 goes back to 1. A new group starts a new character only if the
               // text has room; otherwise the old group and index are reused.
               if(keyGroup == group) {
                  charIndex = charIndex % groupSize + 1;
               } else if(length < maxLength) {
                  appendNew = true;
                  keyGroup = group;
                  charIndex = 1;
               }

               int currentOptions;
               // Automatic capitals: upper case while the text is empty or its only character is
               // being cycled, lower case after that; the stored case bit follows.
               if(((currentOptions = this.getInt(3)) & 8) != 0) {
                  int newOptions;
                  boolean upperNow;
                  if(length <= 1 && (length <= 0 || !appendNew)) {
                     newOptions = currentOptions | 1;
                     upperNow = true;
                  } else {
                     newOptions = currentOptions & -2;
                     upperNow = false;
                  }

                  this.setInt(3, newOptions);
                  if((newOptions & 16) != 0) {
                     table = upperNow?1358:1306;
                  } else {
                     table = upperNow?1254:1202;
                  }
               }

               // 65535 is the no-group value, in which case the last character is rewritten
               // unchanged.
               if(keyGroup != 65535) {
                  int groupStart = table + 1 + groupSize * keyGroup;

                  // Table entries equal to 31 are skipped by moving to the next index, wrapping
                  // within the group.
                  for(int pos = groupStart + charIndex - 1; (ch = Platform.readShort(pos)) == 31; pos = groupStart + charIndex - 1) {
                     charIndex = charIndex % groupSize + 1;
                  }

                  // A space under option 64 or a digit under option 32 falls back to the group's
                  // first entry.
                  if(ch == 32 && (this.getInt(3) & 64) != 0 || ch >= 48 && ch <= 57 && (this.getInt(3) & 32) != 0) {
                     ch = Platform.readShort(groupStart);
                     charIndex = 1;
                  }
               } else {
                  ch = Platform.readShort(textId + length - 1);
               }
            }
         }
      } else if(charIndex != 0 && ticks > multiTapTimeout || numeric) {
         charIndex = 0;
         committed = true;
      }

      // A commit grows the text by one, and the limit is checked against that new length.
      int newLength = length + (committed?1:0);
      if(ch != -1) {
         if(newLength <= maxLength || ch == 0) {
            // Appending writes at the current end and puts a 0 after it; replacing overwrites the
            // last character.
            Platform.writeByte(textId + length + (appendNew?0:-1), (char)ch);
            if(appendNew) {
               Platform.writeByte(textId + length + 1, 0);
            }

            this.markDirty();
         }

         // Any produced character resets the idle count, even when the limit blocked the write.
         ticks = 0;
      }

      // State is saved only on this path; the early return above leaves it unchanged.
      this.setInt(0, (committed?1048576:0) | keyGroup << 4 | charIndex);
      this.setInt(1, ticks);
   }

   /**
    * Fills the inner box's area with the border color from slot 3, then fills with the color from
    * slot 0, inset on every side by the border width from slot 2 and rounded when the radius in
    * slot 1 is positive. Example: an inner box of 60 by 20 with border 2 gets a fill of 56 by 16
    * at offset 2,2. The child paints last, over both fills.
    */
   private final void paintRoundRect(Graphics g) {
      int savedColor = g.getColor();
      int radius = this.getInt(1);
      int border;
      if((border = this.getInt(2)) > 0) {
         g.setColor(this.getInt(3));
         if(radius > 0) {
            g.fillRoundRect(this.posX + this.marginLeft, this.posY + this.marginTop, this.firstChild.width, this.firstChild.height, radius, radius);
         } else {
            g.fillRect(this.posX + this.marginLeft, this.posY + this.marginTop, this.firstChild.width, this.firstChild.height);
         }
      }

      g.setColor(this.getInt(0));
      if(radius > 0) {
         g.fillRoundRect(this.posX + this.marginLeft + border, this.posY + this.marginTop + border, this.firstChild.width - (border << 1), this.firstChild.height - (border << 1), radius, radius);
      } else {
         g.fillRect(this.posX + this.marginLeft + border, this.posY + this.marginTop + border, this.firstChild.width - (border << 1), this.firstChild.height - (border << 1));
      }

      g.setColor(savedColor);
      this.firstChild.paint(g);
   }

   public static final LayoutNode createTextField(LayoutNode parent, int fontId, int textId, int maxLength, int options) {
      // A wrapper around a single-line label whose text editText edits in place.
      LayoutNode field = create(13, parent, 7, 0, 1048576);
      setLocked(field);
      LayoutNode label;
      (label = setCached(createText(field, textId, 0))).setFont(fontId);
      // Starting state is group 65535, index 0 and the committed bit clear; the other slots follow
      // editText's layout, with blink period 0 so the caret always shows.
      field.setInt(0, 1048560);
      field.setInt(2, maxLength);
      field.setInt(3, options);
      field.setInt(4, 65280);
      field.setInt(5, 0);
      field.setInt(6, 0);
      // The label became the field's first child while childHost was still the field, and only now
      // is childHost pointed at the label.
      field.childHost = label;
      clearLocked(field);
      return field;
   }

   private void layoutFrame(int phase) {
      switch(phase) {
      case 1:
         // The minimum size is two tile widths on both axes, and the frame grows to the child's
         // outer size.
         this.width = this.height = (short)(2 * ((AnimatedSprite)this.getObject(0)).getWidth());
         this.firstChild.layout(1);
         this.width = (short)Math.max(this.width, this.firstChild.getOuterWidth());
         this.height = (short)Math.max(this.height, this.firstChild.getOuterHeight());
         return;
      case 2:
         // Phase 2 offers at least the parent's content size whatever the stretch, so stretching
         // children fill the parent; afterwards the frame shrinks back to the larger of the
         // minimum and the child's outer size. It reads parent, so a frame needs one.
         this.assignedWidth = (short)Math.max(this.width, this.parent.width);
         this.assignedHeight = (short)Math.max(this.height, this.parent.height);
         this.width = this.assignedWidth;
         this.height = this.assignedHeight;
         this.propagateSizes();
         short minSize = (short)(2 * ((AnimatedSprite)this.getObject(0)).getWidth());
         this.width = (short)Math.max(minSize, this.firstChild.getOuterWidth());
         this.height = (short)Math.max(minSize, this.firstChild.getOuterHeight());
         return;
      case 3:
         // Column and row counts round down: width 50 with 16-pixel tiles gives 3.
         int cell = ((AnimatedSprite)this.getObject(0)).getHeight();
         int cols = this.width / cell;
         int rows = this.height / cell;
         this.setInt(0, cols);
         this.setInt(1, rows);
         this.setInt(2, cell);
         this.propagatePlacement();
      default:
      }
   }
}
