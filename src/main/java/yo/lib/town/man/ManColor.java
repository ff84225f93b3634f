/*
 * Holds colour palettes, as 0xRRGGBB ints, for dressing and tinting men: skin, hair, hats,
 * clothing, umbrellas and more. Where an array is drawn from uniformly, repeated entries weight
 * the draw toward that colour.
 */
package yo.lib.town.man;

public class ManColor {

/**
 * Package-private shades, visible only inside this package.
 */
static final int BLACK = 0x303030;
static final int WHITE = 0xeeeeee;

public final static int SKIN_BLACK = 0x555555;
public final static int SKIN_WHITE = 0xffffff;

public final static int[] SKIN_TONES = {
	SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, 
	SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, SKIN_WHITE, 
	SKIN_WHITE, SKIN_WHITE, SKIN_BLACK 
};


/**
 * Public and not final, so other code can reassign it at run time.
 */
public static int DEFAULT_SKIN_COLOR = 0xdda460;

/**
 * 26 entries; 0x2b241c appears 7 times, so a uniform draw picks it with chance 7/26, about 27%.
 */
public final static int[] HAIR = { 
	0x2b241c, 0x2b241c, 0x2b241c, 0x2b241c, 0x2b241c, 0x2b241c, 0x2b241c,
	0xe6ddbd, 0xe6ddbd, 0xe6ddbd, 0xe6ddbd, 0xe6ddbd, 0xe6ddbd, 0x84632d,
	0x84632d, 0x84632d, 0x84632d, 0x84632d, 0xcbccc3, 0xcbccc3, 
	0xaeafa7, 0x7c3d00, 0xa96c31, 0xa96c31, 0xec8838, 0xec8838
};

/**
 * Same value as the 0xcbccc3 entries in HAIR, and like DEFAULT_SKIN_COLOR it is not final.
 */
public static int HAIR_GRAY = 0xcbccc3;

public final static int[] BUSINESS_HAT = { 
	0x303030, 0x303030, 0x303030, 0x303030, 0x555555, 0x555555,
	0x888888, 0x888888, 0x745d38, 0x97753e, 0xada18e
};

public final static int[] BASEBALL_CAP = {
	0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0x505050, 0x818080,
	0x705943, 0x4f874c, 0x6b8e47, 0x2f3e70, 0x4369a2, 0x920a10,
	0xc4a56f, 0xe4d361, 0xd38a56
};

public final static int[] USHANKA = { 
	0xeeeeee, 0x38545e, 0x464d5b, 0x818282, 0x414141, 0x6f5448
};

public final static int[] COAT = { 
	0x303030, 0x303030, 0x303030, 0x303030, 0x555555, 0x555555,
	0x888888, 0x888888, 0x425042, 0x495d7a, 0x745d38, 0x97753e, 0xada18e
};

public final static int[] SUMMER_COSTUME = { 0xffffff, 0xada18e };

public final static int[] BOW_TIE = { 0x303030, 0xf43939 };

public final static int[] SCARF = { 	
	0xe0e0e0, 0x505050, 0xd38a56,
	0x3b5188, 0x4f6c4e
};

public final static int[] PANTS = { 
	0x555555, 0x555555, 0x555555, 0x555555,
	0x765220, 0x3a4254, 0x435461, 0x536472
};

public final static int[] SOCKS = { 
	0x101010, 0x101010, 0xeeeeee, 0xeeeeee, 0xeeeeee, 
	0xeeeeee, 0xd5bc91, 0xd5bc91
};

/**
 * A single entry, so any draw from it yields 0x101010.
 */
public final static int[] BUSINESS_SHOES = { 0x101010 };

public final static int[] SNEAKERS = { 
	0xe0e0e0, 0x505050, 0xd38a56,
	0x3b5188,
	0x4f6c4e
};

public final static int[] UMBRELLA = { 0x1b622f, 0x444d80, 0x414141, 0x6c4410 };

public final static int[] MILITARY = { 0x91835a, 0x667869, 0x68623c, 0x48503a };

public final static int[] BUBBA_TSHIRT = { 0xeeeeee };
public final static int[] BUBBA_STRIPES = { 0x525c99, 0x2f3e70, 0x7aa4be, 0x2c5e7c, 0xe28787 };

}
