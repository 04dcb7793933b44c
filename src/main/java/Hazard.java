/*
 * Models one horizontal strip of a level, chosen by an integer type: sliding slots that wrap
 * around, bouncing balls, jittering saws, bobbing multi-segment platforms, timed spike pads, cloud
 * platforms with gems, doors or items, and two-frame flying sprites. A setup method (setupKind,
 * setupRoute or setupPlatform) fills shared per-slot arrays whose meaning differs by type, with
 * positions kept in eighths of a pixel. tick then advances that state once per frame. paint,
 * paintTop and paintFront draw three layers from it, and hit, wrapPosition, drift, findSpawn and
 * spawnPoint let the screen query or change it. A setup method must run before tick, paint or hit,
 * since they index the arrays it allocates. An optional linked type-14 hazard made by setupNext is
 * ticked, hit-tested, sped up and front-painted together with its owner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A hazard or platform strip in the game level screen.
public class Hazard
{
    // Fields.
    private Game2 game;
    private GameLevelScreen screen;
    /**
     * Counts calls to tick; paintFront reads its low three bits to alternate the two type-14
     * sprite frames.
     */
    private int frame;
    
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Selects every behaviour below; setup, tick, paint and hit each switch on it, and a type with
     * no case in a given switch does nothing there.
     */
    private int type;
    
    /**
     * Number of slots and the bound for indexing the per-slot arrays; type 0 has none and type 13
     * has exactly one.
     */
    private int count;
    /**
     * Per-tick horizontal step in eighths of a pixel, halved while slowed; type 9 and the cloud
     * types keep it at zero.
     */
    private int speed;
    /**
     * Added to speed on each speedUp call.
     */
    private int accel;
    /**
     * Left edge of each slot relative to originX, in eighths of a pixel; every reader shifts right
     * by 3 to get pixels, so a value of 80 means 10 pixels.
     */
    private int[] positions;
    /**
     * Slot width in pixels, used by hit tests and for centring; for the cloud types it ends up as
     * the width of images[1], after the slots have been spaced using images[0].
     */
    private int tileWidth;
    
    /**
     * Per-slot marker whose meaning depends on type: a consumed slot for types 1, 2, 5 and 14, a
     * raised spike for type 9, a slot touched since the last tick for types 11 to 13, and a slot
     * that paint decorates and tick animates for types 4 and 10.
     */
    private boolean[] used;
    /**
     * For type 10, true means the door is open, because the caller's values are inverted on setup;
     * for types 11 and 12, true means the slot still holds its item.
     */
    private boolean[] flags;
    /**
     * Cloud-type slots marked false are drawn as plain filler, and hit returns 0 for them.
     */
    private boolean[] solid;
    /**
     * When true, slots move rightwards with growing positions instead of leftwards; it also
     * selects which end the type-1 pieces and type-14 sprite frames use.
     */
    private boolean reversed;
    /**
     * Per-slot counter whose use depends on type: bounce height for type 2, vertical jitter for
     * type 5, hops left for types 4 and 10, the initial timer values for type 9, and for types 11
     * and 12 a 1 where the slot started with an item.
     */
    private int[] counts;
    /**
     * Per-slot value whose use depends on type: vertical velocity for type 2, horizontal jitter
     * for type 5, the hop countdown for types 4 and 10, and the raised duration for type 9.
     */
    private int[] delays;
    /**
     * Full raised-plus-lowered cycle length for each type-9 slot.
     */
    private int[] periods;
    /**
     * Countdown for each type-9 slot until it next toggles between raised and lowered.
     */
    private int[] timers;
    
    /**
     * Image set loaded by the setup method; the index layout differs by type, so paint code must
     * read the indices that match the type that loaded them.
     */
    private Image[] images;
    /**
     * Copied from tick's argument for the moving types; it halves the step in advance and
     * wrapPosition and the value returned by drift.
     */
    private boolean slowed;
    /**
     * Copied from tick; for types 3, 6 and 7 it makes paint and hit treat the platform as one body
     * segment longer.
     */
    private boolean widened;
    /**
     * When set, the ground-drawing types paint a second strip under each ground tile.
     */
    private boolean doubled;
    /**
     * Set only by activate; it switches types 4 and 10 from independent random hops to a staggered
     * wave.
     */
    private boolean active;
    /**
     * Set by setupKind for type 1 and by reset, and cleared by a beam hit; paintTop draws the end
     * pieces only while it is true.
     */
    private boolean fresh;
    /**
     * Vertical offset in pixels, set by tick; only types 3, 6, 7 and 8 make it non-zero, and paint
     * subtracts it from their y.
     */
    private int offset;
    
    /**
     * Optional type-14 hazard owned by this one; it stays null unless setupNext is called.
     */
    private Hazard next;
    
    // Constructor.
    public Hazard(Game2 game, GameLevelScreen screen)
    {
        this.game = game;
        this.screen = screen;
        
        // Every per-slot array starts null, so a setup method must run before tick, paint or hit
        // touch the slots.
        this.images = null;
        this.slowed = false;
        this.widened = false;
        this.positions = null;
        this.used = null;
        this.counts = null;
        this.delays = null;
        this.timers = null;
        this.flags = null;
        this.solid = null;
        this.periods = null;
        this.next = null;
        this.doubled = false;
        this.active = false;
        
        this.frame = 0;
    }
    
    //=====================================================================
    
    // Configures the hazard type and size.
    public void setupRoute(int type, int x, int y, int width, int height, 
        int theme, int[] xs, int[] startTimes, int[] onTimes, int[] periods)
    {
        // Only type 9 gets images and slots here; for any other type this method just records the
        // type and bounds.
        this.type = type;
        this.originX = x;
        this.originY = y;
        this.height = height;
        this.width = width;
        
        // Picks one of two ground image sets from the theme's parity; Java's % keeps the sign, so
        // a negative odd theme would give -1 here.
        int variant = theme % 2;
        
        switch (this.type)
        {
            case 9:
                // Each spike slot is as wide as the strip is tall, and paint fits three pads into
                // that square.
                this.tileWidth = this.height;
                this.speed = 0;
                
                // The caller's arrays are kept by reference, not copied. So xs must already be in
                // eighths of a pixel, and startTimes, onTimes and periods must be at least as long
                // as xs.
                this.positions = xs;
                this.count = this.positions.length;
                this.counts = startTimes;
                this.delays = onTimes;
                this.periods = periods;
                // Each timer starts at its entry in startTimes, so each slot's cycle can begin at a
                // different point in its phase.
                this.timers = new int[this.count];
                for (int i = 0; i < this.count; i++)
                    this.timers[i] = this.counts[i];
                // Every spike starts lowered, so the first toggle raises it.
                this.used = new boolean[this.count];
                
                // For type 9: indices 0 to 2 cycle along the ground, 3 is drawn above each pad
                // while raised, 4 is the pad itself and 5 is the strip for doubled drawing.
                this.images = new Image[6];
                this.images[0] = this.game.loadImage("FG" + variant + "_0");
                this.images[1] = this.game.loadImage("FG" + variant + "_1");
                this.images[2] = this.game.loadImage("FG" + variant + "_2");
                this.images[3] = this.game.loadImage("FSPIKE");
                this.images[4] = this.game.loadImage("FSH");
                this.images[5] = this.game.loadImage("FGS");
                
                this.speed = 0;
                this.reversed = false;
                
                return;
        }
    }
    
    //=====================================================================
    
    // Configures the platform properties of types 4, 10, 11 and 12.
    public void setupPlatform(int type, int x, int y, int width, int height,
        int theme, boolean[] solid, boolean[] flags)
    {
        // Any other type returns without changing anything, so the previous setup stays in place.
        switch (type)
        {
            case 4:
            case 10:
            case 11:
            case 12:
                this.type = type;
                this.originX = x;
                this.originY = y;
                this.height = height;
                this.width = width;
                
                // Index 0 sets the slot spacing and the cloud body, 1 is the flat base, 2 the gem,
                // 3 and 4 the small and large shadows under it, 5 the shadow strip, 6 the filler
                // and 7 the optional door or item.
                this.images = new Image[8];
                this.images[0] = this.game.loadImage("FNT");
                this.images[1] = this.game.loadImage("FNU" + (theme & 1));
                this.images[2] = this.game.loadImage("FPF");
                this.images[5] = this.game.loadImage("FGS");
                this.images[6] = this.game.loadImage("FNE");
                this.images[3] = this.game.loadImage("FPSS");
                this.images[4] = this.game.loadImage("FPSB");
                if (this.type == 11 || this.type == 12)
                {
                    this.images[7] = this.game.loadImage("PILL");
                    // Copies flags, so later changes made by hit do not reach the caller's array.
                    this.flags = new boolean[flags.length];
                    for (int i = 0; i < flags.length; i++)
                        this.flags[i] = flags[i];
                    // Records which slots began with an item; paint uses this to keep showing the
                    // item on a slot touched this tick whose flag hit has just cleared.
                    this.counts = new int[flags.length];
                    for (int i = 0; i < flags.length; i++)
                    {
                        if (flags[i])
                            this.counts[i] = 1;
                        else
                            this.counts[i] = 0;
                    }
                }
                else if (this.type == 10)
                {
                    this.images[7] = this.game.loadImage("FDOOR");
                    // Inverted here so that true means open; paint draws the door while the flag
                    // is false, and hit opens it by setting the flag true.
                    this.flags = new boolean[flags.length];
                    for (int i = 0; i < flags.length; i++)
                        this.flags[i] = !flags[i];
                }
                else
                    this.images[7] = null;
                // solid is kept by reference and its length sets the slot count, so the flags
                // passed for types 10 to 12 must be at least as long.
                this.solid = solid;
                
                this.count = this.solid.length;
                this.positions = new int[this.count];
                this.tileWidth = this.images[0].getWidth();
                this.used = new boolean[this.count];
                this.speed = 0;
                this.reversed = false;
                
                if (this.type == 4 || this.type == 10)
                {
                    // Each slot gets its own random wait before hopping and a random number of
                    // hops; tick counts these down only for slots marked used.
                    this.delays = new int[this.count];
                    this.counts = new int[this.count];
                    for (int i = 0; i < this.count; i++)
                    {
                        this.delays[i] = 
                            150 + this.game.random(150);
                        this.counts[i] = 1 + this.game.random(4);
                    }
                }
                
                // Centres the row of slots. With width 200, three slots and a 40-pixel images[0],
                // startX is (200 - 80) / 2 = 60, and with a 32-pixel images[1] the slots land at
                // 56, 96 and 136 pixels.
                int startX = 
                    ((width - (this.count - 1) * this.tileWidth) >> 1);
                
                for (int i = 0; i < this.count; i++)
                {
                    // Shifts each slot left by half the difference between the body and base
                    // widths so the narrower base sits centred in its spacing, then converts to
                    // eighths.
                    this.positions[i] =
                        (startX - ((this.tileWidth - 
                        this.images[1].getWidth()) >> 1)) << 3;
                    startX += this.tileWidth;
                    this.used[i] = false;
                }
                
                // Type 13 starts with its only slot used.
                if (type == 13)
                    this.used[0] = true;
                
                // This must come after the spacing loop: from here on tileWidth is the base width,
                // which hit tests and the gem and shadow centring in paint rely on.
                this.tileWidth = this.images[1].getWidth();
        
                return;
        }
    }
    
    //=====================================================================
    
    // Configures the hazard type and size.
    public void setupKind(int type, int x, int y, int width, int height,
        int theme, int platforms, int speed, int accel, boolean reversed)
    {
        this.type = type;
        this.originX = x;
        this.originY = y;
        this.height = height;
        this.width = width;
        
        int variant = theme % 2;
        
        switch (this.type)
        {
            // Type 0 has no slots: count is zero, so the slot loops in hit and paint do nothing
            // and hit returns -1.
            case 0:
                this.count = 0;
                this.positions = null;
                
                this.images = new Image[6];
                this.images[0] = this.game.loadImage("FG" + variant + "_0");
                this.images[1] = this.game.loadImage("FG" + variant + "_1");
                this.images[2] = this.game.loadImage("FG" + variant + "_2");
                this.images[3] = this.game.loadImage("FWL");
                this.images[4] = this.game.loadImage("FWR");
                this.images[5] = this.game.loadImage("FGS");

                return;
            case 1:
                // Indices 3 and 4 are the end pieces drawn by paintTop, with 4 also used as the
                // slot image once fresh is cleared; 5 and 6 are extra pieces drawn in paint, 8 and
                // 9 are the slot images for each direction and 10 is the doubled strip.
                this.images = new Image[11];
                this.images[0] = this.game.loadImage("FG" + variant + "_0");
                this.images[1] = this.game.loadImage("FG" + variant + "_1");
                this.images[2] = this.game.loadImage("FG" + variant + "_2");
                this.images[3] = this.game.loadImage("FWL");
                this.images[4] = this.game.loadImage("FWR");
                this.images[5] = this.game.loadImage("FHL");
                this.images[6] = this.game.loadImage("FHR");
                this.images[8] = this.game.loadImage("FAL");
                this.images[9] = this.game.loadImage("FAR");
                this.images[10] = this.game.loadImage("FGS");
                
                this.count = platforms;
                this.positions = new int[this.count];
                this.used = new boolean[this.count];
                // fresh starts true, so paintTop draws the end pieces until a beam hit clears it.
                this.fresh = true;
                // The hit width comes from images[8], the slot image used when not reversed.
                this.tileWidth = this.images[8].getWidth();
                
                this.speed = speed;
                this.accel = accel;
                this.reversed = reversed;
                
                // delays is allocated but stays zero for type 1; advance changes it only for types
                // 2 and 5.
                this.delays = new int[this.count];
                for (int i = 0; i < this.count; i++)
                    this.delays[i] = 0;
                
                // Slots are spread over twice the strip width, matching advance's wrap range of
                // -width/2 to 1.5 times the width. With width 120 and 4 slots unit is 60, giving
                // 60, 120, 180 and 240 pixels, or 180, 120, 60 and 0 when reversed. platforms must
                // not be zero, since it is the divisor.
                int unit = (width << 1) / this.count;
                
                // Reversed fills index 0 at the right end, so for this type the slot order runs
                // right to left.
                if (this.reversed)
                {
                    int xFinish = (width << 1) - unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xFinish << 3;
                        xFinish -= unit;
                    }
                }
                else
                {
                    int xStart = unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xStart << 3;
                        xStart += unit;
                    }
                }
                
                return;
            case 2:
            case 5:
                // Both types use six images with the moving sprite at 3. For type 5, index 4 is
                // the mid-height band and 5 the doubled strip; for type 2, index 4 is the doubled
                // strip and 5 the marker under each ball.
                if (this.type == 5)
                    this.images = new Image[6];
                else
                    this.images = new Image[6];
                this.images[0] = this.game.loadImage("FG" + variant + "_0");
                this.images[1] = this.game.loadImage("FG" + variant + "_1");
                this.images[2] = this.game.loadImage("FG" + variant + "_2");
                if (this.type == 5)
                {
                    this.images[3] = this.game.loadImage("FSAW");
                    this.images[4] = this.game.loadImage("FPH");
                    this.images[5] = this.game.loadImage("FGS");
                }
                else
                {
                    this.images[3] = this.game.loadImage("FBALL");
                    this.images[5] = this.game.loadImage("FBALLS");
                    this.images[4] = this.game.loadImage("FGS");
                }
                
                this.count = platforms;
                this.positions = new int[this.count];
                this.used = new boolean[this.count];
                // The hit width is the width of the ball or saw image.
                this.tileWidth = this.images[3].getWidth();
                
                this.speed = speed;
                this.accel = accel;
                this.reversed = reversed;
                
                if (this.type == 2)
                {
                    this.delays = new int[this.count];
                    this.counts = new int[this.count];
                    for (int i = 0; i < this.count; i++)
                    {
                        // The starting upward speed is seven eighths of the horizontal speed,
                        // computed as (7 * speed) >> 3, so a speed of 16 gives 14.
                        this.delays[i] = 7 * this.speed >> 3;
                        // Each ball starts at its own random bounce height, in sixteenths of a
                        // pixel as paintTop reads it.
                        this.counts[i] = this.game.random(160);
                    }
                }
                else
                {
                    // Type 5 jitter starts at zero, and advance rerolls it every tick.
                    this.delays = new int[this.count];
                    this.counts = new int[this.count];
                    for (int i = 0; i < this.count; i++)
                    {
                        this.delays[i] = 0;
                        this.counts[i] = 0;
                    }
                }
                
                // Same spacing over twice the width as type 1, again with platforms as the
                // divisor.
                unit = (width << 1) / this.count;
                
                if (this.reversed)
                {
                    int xFinish = (width << 1) - unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xFinish << 3;
                        xFinish -= unit;
                    }
                }
                else
                {
                    int xStart = unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xStart << 3;
                        xStart += unit;
                    }
                }
                
                return;
            case 3:
            case 6:
            case 7:
            case 8:
                // Index 0 is the left body segment, 1 the middle, 2 the right, and 3 the image
                // that drawRun stretches across the gaps.
                this.images = new Image[4];
                this.images[0] = this.game.loadImage("FB" + variant + "_0");
                this.images[1] = this.game.loadImage("FB" + variant + "_1");
                this.images[2] = this.game.loadImage("FB" + variant + "_2");
                this.images[3] = this.game.loadImage("BOPB");
                
                // used is not allocated for these types; hit returns for them before any used
                // lookup, and paint never reads it for them.
                this.count = platforms;
                this.positions = new int[this.count];
                
                // Platform length in middle-segment widths: 1 for type 7, 2 for type 6, 3 for type
                // 3 and 4 for type 8, the same order in which widening steps a platform up in
                // paint.
                if (this.type == 6)
                    this.tileWidth = 2 * this.images[1].getWidth();
                else if (this.type == 7)
                    this.tileWidth = 1 * this.images[1].getWidth();
                else if (this.type == 8)
                    this.tileWidth = 4 * this.images[1].getWidth();
                else
                    this.tileWidth = 3 * this.images[1].getWidth();
                
                this.speed = speed;
                this.accel = accel;
                this.reversed = reversed;
                
                unit = (width << 1) / this.count;
                
                // Unlike the other sliding types, the reversed placement here fills from the last
                // index down, so positions rise with the index in both directions; paint relies on
                // this when it joins each slot to the next with drawRun.
                if (this.reversed)
                {
                    int xFinish = (width << 1) - unit;
                    for (int i = this.count - 1; i >= 0; i--)
                    {
                        this.positions[i] = xFinish << 3;
                        xFinish -= unit;
                    }
                }
                else
                {
                    int xStart = unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xStart << 3;
                        xStart += unit;
                    }
                }
                
                return;
            case 13:
                // Type 13 uses the same cloud image layout as setupPlatform, with no door or item
                // at index 7.
                this.images = new Image[8];
                this.images[0] = this.game.loadImage("FNT");
                this.images[1] = this.game.loadImage("FNU" + variant);
                this.images[2] = this.game.loadImage("FPF");
                this.images[5] = this.game.loadImage("FGS");
                this.images[6] = this.game.loadImage("FNE");
                this.images[7] = null;
                this.images[3] = this.game.loadImage("FPSS");
                this.images[4] = this.game.loadImage("FPSB");
                
                // count is always 1 here, because this case runs only for type 13.
                if (this.type == 13)
                    this.count = 1;
                else
                    this.count = platforms;
                
                this.positions = new int[this.count];
                this.tileWidth = this.images[0].getWidth();
                this.used = new boolean[this.count];
                this.speed = 0;
                this.accel = 0;
                this.reversed = false;
                
                // With one slot the spacing term vanishes, so startX is half the width.
                int startX = ((width - (this.count - 1) * this.tileWidth) >> 1);
                
                for (int i = 0; i < this.count; i++)
                {
                    this.positions[i] =
                        (startX - ((this.tileWidth - 
                        this.images[1].getWidth()) >> 1)) << 3;
                    startX += this.tileWidth;
                    this.used[i] = false;
                }
                
                // Type 13 has a single used, solid slot.
                if (type == 13)
                {
                    this.used[0] = true;
                    // Type 13 builds its own solid array instead of taking one, and flags and
                    // counts stay null; paint and hit read those only for types 10, 11 and 12.
                    this.solid = new boolean[this.count];
                    this.solid[0] = true;
                }
                
                this.tileWidth = this.images[1].getWidth();
        
                return;
            case 14:
                // Frames 0 and 1 are used when not reversed and 2 and 3 when reversed; paintFront
                // alternates each pair.
                this.images = new Image[4];
                this.images[0] = this.game.loadImage("BATL1");
                this.images[1] = this.game.loadImage("BATL2");
                this.images[2] = this.game.loadImage("BATR1");
                this.images[3] = this.game.loadImage("BATR2");
                
                this.count = platforms;
                this.positions = new int[this.count];
                this.used = new boolean[this.count];
                
                this.speed = speed;
                this.accel = accel;
                this.reversed = reversed;
                
                this.tileWidth = this.images[0].getWidth();
                
                // Same spacing as type 1; this case is reached through setupNext.
                unit = (width << 1) / this.count;
                
                if (this.reversed)
                {
                    int xFinish = (width << 1) - unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xFinish << 3;
                        xFinish -= unit;
                    }
                }
                else
                {
                    int xStart = unit;
                    for (int i = 0; i < this.count; i++)
                    {
                        this.positions[i] = xStart << 3;
                        xStart += unit;
                    }
                }
                
                return;
        }
    }
    
    //=====================================================================
    
    // Sets up a linked type 14 hazard that is updated and painted along 
    // with this one.
    public void setupNext(int originX, int originY, int width, int height,
        int platforms, int speed, int accel, boolean reversed)
    {
        // An existing linked hazard is reconfigured in place rather than replaced, so repeated
        // calls keep a single instance.
        if (this.next == null)
            this.next = new Hazard(this.game, this.screen);
        
        // Theme 0 is passed because type 14 loads no themed images.
        this.next.setupKind(14, originX, originY, width, height, 0, 
            platforms, speed, accel, reversed);
    }
    
    //=====================================================================
    
    // Updates the hazard for one frame of simulation.
    public void tick(boolean slowed, boolean widened, int angle)
    {
        // frame advances for every type, but only paintFront reads it.
        this.frame++;
        
        // The linked hazard is ticked first with angle 0; type 14 does not read angle.
        if (this.next != null)
            this.next.tick(slowed, widened, 0);
        
        switch (this.type)
        {
            case 0:
                this.offset = 0;
                return;
            case 1:
            case 2:
            case 5:
            case 14:
                // These four types slide along the strip; slowed and widened are latched here for
                // advance and for later paint, hit, wrapPosition and drift calls.
                this.offset = 0;
                this.slowed = slowed;
                this.widened = widened;
                this.advance();
                return;
            case 3:
            case 6:
            case 7:
            case 8:
                // The amplitude is height/4 - height/8. For example, a height of 64 gives 16 - 8 =
                // 8, and the offset is (sine(angle) * 8 >> 8) - 8. The minus 8 shifts the whole
                // range upward.
                this.offset = 
                    ((Game2.sin(angle) * ((this.height >> 2) - 
                    (this.height >> 3))) >> 8) - ((this.height >> 2) - 
                    (this.height >> 3));
                // Only the bobbing types depend on angle; the caller's angle sets this tick's
                // offset before the platforms slide.
                this.slowed = slowed;
                this.widened = widened;
                this.advance();
                return;
            case 4:
            case 10:
                // Both branches touch only slots marked used. Each such slot counts its delay
                // down, and once it passes -10 the hop is over, so the slot either hops again at
                // once or, with no hops left, waits for its next turn.
                if (this.active)
                {
                    for (int i = 0; i < this.used.length; i++)
                    {
                        if (this.used[i])
                        {
                            // paint draws the gem raised while delay runs from -1 to -10, peaking
                            // at -5, so a hop lasts ten ticks after the countdown passes zero.
                            if (--this.delays[i] < -10)
                            {
                                if (--this.counts[i] > 0)
                                    this.delays[i] = 0;
                                else
                                {
                                    // Only the last slot restarts the wave: every slot gets one
                                    // hop and a delay staggered by index, as in activate. With 4
                                    // slots, 150 / 4 is 37, so the delays are 0, 9, 18 and 27.
                                    if (i == this.used.length - 1)
                                    {
                                        for (int j = 0; j < this.used.length; j++)
                                        {
                                            this.counts[j] = 1;
                                            this.delays[j] = 
                                                (((150 / this.used.length) * 
                                                j) >> 2);
                                        }
                                    }
                                    else
                                    {
                                        // Other slots park with counts -1 and a delay of 2400 <<
                                        // 4, which is 38400 ticks, so they stay idle until the
                                        // last slot resets them.
                                        this.counts[i] = -1;
                                        this.delays[i] = 2400 << 4;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < this.used.length; i++)
                    {
                        if (this.used[i])
                        {
                            if (--this.delays[i] < -10)
                            {
                                if (--this.counts[i] > 0)
                                    this.delays[i] = 0;
                                else
                                {
                                    // Inactive slots pick a new random number of hops and a random
                                    // wait before the next set.
                                    this.counts[i] = 1 + this.game.random(4);
                                    this.delays[i] = 
                                        150 + this.game.random(150);
                                }
                            }
                        }
                    }
                }
                return;
            case 9:
                this.offset = 0;
                this.slowed = slowed;
                this.widened = widened;
                // Each spike toggles when its timer drops below zero, one tick after the timer
                // reaches zero. With onTimes 30 and period 100, a raised spike lowers after 31
                // ticks and then stays down for 71.
                for (int i = 0; i < this.count; i++)
                {
                    if (--this.timers[i] < 0)
                    {
                        if (this.used[i])
                        {
                            this.used[i] = false;
                            this.timers[i] = this.periods[i] - this.delays[i];
                        }
                        else
                        {
                            this.used[i] = true;
                            this.timers[i] = this.delays[i];
                        }
                    }
                }
                return;
            case 11:
            case 12:
            case 13:
                this.offset = 0;
                // For these types used only records contacts made by hit since the previous tick,
                // so paint shows the touched decoration only until the next tick clears it.
                if (this.used != null)
                {
                    for (int i = 0; i < this.used.length; i++)
                        this.used[i] = false;
                }
                return;
        }
    }
    
    //=====================================================================
    
    // Paints the hazard.
    public void paint(Graphics g, int dx, int dy, int viewWidth, int viewHeight,
        boolean fillGaps, boolean force)
    {
        // Converts the strip origin to screen space using the camera offset.
        int x = this.originX + dx;
        int y = this.originY + dy;
        
        // Skips drawing when the strip lies wholly above the view, or starts more than one and a
        // half strip heights below the view's bottom.
        if (y + this.height < 0 || 
            y > viewHeight + this.height + (this.height >> 1))
            return;
        
        int drawType = this.type;
        
        // space is the pixel length of a sliding platform body, taken from tileWidth and grown by
        // one segment when widened.
        int space = this.tileWidth;
        
        // When widened, types 7, 6 and 3 are drawn one segment wider.
        if (this.widened)
        {
            // Widening steps each platform up one length: type 7 is drawn as 6, 6 as 3 and 3 as 8,
            // while type 8 stays as it is.
            if (drawType == 7)
            {
                drawType = 6;
                space += this.images[0].getWidth();
            }
            else if (drawType == 6)
            {
                drawType = 3;
                space += this.images[0].getWidth();
            }
            else if (drawType == 3)
            {
                drawType = 8;
                space += this.images[0].getWidth();
            }
        }
        
        int curX;
        int curY;
        
        // The cases switch on the possibly widened draw type, but the checks inside them still
        // read the real type.
        switch (drawType)
        {
            case 0:
            case 1:
                Image groundTile = this.images[0];
                Image groundShadow;
                
                // Types 0 and 1 keep the doubled strip at different indices.
                if (this.type == 0)
                    groundShadow = this.images[5];
                else
                    groundShadow = this.images[10];
                Image img2 = this.images[4];
                
                // Draws one more tile than fits, so the cycle of images 0, 1 and 2 covers the
                // whole width even when it is not a multiple of the tile width.
                int count = (this.width / groundTile.getWidth()) + 1;
                int index = 0;
                curX = x;
                for (int i = 0; i < count; i++)
                {
                    Image img = this.images[index];
                    g.drawImage(img, curX, y, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    if (this.doubled)
                    {
                        curY = y + img.getHeight();
                        g.drawImage(groundShadow, curX, curY, Graphics.TOP | 
                            Graphics.LEFT);
                    }
                    
                    curX += img.getWidth();
                    if (++index >= 3)
                        index = 0;
                }
            
                switch (this.type)
                {
                    case 1:
                        Image img;
                        
                        // Once fresh is cleared, the slots use images[4] and this branch sets no
                        // clip.
                        if (!this.fresh)
                        {
                            img = this.images[4];
                        } 
                        else if (this.reversed)
                        {
                            img = this.images[6];
                            g.drawImage(img, x + img2.getWidth(), y, 
                                Graphics.TOP | 
                                Graphics.LEFT);
                            img = this.images[9];
                            int inset = this.images[4].getWidth() + 
                                (this.images[6].getWidth() >> 1);
                            // Clips the slot images to the part of the strip right of the inset,
                            // so slots are hidden until they pass the left-hand piece.
                            g.setClip(x + inset, y, this.width - inset, 
                                this.height);
                        }
                        else
                        {
                            img = this.images[4];
                            g.drawImage(this.images[5], 
                                (x + this.width - img.getWidth()) - 
                                    this.images[5].getWidth(), 
                                y, Graphics.TOP | 
                                    Graphics.LEFT);
                            img = this.images[8];
                            int inset = this.images[4].getWidth() + 
                                (this.images[6].getWidth() >> 1);
                            // Mirrors the reversed case: slots are clipped off before the
                            // right-hand inset.
                            g.setClip(x, y, this.width - inset, this.height);
                        }
                        // Slots are centred vertically in the strip, and only slots not yet used
                        // are drawn.
                        curY = y + ((this.height - img.getHeight()) >> 1);
                        for (int i = 0; i < this.count; i++)
                        {
                            if (!this.used[i])
                            {
                                curX = x + (this.positions[i] >> 3);
                                g.drawImage(img, curX, curY, 
                                    Graphics.TOP | 
                                        Graphics.LEFT);
                            }
                        }
                        return;
                }
                return;
            case 2:
                groundTile = this.images[0];
                img2 = this.images[4];
                
                count = (this.width / groundTile.getWidth()) + 1;
                index = 0;
                curX = x;
                for (int i = 0; i < count; i++)
                {
                    Image img = this.images[index];
                    g.drawImage(img, curX, y, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    if (this.doubled)
                    {
                        curY = y + img.getHeight();
                        g.drawImage(img2, curX, curY, Graphics.TOP | 
                            Graphics.LEFT);
                    }
                    
                    curX += img.getWidth();
                    if (++index >= 3)
                        index = 0;
                }

                Image sawImg = this.images[3];
                Image fireball = this.images[5];
                // Centres images[5] on the line where the ball's bottom edge sits when paintTop
                // draws it at zero bounce height.
                curY = y + ((this.height - sawImg.getHeight()) >> 1)
                    - (sawImg.getHeight() >> 2)
                    + sawImg.getHeight()
                    - (fireball.getHeight() >> 1);
                // Centres the marker horizontally within the ball's width.
                int inset = (this.tileWidth - fireball.getWidth()) >> 1;
                for (int i = 0; i < this.count; i++)
                {
                    if (!this.used[i])
                    {
                        curX = x + (this.positions[i] >> 3) + inset;
                        g.drawImage(fireball, curX, curY, Graphics.TOP | 
                            Graphics.LEFT);
                    }
                }
                return;
            case 3:
            case 6:
            case 8:
            // tip is this tick's vertical offset; both the body and the gap runs are shifted by
            // minus it.
            int tip = this.getOffset();
            Image gapImg = this.images[3];

            // Paint the runs between neighbouring platforms.
            if (fillGaps)
            {
                // Joins the right end of each platform to the left end of the next. The last one
                // joins back to the first, which normally lies to its left, so drawRun splits that
                // run around the wrap.
                curX = 0;
                for (int i = 0; i < this.count; i++)
                {
                    if (curX >= this.count)
                        curX = 0;
                    int following = curX + 1;
                    if (following >= this.count)
                        following = 0;
                    this.drawRun(g, x, y, (this.positions[curX] >> 3) + 
                        this.tileWidth, this.positions[following] >> 3, gapImg,
                        tip, true);
                    curX++;
                }
            }

            // fireball here holds the body segment image, starting with the left piece.
            fireball = this.images[0];
            // Determine how many body parts to paint at once.
            count = space / fireball.getWidth();
            
            // Paint each platform segment by segment.
            int bodyY = y + ((this.height - fireball.getHeight()) >> 1) - tip;
            // For each platform the first segment is images[0], the second switches to images[1]
            // and later middle ones keep it, and the last is images[2]; three segments give 0, 1,
            // 2, and a single segment draws only images[2].
            for (int i = 0; i < this.count; i++)
            {
                curX = x + (this.positions[i] >> 3);
                for (int j = 0; j < count; j++)
                {
                    if (j == count - 1)
                        fireball = this.images[2];
                    else if (j == 1)
                        fireball = this.images[1];
                    
                    // Once the platform has dropped by an eighth of the strip height or more, the
                    // bottom two rows are clipped off; the clip also keeps drawing inside the
                    // strip's width.
                    if (tip > -(this.height >> 3))
                        g.setClip(x, bodyY, this.width, fireball.getHeight());
                    else
                        g.setClip(x, bodyY, this.width, fireball.getHeight() - 2);
                    g.drawImage(fireball, curX, bodyY, Graphics.TOP | 
                        Graphics.LEFT);
                    curX += fireball.getWidth();
                }
                
                // Resets to the left piece for the next platform.
                fireball = this.images[0];
            }
            return;
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
                Image cloudCenter = this.images[0];
                Image baseImg = this.images[1];
                Image gemImg = this.images[2];
                Image cloudShadow = this.images[5];
                Image itemImg = this.images[7];
                Image fillImg = this.images[6];
                Image smallShadow = this.images[3];
                Image bigShadow = this.images[4];

                // Horizontal shift that centres the wider cloud body over the base; with a
                // 40-pixel body and a 32-pixel base it is 4.
                int bias = (cloudCenter.getWidth() - baseImg.getWidth()) >> 1;

                for (int i = 0; i < this.count; i++)
                {
                    int botY;
                    int topY;

                    if (!this.solid[i])
                    {
                        // Not solid: draw the edge pieces in the slot instead.

                        botY = (y + this.height) - fillImg.getHeight();
                        // The filler is stacked twice, one body height apart, in place of the
                        // base.
                        g.drawImage(fillImg, (x + (this.positions[i] >> 3)) - bias, 
                            botY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(fillImg, (x + (this.positions[i] >> 3)) - bias, 
                            botY - cloudCenter.getHeight(), Graphics.TOP | 
                            Graphics.LEFT);
                    }
                    else
                    {
                        // force skips the base, door, item, gem and shadows, leaving only the
                        // cloud body and filler.
                        if (!force)
                        {
                            // Draw the normal flat base.

                            topY = (y + this.height) - baseImg.getHeight();
                            g.drawImage(baseImg, x + (this.positions[i] >> 3),
                                topY, Graphics.TOP | Graphics.LEFT);

                            // For type 10, draw the door while its flag is 
                            // unset.

                            if (this.type == 10)
                            {
                                if (!this.flags[i])
                                {
                                    g.drawImage(itemImg, (x + (this.positions[i] >> 3)) - 
                                        ((itemImg.getWidth() - baseImg.getWidth()) >> 1) - 1, 
                                        (y + this.height) - itemImg.getHeight(), 
                                        Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            else if ((this.type == 11 || this.type == 12) 
                                && this.flags[i])
                            {
                                // Draw the item while its flag is set.

                                g.drawImage(itemImg, (x + (this.positions[i] >> 3)) - 
                                    ((itemImg.getWidth() - baseImg.getWidth()) >> 1), 
                                    (y + this.height) - itemImg.getHeight(), 
                                    Graphics.TOP | Graphics.LEFT);
                            }

                            // The decorations below appear only on slots marked used.
                            if (this.used[i])
                            {
                                if ((this.type == 11 || this.type == 12) 
                                    && !this.flags[i] && this.counts[i] == 1)
                                {
                                    g.drawImage(itemImg, (x + (this.positions[i] >> 3)) - 
                                        ((itemImg.getWidth() - baseImg.getWidth()) >> 1),
                                        (y + this.height) - itemImg.getHeight(), 
                                        Graphics.TOP | Graphics.LEFT);
                                }
                                
                                topY = y + this.height - gemImg.getHeight() - 
                                                (gemImg.getHeight() >> 3);

                                int gemY = y + this.height - gemImg.getHeight() - 
                                                (gemImg.getHeight() >> 3);

                                // Types 11, 12 and 13 always use the large shadow; types 4 and 10
                                // switch to the small one while the gem is raised.
                                if (this.type != 4 && this.type != 10)
                                {
                                    g.drawImage(bigShadow, 
                                        (x + (this.positions[i] >> 3)) 
                                            + ((this.tileWidth - bigShadow.getWidth()) >> 1),
                                        gemY + gemImg.getHeight() - (bigShadow.getHeight() >> 1),
                                        Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    // The raise is counted in sixteenths of the gem height. Delays
                                    // -1 to -5 lift it 1 to 5 steps and -6 to -10 lower it through
                                    // 4 to 0, so a 32-pixel gem, with 2-pixel steps, peaks 10
                                    // pixels up at -5.
                                    if (this.delays[i] < 0)
                                    {
                                        // Raise the gem while the delay is 
                                        // negative.

                                        if (this.delays[i] < -5)
                                            topY -= ((gemImg.getHeight() >> 4) * 5) - 
                                                ((gemImg.getHeight() >> 4) 
                                                * (-(5 + this.delays[i])));
                                        else
                                            topY -= (gemImg.getHeight() >> 4) * (-this.delays[i]);

                                        g.drawImage(smallShadow, (x + (this.positions[i] >> 3)) 
                                            + ((this.tileWidth - smallShadow.getWidth()) >> 1),
                                            gemY + gemImg.getHeight() - (smallShadow.getHeight() >> 1),
                                            Graphics.TOP | Graphics.LEFT);
                                    }
                                    else
                                    {
                                        g.drawImage(bigShadow, 
                                            (x + (this.positions[i] >> 3)) 
                                            + ((this.tileWidth - bigShadow.getWidth()) >> 1),
                                            gemY + gemImg.getHeight() - (bigShadow.getHeight() >> 1),
                                            Graphics.TOP | Graphics.LEFT);
                                    }
                                }

                                // Draw the gem above the base.

                                int gemX = (x + (this.positions[i] >> 3)) 
                                    + ((this.tileWidth - gemImg.getWidth()) >> 1);

                                g.drawImage(gemImg, gemX, topY, Graphics.TOP |
                                    Graphics.LEFT);
                            }
                        }

                        // Draw the denser body of the cloud.

                        botY = (y + this.height) - cloudCenter.getHeight();
                        g.drawImage(cloudCenter, (x + (this.positions[i] >> 3)) - bias,
                            botY, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(fillImg, (x + (this.positions[i] >> 3)) - bias,
                            botY - cloudCenter.getHeight(), Graphics.TOP | 
                            Graphics.LEFT);
                    }

                    // botY is set on both branches above, so two shadow strips are placed side by
                    // side one body height below it.
                    if (!force)
                    {
                        botY = botY + cloudCenter.getHeight();
                        g.drawImage(cloudShadow, (x + (this.positions[i] >> 3)) - bias,
                            botY, Graphics.TOP | Graphics.LEFT); 
                        g.drawImage(cloudShadow, ((x + (this.positions[i] >> 3)) - bias) + 
                            cloudShadow.getWidth(), botY, 
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Fill the space left of the first slot.

                bias = (y + this.height) - fillImg.getHeight();

                // bias now holds the filler row's y. Enough filler tiles are stepped left from the
                // first slot to pass the screen's left edge: with the slot at x 100 and a 24-pixel
                // filler that is 100 / 24 + 1 = 5 tiles.
                int startX = x + (this.positions[0] >> 3);
                int iterations = (startX / fillImg.getWidth()) + 1;
                curX = startX;
                for (int i = 0; i < iterations; i++)
                {
                    curX -= fillImg.getWidth();
                    g.drawImage(fillImg, curX, bias, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(fillImg, curX, bias - fillImg.getHeight(), 
                        Graphics.TOP | Graphics.LEFT);
                    if (!force)
                    {
                        g.drawImage(cloudShadow, curX, bias + fillImg.getHeight(), 
                            Graphics.TOP | Graphics.LEFT); 
                        g.drawImage(cloudShadow, curX + cloudShadow.getWidth(), 
                            bias + fillImg.getHeight(), 
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Fill the space right of the last slot.

                startX = x + (this.positions[this.count - 1] >> 3) + this.tileWidth;
                // Tiles rightwards from the end of the last slot, with the tile count taken from
                // that x in the same way as on the left.
                iterations = (startX / fillImg.getWidth()) + 1;
                curX = startX;
                for (int i = 0; i < iterations; i++)
                {
                    g.drawImage(fillImg, curX, bias, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(fillImg, curX, bias - fillImg.getHeight(), 
                        Graphics.TOP | Graphics.LEFT);
                    if (!force)
                    {
                        g.drawImage(cloudShadow, curX, bias + fillImg.getHeight(), 
                            Graphics.TOP | Graphics.LEFT); 
                        g.drawImage(cloudShadow, curX + cloudShadow.getWidth(), 
                            bias + fillImg.getHeight(), 
                            Graphics.TOP | Graphics.LEFT);
                    }
                    curX += fillImg.getWidth();
                }

                return;
            case 5:
                groundTile = this.images[0];
                Image platformImage = this.images[4];
                Image paddleImg = this.images[5];
                
                count = (this.width / groundTile.getWidth()) + 1;
                index = 0;
                curX = x;
                for (int i = 0; i < count; i++)
                {
                    Image img = this.images[index];
                    g.drawImage(img, curX, y, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    // Each ground tile also gets images[4] centred vertically in the strip, drawn
                    // after the tile so it sits over it.
                    curY = y + ((this.height - platformImage.getHeight()) >> 1);
                    g.drawImage(platformImage, curX, curY, 
                        Graphics.TOP | Graphics.LEFT);
                    
                    if (this.doubled)
                    {
                        curY = y + img.getHeight();
                        g.drawImage(paddleImg, curX, curY, Graphics.TOP | 
                            Graphics.LEFT);
                    }
                    
                    curX += img.getWidth();
                    if (++index >= 3)
                        index = 0;
                }

                sawImg = this.images[3];
                curY = y + (this.height >> 1) - sawImg.getHeight();
                // Clips the saws to a band one saw tall across the full game width, so the
                // vertical jitter added below is trimmed to that band.
                g.setClip(0, curY, game.W, sawImg.getHeight());
                for (int i = 0; i < this.count; i++)
                {
                    if (this.used[i])
                        continue;

                    // delays and counts hold this tick's random jitter from advance, added to x
                    // and y.
                    curX = x + (this.positions[i] >> 3) + this.delays[i];
                    g.drawImage(sawImg, curX, curY + this.counts[i], 
                        Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 7:
                tip = this.getOffset();
                gapImg = this.images[3];
                
                // Paint the runs between neighbouring platforms.
                if (fillGaps)
                {
                    curX = 0;
                    for (int i = 0; i < this.count; i++)
                    {
                        if (curX >= this.count)
                            curX = 0;
                        int following = curX + 1;
                        if (following >= this.count)
                            following = 0;
                        this.drawRun(g, x, y, (this.positions[curX] >> 3) + this.tileWidth, 
                            this.positions[following] >> 3, gapImg, tip, true);
                        curX++;
                    }
                }
                
                // Type 7 is one segment long, so its single body is drawn twice from the same x:
                // the left half of images[0] and the right half of images[2], each clipped to its
                // half.
                Image rockBody = this.images[0];
                final int bodyHeight = rockBody.getHeight();
                // The body is centred in the strip and shifted by minus tip, as in the longer
                // types.
                bodyY = y + ((this.height - bodyHeight) >> 1) - tip;
                final int bodyWidth = rockBody.getWidth();
                for (int i = 0; i < this.count; i++)
                {
                    curX = x + (this.positions[i] >> 3);
                    
                    // Paint the left side of the rock.
                    if (tip > -(this.height >> 3))
                        g.setClip(curX, bodyY, bodyWidth >> 1, bodyHeight);
                    else
                        g.setClip(curX, bodyY, bodyWidth >> 1, bodyHeight - 2);
                    g.drawImage(rockBody, curX, bodyY, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    // Paint the right side of the rock.
                    rockBody = this.images[2];
                    if (tip > -(this.height >> 3))
                        g.setClip(curX + (bodyWidth >> 1), bodyY, bodyWidth >> 1, bodyHeight);
                    else
                        g.setClip(curX + (bodyWidth >> 1), bodyY, bodyWidth >> 1, bodyHeight - 2);
                    g.drawImage(rockBody, curX, bodyY, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    rockBody = this.images[0];
                }
                return;
            case 9:
                Image borderCenter = this.images[0];
                Image border = this.images[5];
                count = (this.width / borderCenter.getWidth()) + 1;
                index = 0;
                curX = x;
                for (int i = 0; i < count; i++)
                {
                    Image img = this.images[index];
                    g.drawImage(img, curX, y, Graphics.TOP | 
                        Graphics.LEFT);
                    
                    if (this.doubled)
                    {
                        curY = y + img.getHeight();
                        g.drawImage(border, curX, curY, Graphics.TOP | 
                            Graphics.LEFT);
                    }
                    
                    curX += img.getWidth();
                    if (++index >= 3)
                        index = 0;
                }
            
                int localY;
                int rowY;
                int localX;
                Image platForm = this.images[4];
                Image needleImg = this.images[3];
                for (int i = 0; i < this.count; i++)
                {
                    // Draws three pads per slot in a triangle: the first centred at a third of the
                    // height, then one left-aligned and one right-aligned at two thirds. With
                    // tileWidth 48 and a 16-pixel pad, the pads start at x 16, 0 and 32.
                    localY = this.height / 3;
                    rowY = localY - (platForm.getHeight() >> 1);
                    localX = (this.tileWidth - platForm.getWidth()) >> 1;
                    for (int j = 0; j < 3; j++)
                    {
                        // Each pad is clipped to the strip, and the needle below sets its own clip
                        // to exactly its image.
                        g.setClip(x, y, this.width, this.height);
                        g.drawImage(platForm, (x + (this.positions[i] >> 3)) + localX,
                            y + rowY, Graphics.TOP | Graphics.LEFT);
                        
                        if (this.used[i])
                        {
                            // The needle stands on the pad, with its bottom at the pad's vertical
                            // middle, centred across it.
                            int needleY = rowY - needleImg.getHeight() + 
                                (platForm.getHeight() >> 1);
                            int needleX = localX + ((platForm.getWidth() - 
                                needleImg.getWidth()) >> 1);

                            g.setClip(x + needleX + (this.positions[i] >> 3), 
                                y + needleY, needleImg.getWidth(), needleImg.getHeight());
                            g.drawImage(needleImg, x + needleX + (this.positions[i] >> 3), 
                                y + needleY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (j == 0)
                        {
                            localX = 0;
                            rowY = ((localY * 2) - (platForm.getHeight() >> 1));
                            // From here localY is reused as the step between the left and right
                            // pads.
                            localY = this.tileWidth - platForm.getWidth();
                        }
                        else
                            localX += localY;
                    }
                }
                return;
        }
    }
    
    //=====================================================================
    
    // Paints the layer drawn over everything: the wall ends and the bouncing balls.
    public void paintTop(Graphics g, int dx, int dy, int viewWidth, int viewHeight)
    {
        int x = this.originX + dx;
        int y = this.originY + dy;
        
        if (y + this.height < 0 || 
            y > viewHeight + this.height + (this.height >> 1))
            return;
        
        int space;
        Image img;
        
        switch (this.type)
        {
            case 0:
            case 1:
                // The end pieces are drawn only while fresh; a beam hit clears it for types 0 and
                // 1, and reset sets it again.
                if (this.fresh)
                {
                    // Both pieces sit on the strip's bottom edge, one at its left end and one at
                    // its right end.
                    img = this.images[3];
                    space = y + this.height - img.getHeight();
                    g.drawImage(img, x, space, Graphics.TOP | 
                        Graphics.LEFT);
                    img = this.images[4];
                    space = (x + this.width) - img.getWidth();
                    int steadyY = y + this.height - img.getHeight();
                    g.drawImage(img, space, steadyY, Graphics.TOP | 
                        Graphics.LEFT);
                }
                return;
            case 2:
                Image ballImg = this.images[3];

                // Determine the Y position of the ball sprites, before their 
                // bounce height is applied.
                final int ballHeight = ballImg.getHeight();
                int ballY = y + ((this.height - ballHeight) >> 1) - (ballHeight >> 2);
                
                for (int i = 0; i < this.count; i++)
                {
                    if (this.used[i])
                        continue;
                    
                    int curX = x + (this.positions[i] >> 3);
                    // counts holds the bounce height in sixteenths of a pixel, so a count of 160
                    // lifts the ball 10 pixels.
                    int localY = ballY - (this.counts[i] >> 4);
                    g.drawImage(ballImg, curX, localY, Graphics.TOP | 
                        Graphics.LEFT);
                }
                return;
        }
    }
    
    //=====================================================================
    
    // Paints the front layer and then the linked hazard.
    public void paintFront(Graphics g, int dx, int dy, int viewWidth, int viewHeight)
    {
        int x = this.originX + dx;
        int y = this.originY + dy;
        
        if (y + this.height < 0 || 
            y > viewHeight + this.height + (this.height >> 1))
            return;
        
        int imageIndex;
        switch (this.type)
        {
            case 14:
                if (!this.reversed)
                {
                    // frame & 7 cycles from 0 to 7; values 5 to 7 pick the first frame and 0 to 4
                    // the second, so the sprite changes twice every eight ticks.
                    if ((this.frame & 7) > 4)
                        imageIndex = 0; // Left.
                    else
                        imageIndex = 1; // Also left.
                }
                else
                {
                    if ((this.frame & 7) > 4)
                        imageIndex = 2; // Right.
                    else
                        imageIndex = 3; // Also right.
                }
                final Image missile = this.images[imageIndex];
                final int spriteHeight = missile.getHeight();
                // The sprites are centred vertically and raised by a quarter of their height, the
                // same placement paintTop uses for the balls.
                int spriteY = y + ((this.height - spriteHeight) >> 1) - (spriteHeight >> 2);
                for (int i = 0; i < this.count; i++)
                {
                    if (this.used[i])
                        continue;

                    int curX = x + (this.positions[i] >> 3);
                    g.drawImage(missile, curX, spriteY, Graphics.TOP | 
                        Graphics.LEFT);
                }
                break;
        }

        // Unlike paint and paintTop, this layer also draws the linked hazard, after this one so it
        // sits in front; the culling test above also skips it whenever this strip is out of view.
        if (this.next != null)
            this.next.paintFront(g, dx, dy, viewWidth, viewHeight);
    }
    
    //=====================================================================
    
    // Removes any references to image resources this instance holds onto.
    public void release()
    {
        // After this every slot array is null, so tick, paint and hit must not run again until a
        // setup method has been called.
        this.images = null;
        this.positions = null;
        this.used = null;
        this.counts = null;
        this.delays = null;
        this.timers = null;
        this.flags = null;
        this.solid = null;
        this.periods = null;
        this.next = null;
    }
    
    //=====================================================================
    
    // Changes the position of all the platforms.
    private void advance()
    {
        // Ball physics: counts is the height and delays the vertical velocity, with gravity of one
        // per tick. On landing the height clamps to 0 and a downward velocity rebounds at about
        // three quarters: -8 becomes -(-8 >> 2) * 3 = 6.
        if (this.type == 2)
        {
            for (int i = 0; i < this.count; i++)
            {
                this.counts[i] += this.delays[i];
                this.delays[i]--;
                
                if (this.counts[i] < 0)
                {
                    this.counts[i] = 0;
                    if (this.delays[i] < 0)
                        this.delays[i] = -(this.delays[i] >> 2) * 3;
                }
            }
        }
        else if (this.type == 5)
        {
            // Saws get a new random horizontal and vertical jitter every tick.
            for (int i = 0; i < this.count; i++)
            {
                this.delays[i] = this.game.random(2);
                this.counts[i] = this.game.random(2);
            }
        }
        
        if (this.reversed)
        {
            for (int i = 0; i < this.count; i++)
            {
                // Slowed movement runs at half speed. The same halving must stay in step with
                // wrapPosition() and drift().
                if (this.slowed)
                    this.positions[i] += this.speed >> 1;
                else
                    this.positions[i] += this.speed;
                // The wrap range is -width/2 to 1.5 times the width in pixels: passing the right
                // limit sends the slot back to -(width << 2) eighths, which is -width/2 pixels.
                if ((this.positions[i] >> 3) > this.width + (this.width >> 1))
                {
                    this.positions[i] = -(this.width << 2);
                    // A wrapped ball comes back with a new random upward speed and height.
                    if (this.type == 2)
                    {
                        this.delays[i] = 1 + this.game.random(7);
                        this.counts[i] = this.game.random(160);
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < this.count; i++)
            {
                if (this.slowed)
                    this.positions[i] -= this.speed >> 1;
                else
                    this.positions[i] -= this.speed;
                // Leftward slots re-enter at 1.5 times the width. With width 160 the limit is -80
                // pixels and the slot jumps to 240 pixels, which is 1920 in eighths.
                if ((this.positions[i] >> 3) < -(this.width >> 1))
                {
                    this.positions[i] = (this.width + (this.width >> 1)) << 3;
                    if (this.type == 2)
                    {
                        this.delays[i] = 1 + this.game.random(7);
                        this.counts[i] = this.game.random(160);
                    }
                }
            }
        }
    }
    
    //=====================================================================
    
    // Tests a hit at the given position and returns the result code.
    public int hit(int x, boolean change, boolean beam)
    {
        // x is compared directly with positions, so it must be in eighths of a pixel relative to
        // originX. -1 means no hit or an already used slot, and 5 means the linked hazard was hit;
        // the other codes are set per type below.
        int hitWidth = this.tileWidth;
        
        // beam treats every slot as in range and forces change, so for the sliding types it uses
        // up every unused slot, with a puff at each, instead of stopping at the first.
        if (beam)
        {
            change = true;
            if (this.type == 0 && this.fresh)
            {
                this.screen.addPuff(this.originX + this.images[3].getWidth(), 
                    this.originY + (this.height >> 1));
                this.screen.addPuff((this.originX + this.width) - 
                    this.images[3].getWidth(), this.originY + (this.height >> 1));
                this.fresh = false;
            }
        }
        
        // Widened types 3, 6 and 7 are hit-tested one body segment longer, in step with paint;
        // type 8 is not extended.
        if (this.widened && (this.type == 7 || this.type == 6 || 
            this.type == 3))
            hitWidth += this.images[0].getWidth();
        
        // The linked hazard is tested first, without beam and with the same change flag; any
        // result other than -1 ends the test with 5 before this strip's slots are checked.
        if (this.next != null)
        {
            if (this.next.hit(x, change, false) != -1)
                return 5;
        }
        
        int opened;
        for (int i = 0; i < count; i++)
        {
            // The hit span lies strictly between the slot's left edge and that edge plus hitWidth;
            // with a position of 800 and a hitWidth of 16, x must be from 801 to 927 in eighths.
            if ((x > this.positions[i] && x < this.positions[i] + 
                (hitWidth << 3)) || beam)
            {
                switch (this.type)
                {
                    case 1:
                    case 2:
                    case 5:
                    case 14:
                        // For type 1, the first beam puts a puff at the left end when reversed and
                        // at the right end otherwise, then clears fresh so paintTop drops the end
                        // pieces.
                        if (this.type == 1 && beam && this.fresh)
                        {
                            if (this.reversed)
                                this.screen.addPuff(this.originX + 
                                    this.images[3].getWidth(), this.originY + 
                                    (this.height >> 1));
                            else
                                this.screen.addPuff((this.originX + width) - 
                                    this.images[3].getWidth(), this.originY + 
                                    (this.height >> 1));
                            
                            this.fresh = false;
                        }

                        // A part that has already been used does not count 
                        // as a hit.
                        if (this.used[i])
                        {
                            // Outside a beam the first overlapped slot decides: a used one gives
                            // -1, and an unused one gives 1 after being marked used, but only when
                            // change is set.
                            if (!beam)
                                return -1;
                        }
                        else
                        {
                            if (change)
                                this.used[i] = true;
                            if (!beam)
                                return 1;
                            
                            this.screen.addPuff((this.positions[i] >> 3) + 
                                (this.tileWidth >> 1), this.originY + 
                                (this.height >> 1));
                        }

                        break;
                    // A platform under x gives -1; if no platform overlaps, the loop falls through
                    // to the 1 below.
                    case 3:
                    case 6:
                    case 7:
                        return -1;
                    case 8:
                        return -1;
                    case 4:
                        // Type 4: the first touch of a solid slot marks it used, shows a 250 popup
                        // and returns 2; later touches and filler slots return 0.
                        if (this.solid[i])
                        {
                            if (this.used[i])
                                return 0;
                            
                            this.screen.addPopup((this.positions[i] >> 3) + 
                                (this.tileWidth >> 1), this.originY + 
                                (this.height >> 1), 250);
                            this.used[i] = true;
                            
                            return 2;
                        }
                        
                        return 0;
                    case 9:
                        // A raised spike returns 1 and a lowered one -1.
                        if (this.used[i])
                            return 1;
                        
                        return -1;
                    case 10:
                        // A door slot already marked used, or a filler slot, returns 0.
                        if (!this.used[i])
                        {
                            if (this.solid[i])
                            {
                                opened = 0;
                                // While the player is carrying, a shut door opens on touch, using up
                                // one key, and 4 is returned. An already open door returns 2.
                                if ((this.screen.isCarrying()) && 
                                    (!this.flags[i]))
                                {
                                    this.flags[i] = true;
                                    opened = 1;
                                    // keyCount is decremented here, so the screen's count drops by
                                    // one for each door opened this way.
                                    this.screen.keyCount--;
                                }
                                if (this.flags[i])
                                {
                                    this.used[i] = true;
                                    if (opened != 0)
                                        return 4;
                                    
                                    return 2;
                                }
                                
                                return 0;
                            }

                            return 0;
                        }

                        return 0;
                    case 11:
                    case 12:
                        // Types 11 and 12: a solid slot is marked used until the next tick; a slot
                        // still holding its item gives it up and returns 3, otherwise it returns
                        // 2.
                        if (!this.solid[i])
                            return 0;
                        
                        this.used[i] = true;
                        if (this.flags[i])
                        {
                            this.flags[i] = false;
                            return 3;
                        }
                        
                        return 2;
                    case 13:
                        // The single slot of type 13 always gives 2 when touched.
                        this.used[i] = true;
                        return 2;
                }
            }
        }
        
        // Reached when no slot overlapped, or for types 1, 2, 5 and 14 after a beam: types 3, 6,
        // 7, 8 and 13 give 1, the cloud types 4, 10, 11 and 12 give 0, and every other type gives
        // -1.
        switch (this.type)
        {
            case 3:
            case 6:
            case 7:
            case 8:
            case 13:
                return 1;
            case 4:
            case 10:
            case 11:
	    case 12:
                return 0;
        }
        
        return -1;
    }
    
    //=====================================================================
    
    // Moves a position along with the platforms, wrapping at the edges.
    public int wrapPosition(int x)
    {
        // Only the sliding platform types move a carried position; every other type returns x
        // unchanged.
        if (this.type != 8 && this.type != 3 && this.type != 6 && 
            this.type != 7)
            return x;
        
        // Uses the same step and wrap limits as advance, so a position riding a platform stays in
        // step with it, wrapping at -width/2 and at 1.5 times the width in pixels.
        if (this.slowed)
        {
            if (this.reversed)
            {
                int newX = x + (this.speed >> 1);
                if ((newX >> 3) > this.width + (this.width >> 1))
                    newX = -(this.width << 2);
                return newX;
            }
            else
            {
                int newX = x - (this.speed >> 1);
                if ((newX >> 3) < -(this.width >> 1))
                    newX = (this.width + (this.width >> 1)) << 3;
                return newX;
            }
        }
        
        if (this.reversed)
        {
            int newX = x + this.speed;
            if ((newX >> 3) > this.width + (this.width >> 1))
                newX = -(this.width << 2);
            return newX;
        }
        
        x -= this.speed;
        
        if ((x >> 3) < -(this.width >> 1))
            x = (this.width + (this.width >> 1)) << 3;
        
        return x;
    }
    
    //=====================================================================
    
    // Returns the horizontal movement of the platforms per frame.
    public int drift()
    {
        // Only types 3, 6 and 7 report movement; every other type, type 8 included, returns 0.
        if (this.type != 3 && this.type != 6 && this.type != 7)
            return 0;
        
        // The result is in eighths of a pixel per tick, signed by direction: with speed 12 and no
        // reversal it is -12, or -6 while slowed.
        if (this.slowed)
        {
            if (this.reversed)
                return this.speed >> 1;
            else
                return -(this.speed >> 1);
        }
        
        if (this.reversed)
            return this.speed;
        
        return -this.speed;
    }
    
    //=====================================================================
    
    // Picks a position on a visible platform.
    public int findSpawn()
    {
        switch (this.type)
        {
            case 1:
            case 2:
            case 5:
                // Scans every slot once, starting at a random one and wrapping, so the choice is
                // random but the search always ends.
                int start = this.game.random(this.count);
                for (int i = 0; i < this.count; i++)
                {
                    if (start >= this.count)
                        start = 0;
                    
                    // Return a platform if it is currently visible.
                    if ((this.positions[start] >> 3) > 0 && 
                        (this.positions[start] >> 3) < this.width)
                    {
                        // For a slot whose left edge lies strictly inside the strip, returns its
                        // trailing edge in eighths of a pixel: the left edge when moving right,
                        // otherwise the right edge.
                        if (this.reversed)
                            return this.positions[start];
                        return this.positions[start] + (this.tileWidth << 3);
                    }
                    
                    start++;
                }
                break;
            case 3:
            case 6:
            case 7:
                start = this.game.random(this.count);
                for (int i = 0; i < this.count; i++)
                {
                    if (start >= this.count)
                        start = 0;

                    // Predict where the platform will be.
                    int ahead;
                    // Predicts the slot's centre 20 ticks ahead at full speed, without slowing or
                    // wrapping. With position 400, speed 8, tileWidth 24 and no reversal, that is
                    // 400 - 160 + 96 = 336 eighths.
                    if (this.reversed)
                        ahead = this.positions[start] + (this.speed * 20) + 
                            ((this.tileWidth >> 1) << 3);
                    else
                        ahead = this.positions[start] - (this.speed * 20) + 
                            ((this.tileWidth >> 1) << 3);

                    // Return it if it lies within the strip.
                    if (ahead > 0 && ahead < (this.width << 3))
                        return ahead;

                    start++;
                }
                break;
            case 9:
                // Type 9 ignores its slots and returns a random point that starts an eighth of the
                // width in and is spread over three quarters of it, in eighths; with width 160
                // that is (20 + random(120)) << 3.
                return ((this.width >> 3) + 
                    this.game.random(this.width - (this.width >> 2))) << 3;
        }
        
        // -1 means no suitable slot was found, or the type has no case here.
        return -1;
    }
    
    //=====================================================================
    
    // Finds a spawning place.
    public int spawnPoint()
    {
        int platform;
        switch (this.type)
        {
            case 1:
            case 2:
            case 5:
            case 9:
                // The same random strip point as type 9 in findSpawn, used here for types 1, 2 and
                // 5 as well.
                return ((this.width >> 3) + 
                    this.game.random(this.width - (this.width >> 2))) << 3;
            case 3:
            case 6:
            case 7:
            case 8:
                // Returns the current centre of the first platform, from a random start, whose
                // centre lies inside the strip, or -1 if none does.
                platform = this.game.random(this.count);
                for (int i = 0; i < this.count; i++)
                {
                    if (platform >= this.count)
                        platform = 0;

                    // Test to see if the platform is visible.
                    int middle = this.positions[platform] + ((this.tileWidth >> 1) << 3);
                    if (middle > 0 && middle < (this.width << 3))
                        return middle;

                    platform++;
                }
                break;
        }
        
        return -1;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getOriginY()
    {
        return this.originY;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getOriginX()
    {
        return this.originX;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getHeight()
    {
        return this.height;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getWidth()
    {
        return this.width;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getType()
    {
        return this.type;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public boolean[] getFlags()
    {
        // Returns the live array, not a copy, so the caller's changes reach hit and paint.
        return this.flags;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public int getOffset()
    {
        return this.offset;
    }
    
    //=====================================================================
    
    // Sets whether the shadow strip is drawn under the ground.
    public void setDoubled(boolean on)
    {
        this.doubled = on;
    }
    
    //=====================================================================
    
    // Basic getter method.
    public boolean[] getSolid()
    {
        // Returns the array held by this hazard, which for setupPlatform types is the caller's
        // own.
        return this.solid;
    }
    
    //=====================================================================
    
    // Starts the synchronized cycle of types 4 and 10 if not yet active.
    public void activate()
    {
        // Runs once: later calls see active set and leave the hop state alone. Every slot gets one
        // hop, staggered by index (0, 9, 18 and 27 for four slots), and tick repeats the wave each
        // time the last slot finishes.
        if ((this.type == 10 || this.type == 4) && !this.active)
        {
            this.active = true;
            for (int i = 0; i < this.used.length; i++)
            {
                this.counts[i] = 1;
                this.delays[i] = 
                    ((150 / this.used.length) * i) >> 2;
            }
        }
    }
    
    //=====================================================================
    
    // Applies the acceleration to the speed.
    public void speedUp()
    {
        // accel is added once per call, so the speed grows without limit for as long as speedUp()
        // keeps being called.
        this.speed += this.accel;
        // The linked hazard speeds up by its own accel on the same call.
        if (this.next != null)
            this.next.speedUp();
    }
    
    //=====================================================================
    
    // Checks if hazard is saw-like.
    public boolean isSawLike()
    {
        // Returns true for the sliding platform types 3, 6, 7 and 8 and also for types 15 to 18.
        if (this.type == 3 || this.type == 6 || this.type == 7 || 
            this.type == 8 || this.type == 15 || this.type == 16 || 
            this.type == 17 || this.type == 18)
            return true;
        
        return false;
    }
    
    //=====================================================================
    
    // Reverts the object back to its original state.
    public void reset()
    {
        // Restores fresh for every type, so the end pieces come back; types 1, 2 and 5 also get
        // every slot marked unused again, while positions and speed are kept.
        this.fresh = true;
        
        switch (this.type)
        {
            case 1:
            case 2:
            case 5:
                for (int i = 0; i < this.count; i++)
                    this.used[i] = false;
                return;
        }
    }
    
    //=====================================================================
    
    // Paints a repeating strip of the image between two x positions.
    private void drawRun(Graphics g, int dx, int dy, int start, int finish,
        Image runImg, int delta, boolean loop)
    {
        // If the run wraps past the end, paint it in two parts.
        if (finish <= start && loop)
        {
            // The first part runs from start past the strip's right end, to originX + 2 * width +
            // 1, and the second from originX - width - 1 up to finish. Both pass loop as false, so
            // neither can split again.
            drawRun(g, dx, dy, start, this.originX + (this.width << 1) + 1, 
                runImg, delta, false);
            drawRun(g, dx, dy, this.originX - this.width - 1, finish, runImg, 
                delta, false);
            return;
        }
        
        // start and finish are pixel offsets from dx; a run shorter than a quarter of the image
        // width is dropped, for example anything under 16 pixels with a 64-pixel image.
        int runWidth = finish - start;
        
        // Skip runs that are too short.
        if (runWidth < ((runImg.getWidth() >> 2)))
            return;
        
        // Determine how many segments to paint.
        int segmentWidth = runImg.getWidth() >> 3;
        // Cuts the image into slices one eighth of its width, so it must be at least 8 pixels
        // wide; with a 64-pixel image each slice is 8 pixels and a 40-pixel run needs 5 slices.
        int count = runWidth / segmentWidth;
        
        // Paint the rectangle in as many steps as necessary.
        int localX = dx + start;
        int localY = dy + (((this.height - runImg.getHeight()) >> 1) - delta);
        // The first slice shows the image's left edge; each clip confines drawing to one slice
        // width and the strip height, shifted by delta.
        g.setClip(localX, dy - delta, segmentWidth, this.height); 
        g.drawImage(runImg, localX, localY, Graphics.TOP | 
            Graphics.LEFT);
        localX += segmentWidth;
        // With 5 slices the loop draws slices 1 to 4; the last is pulled back to finish minus two
        // slices, so the tiling meets the closing slice without a gap.
        for (int x = 1; x < count; x++)
        {
            // Make the last slice overlay whatever was painted before.
            if (x == count - 1)
                localX = finish - (segmentWidth << 1);
            
            g.setClip(localX, dy - delta, segmentWidth, this.height); 
            // Draws the image two slices further left, so each middle slice shows the image's
            // third slice, repeated across the run.
            g.drawImage(runImg, localX - (segmentWidth << 1), localY, 
                Graphics.TOP | Graphics.LEFT); 
            localX += segmentWidth;
        }
        
        // Paint the closing slice.
        localX = finish - segmentWidth;
        g.setClip(localX, dy - delta, segmentWidth, this.height); 
        // Aligns the image's right edge with finish, so the closing slice shows its last eighth;
        // the clip set here stays on g after return.
        localX = localX - runImg.getWidth() + segmentWidth;
        g.drawImage(runImg, localX, localY, Graphics.TOP | 
            Graphics.LEFT);
    }
}
