/*
 * Holds int arrays of attribute ids, each read as one set by the attribute lookup, where a value's
 * index in the returned TypedArray is the id's position in its array. The first group writes its
 * ids as literal numbers, so those arrays stay exactly as written whatever the resources become.
 * The second group, and Styleable, instead point at the generated R.styleable arrays, so they
 * follow whatever ids and order the resource build produces.
 */
package ru.pelraro.mailapp;

/**
 * Styleable attribute arrays.
 */
public final class AppResourceIds {

    /**
     * Every literal array here lists its ids in ascending order, and a new id has to go in its
     * ascending position because the Android attribute lookup expects sorted ids. One id can sit
     * in several arrays at different positions, so an index that is valid for one array says
     * nothing about another. For example, 2130968853 is at index 13 in attrsB but at index 3 in
     * attrsF.
     */
    public static final class StyleableAttrs {
        /**
         * A one-element array, so its single id is read back at index 0.
         */
        public static final int[] attrsA = {2130968827};
        /**
         * Holds 29 ids at indexes 0 to 28. Inserting or removing an id shifts the index of every
         * id after it, so each place that reads this array by index has to change along with it.
         */
        public static final int[] attrsB = {2130968637, 2130968639, 2130968640, 2130968728, 2130968729, 2130968730,
                2130968731, 2130968732, 2130968733, 2130968748, 2130968758, 2130968759, 2130968776, 2130968853,
                2130968855, 2130968863, 2130968864, 2130968867, 2130968877, 2130968889, 2130968928, 2130968948,
                2130968971, 2130968975, 2130968976, 2130969056, 2130969059, 2130969108, 2130969119};
        /**
         * Its only id is also the first entry of attrsUpperI and attrsAl, so all three read that
         * attribute at index 0.
         */
        public static final int[] attrsC = {16842931};
        /**
         * Its only id is also index 0 of attrsY, which goes on to read more attributes after it.
         */
        public static final int[] attrsD = {16843071};
        /**
         * Holds no ids, so a lookup made with it has no index to read.
         */
        public static final int[] attrsE = new int[0];
        public static final int[] attrsF = {2130968637, 2130968639, 2130968689, 2130968853, 2130969059, 2130969119};
        public static final int[] attrsG = {2130968793, 2130968878};
        public static final int[] attrsH = {2130968816};
        public static final int[] attrsI = {2130968615, 2130968616, 2130968617};
        public static final int[] attrsJ = {16842950, 16842951, 16842952, 16842953, 16842954, 16842955, 16842956,
                16842957, 16842958, 16842959, 16842994, 2130968670, 2130968919, 2130968920, 2130968944, 2130969021,
                2130969022};
        public static final int[] attrsK = {16842964, 16843919, 16844096, 2130968776, 2130968794};
        public static final int[] attrsL = {2130969034, 2130969035};
        public static final int[] attrsM = {2130968912, 2130968913};
        public static final int[] attrsN = {16843033, 2130969031, 2130969106, 2130969107};
        public static final int[] attrsO = {16843074, 2130969102, 2130969103, 2130969104};
        public static final int[] attrsP = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        public static final int[] attrsQ = {16842804, 2130968632, 2130968633, 2130968634, 2130968635, 2130968636,
                2130968836, 2130969082};
        /**
         * The longest literal array. Its two lower ids take indexes 0 and 1, so the first of the
         * higher ids is at index 2 and every later index is offset by those two.
         */
        public static final int[] attrsR = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579,
                2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,
                2130968588, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
                2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605,
                2130968606, 2130968607, 2130968614, 2130968618, 2130968620, 2130968621, 2130968622, 2130968630,
                2130968651, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968672, 2130968673,
                2130968684, 2130968686, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705,
                2130968706, 2130968707, 2130968708, 2130968710, 2130968740, 2130968756, 2130968757, 2130968761,
                2130968763, 2130968770, 2130968771, 2130968772, 2130968773, 2130968775, 2130968863, 2130968873,
                2130968917, 2130968918, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926,
                2130968927, 2130968960, 2130968961, 2130968962, 2130968970, 2130968972, 2130968989, 2130968990,
                2130968991, 2130968992, 2130969007, 2130969008, 2130969009, 2130969010, 2130969026, 2130969027,
                2130969063, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089,
                2130969090, 2130969092, 2130969094, 2130969121, 2130969122, 2130969123, 2130969124, 2130969137,
                2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
                2130969146};
        public static final int[] attrsS = {2130968644};
        public static final int[] attrsT = {2130968652, 2130968653};
        /**
         * 2130968776 appears here and also in attrsB, attrsK, attrsUpperU, attrsAu and
         * attrsAUpperL, each time at a different index.
         */
        public static final int[] attrsU = {2130968776, 2130968887, 2130968888, 2130968891, 2130968936};
        public static final int[] attrsV = {2130968646, 2130968648, 2130968649};
        public static final int[] attrsW = {2130968845};
        public static final int[] attrsX = {2130968625};
        public static final int[] attrsY = {16843071, 16843072, 2130968677, 2130968678, 2130968679, 2130968680,
                2130968681, 2130968682, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738};
        public static final int[] attrsZ = {16842904, 16842964};
        public static final int[] attrsUpperA = {2130968683};
        public static final int[] attrsUpperB = {2130969001};
        public static final int[] attrsUpperC = {2130968693, 2130968694, 2130968739, 2130968795, 2130968796,
                2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130969003, 2130969004, 2130969045,
                2130969108, 2130969109, 2130969120};
        public static final int[] attrsUpperD = {2130968900, 2130968901};
        public static final int[] attrsUpperE = {16843173, 16843551, 2130968626};
        public static final int[] attrsUpperF = {16843015, 2130968674, 2130968675};
        public static final int[] attrsUpperG = {2130968631, 2130968662, 2130968769, 2130968774, 2130969081};
        public static final int[] attrsUpperH = {2130968892, 2130969044};
        public static final int[] attrsUpperI = {16842931, 2130968897, 2130968898, 2130968899, 2130968905, 2130968907,
                2130968908};
        public static final int[] attrsUpperJ = {2130969096};
        public static final int[] attrsUpperK = {2130968874, 2130968875};
        public static final int[] attrsUpperL = {2130968914, 2130968937, 2130968938};
        public static final int[] attrsUpperM = {2130969036, 2130969037, 2130969038, 2130969039, 2130969040,
                2130969041, 2130969042};
        public static final int[] attrsUpperN = {2130968753};
        public static final int[] attrsUpperO = {2130968655, 2130968656, 2130969093};
        public static final int[] attrsUpperP = {2130968866};
        public static final int[] attrsUpperQ = {2130968628, 2130968629, 2130968643, 2130968695, 2130968767,
                2130968848, 2130969025, 2130969098};
        public static final int[] attrsUpperR = {2130968933, 2130969015};
        public static final int[] attrsUpperS = {2130969043};
        public static final int[] attrsUpperT = {2130968826, 2130968833, 2130969028, 2130969029};
        public static final int[] attrsUpperU = {2130968641, 2130968642, 2130968650, 2130968776, 2130968802,
                2130968808, 2130968809, 2130968810, 2130968811, 2130968813, 2130968817, 2130968818, 2130968819,
                2130968974, 2130968998, 2130969132};
        public static final int[] attrsUpperV = {2130968645};
        public static final int[] attrsUpperW = {2130968803, 2130968804, 2130968805, 2130968806, 2130968807,
                2130968812, 2130968814, 2130968815};
        public static final int[] attrsUpperX = {2130968837, 2130968838, 2130968839, 2130968840, 2130968841,
                2130968842};
        public static final int[] attrsUpperY = {2130968835, 2130968843, 2130968844};
        public static final int[] attrsUpperZ = {2130968861, 2130969095};
        public static final int[] attrsAa = {16843017, 16843264, 2130968846};
        public static final int[] attrsAb = {2130968745, 2130968746, 2130968847};
        public static final int[] attrsAc = {2130968624, 2130968711, 2130968712, 2130968953, 2130968999, 2130969000,
                2130969133};
        public static final int[] attrsAd = {16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002,
                2130968902, 2130968903, 2130968904, 2130968906, 2130968909, 2130968910, 2130968911};
        public static final int[] attrsAe = {2130968750, 2130968752, 2130968857, 2130968858, 2130969095};
        public static final int[] attrsAf = {16842976, 16843049, 16843685, 2130968764};
        public static final int[] attrsAg = {2130968747};
        public static final int[] attrsAh = {2130968696, 2130968697, 2130968698, 2130968699};
        public static final int[] attrsAi = {2130968885};
        public static final int[] attrsAj = {16843101, 2130968661, 2130968663, 2130968676, 2130968865, 2130968939,
                2130968940, 2130968941, 2130968942, 2130968943, 2130968951, 2130968952, 2130969134};
        public static final int[] attrsAk = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968759,
                2130968762, 2130968935, 2130969019};
        public static final int[] attrsAl = {16842931, 16842996, 16842997, 16843137};
        public static final int[] attrsAm = {16843436, 16843437};
        public static final int[] attrsAn = {2130968687, 2130968871, 2130968872};
        public static final int[] attrsAo = {2130968856};
        public static final int[] attrsAp = {16842967, 16842969, 16843121, 16843699, 16843700};
        public static final int[] attrsAq = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        public static final int[] attrsAr = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
                16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968609,
                2130968627, 2130968727, 2130968868, 2130968869, 2130968950, 2130969018, 2130969125};
        public static final int[] attrsAs = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
                2130968973, 2130969054};
        public static final int[] attrsAt = {2130968854};
        public static final int[] attrsAu = {16842964, 16842973, 16843039, 2130968776, 2130968852, 2130968887,
                2130968888, 2130968890, 2130968891, 2130968936};
        public static final int[] attrsAv = {2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130969012,
                2130969013, 2130969014, 2130969023, 2130969135};
        public static final int[] attrsAw = {2130968657, 2130968658, 2130968659, 2130968660, 2130968825, 2130968829,
                2130968830, 2130968831, 2130968832, 2130968834, 2130968851, 2130968876, 2130968934};
        public static final int[] attrsAx = {16843126, 16843465, 2130968954};
        public static final int[] attrsAy = {2130969033};
        public static final int[] attrsAz = {2130968932, 2130968977};
        public static final int[] attrsAUpperA = {16843506, 2130968978, 2130968979, 2130968980, 2130968981,
                2130968982};
        public static final int[] attrsAUpperB = {2130968613, 2130968685, 2130968749, 2130968790, 2130968995};
        public static final int[] attrsAUpperC = {2130968589, 2130968610, 2130968611, 2130968612, 2130968638,
                2130968955, 2130968985, 2130968986, 2130968987, 2130969127};
        public static final int[] attrsAUpperD = {2130968956, 2130968959};
        public static final int[] attrsAUpperE = {16842948, 16842993, 2130968820, 2130968821, 2130968822, 2130968823,
                2130968824, 2130968896, 2130968996, 2130969024, 2130969032};
        public static final int[] attrsAUpperF = {16842927, 16842964, 16843072, 2130968893, 2130968993, 2130968994};
        public static final int[] attrsAUpperG = {2130968879};
        public static final int[] attrsAUpperH = {2130968647};
        public static final int[] attrsAUpperI = {16842970, 16843039, 16843296, 16843364, 2130968688, 2130968725,
                2130968751, 2130968849, 2130968870, 2130968895, 2130968983, 2130968984, 2130969005, 2130969006,
                2130969055, 2130969060, 2130969136};
        public static final int[] attrsAUpperJ = {2130968671, 2130968709, 2130969002};
        public static final int[] attrsAUpperK = {2130968690, 2130968765, 2130968766, 2130968894, 2130968915,
                2130968945, 2130968997, 2130969016, 2130969017, 2130969126};
        public static final int[] attrsAUpperL = {16843039, 2130968776, 2130968930};
        public static final int[] attrsAUpperM = {16842930, 16843126, 16843131, 16843362, 2130968971};
        public static final int[] attrsAUpperN = {16843044, 16843045, 16843074, 2130969020, 2130969030, 2130969061,
                2130969062, 2130969064, 2130969099, 2130969100, 2130969101, 2130969128, 2130969129, 2130969130};
        public static final int[] attrsAUpperO = {16842754, 16842994, 16843087};
        /**
         * Sixteen consecutive ids, so an id's index is its distance from the first one: 2130969072
         * is 7 past 2130969065, so it sits at index 7.
         */
        public static final int[] attrsAUpperP = {2130969065, 2130969066, 2130969067, 2130969068, 2130969069,
                2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077,
                2130969078, 2130969079, 2130969080};
        public static final int[] attrsAUpperQ = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
                16843105, 16843106, 16843107, 16843108, 16843692, 2130968836, 2130969082};
        public static final int[] attrsAUpperR = {16842906, 16843088, 2130968741, 2130968742, 2130968743, 2130968744,
                2130968791, 2130968792, 2130968859, 2130968860, 2130968862, 2130968963, 2130968964, 2130968965,
                2130968966, 2130968967};
        public static final int[] attrsAUpperS = {2130969091};
        public static final int[] attrsAUpperT = {16842927, 16843072, 2130968669, 2130968691, 2130968692, 2130968728,
                2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968928, 2130968929, 2130968931,
                2130968946, 2130968947, 2130968971, 2130969056, 2130969057, 2130969058, 2130969108, 2130969110,
                2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117};
        public static final int[] attrsAUpperU = {2130969131};
        public static final int[] attrsAUpperV = {16842752, 16842970, 2130968957, 2130968958, 2130969097};
        public static final int[] attrsAUpperW = {16842964, 2130968641, 2130968642};
        public static final int[] attrsAUpperX = {16842960, 16842994, 16842995};
        /**
         * Together with attrsUpperZ and attrsBa, this array holds each id from 2130968713 to
         * 2130968724 exactly once. Moving an id between the three arrays changes which array reads
         * it and shifts the indexes in both.
         */
        public static final int[] attrsAUpperY = {2130968713, 2130968715, 2130968716, 2130968720, 2130968721,
                2130968723};
        public static final int[] attrsAUpperZ = {2130968714, 2130968718, 2130968719, 2130968724};
        public static final int[] attrsBa = {2130968717, 2130968722};

        /**
         * These fields hold the same array objects as the generated R.styleable fields, not
         * copies, so their indexes follow the generated order. Only the reference is final and the
         * elements stay writable, and since they are shared with the generated class, readers must
         * leave them unchanged.
         */
        public static final int[] attrsTint = com.my.mail.R.styleable.AccountImageView;
        public static final int[] attrsCheckMark = com.my.mail.R.styleable.CheckedRoundedImageView;
        public static final int[] attrsAnimation = com.my.mail.R.styleable.CheckedRoundedImageViewAnimation;
        public static final int[] attrsCropImage = com.my.mail.R.styleable.CropImageView;
        public static final int[] attrsFrame = com.my.mail.R.styleable.FramedImageView;
        public static final int[] attrsMailItemText = com.my.mail.R.styleable.MailItemTextView;
        public static final int[] MeasuredMailItemTextView = com.my.mail.R.styleable.MeasuredMailItemTextView;
        public static final int[] ProportionalImageView = com.my.mail.R.styleable.ProportionalImageView;
        public static final int[] RoundedImageView = com.my.mail.R.styleable.RoundedImageView;
        public static final int[] tabletToolbarAttrs = com.my.mail.R.styleable.CustomTabletLandscapeToolbar;
        public static final int[] metaThreadToolbarAttrs = com.my.mail.R.styleable.MetaThreadToolBar;
    }

    /**
     * Holds one more reference to a generated styleable array, with the same sharing as the second
     * group of StyleableAttrs.
     */
    public static final class Styleable {
        public static final int[] SWITCH_SCREEN_PREFERENCE = com.my.mail.R.styleable.SwitchScreenPreference;
    }
}
