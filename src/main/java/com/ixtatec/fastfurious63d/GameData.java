package com.ixtatec.fastfurious63d;

/**
 * The static race tables: cups, races, tracks, per-race parameters, the cars and the cup goals.
 * Page ids name records of data.bin (see GameCanvas.getPageOffset); each track owns the pages
 * from TRACK_PAGE_BASE + 32 * track on, each car its bone page from CAR_BONE_PAGE_BASE + 2 * car.
 */
final class GameData {

    static final int TRACK_PAGE_BASE = 1000;
    static final int CAR_BONE_PAGE_BASE = 1300;
    static final int PARAM_PAGE_BASE = 1380;

    /**
     * Per cup (9): [0] race count, then the race ids. Only a cup's last race may be blocked.
     */
    static final int[][] LEVEL_DATA = {
        {4, 0, 1, 2, 3},
        {4, 4, 5, 6, 7},
        {4, 8, 9, 10, 11},
        {4, 12, 13, 14, 15},
        {4, 16, 17, 18, 19},
        {4, 20, 21, 22, 23},
        {4, 24, 25, 26, 27},
        {4, 28, 29, 30, 31},
        {3, 32, 33, 34}
    };

    /**
     * Per race (35): [0] track, [1] race type 0..6, [2] intro, [3] finish and [4] crash cutscene
     * pages, [5] start on the second grid slot, [6] movable, [7] blocked (online race), [8]
     * parameter row of TRACK_PARAMS or -1.
     */
    static final int[][] RACE_DATA = {
        {0, 0, 1016, 1018, 1020, 0, 1, 0, -1},
        {0, 3, 1016, 1018, 1020, 0, 1, 0, 0},
        {0, 1, 1016, 1018, 1020, 0, 1, 0, 1},
        {0, 0, 1016, 1018, 1020, 0, 0, 1, -1},
        {1, 2, 1048, 1050, 1052, 1, 1, 0, -1},
        {1, 5, 1048, 1050, 1052, 0, 1, 0, 2},
        {1, 3, 1048, 1050, 1052, 0, 1, 0, 0},
        {1, 0, 1048, 1050, 1052, 0, 0, 1, -1},
        {2, 6, 1080, 1082, 1084, 0, 1, 0, 3},
        {2, 0, 1080, 1082, 1084, 0, 1, 0, -1},
        {2, 4, 1080, 1082, 1084, 1, 1, 0, 4},
        {2, 0, 1080, 1082, 1084, 0, 0, 1, -1},
        {3, 1, 1112, 1114, 1116, 0, 1, 0, 1},
        {3, 2, 1112, 1114, 1116, 1, 1, 0, -1},
        {3, 3, 1112, 1114, 1116, 0, 1, 0, 0},
        {3, 0, 1112, 1114, 1116, 0, 0, 1, -1},
        {4, 5, 1144, 1146, 1148, 0, 1, 0, 2},
        {4, 0, 1144, 1146, 1148, 0, 1, 0, -1},
        {4, 4, 1144, 1146, 1148, 1, 1, 0, 4},
        {4, 0, 1144, 1146, 1148, 0, 0, 1, -1},
        {5, 6, 1176, 1178, 1180, 0, 1, 0, 3},
        {5, 1, 1176, 1178, 1180, 0, 1, 0, 1},
        {5, 3, 1176, 1178, 1180, 0, 1, 0, 0},
        {5, 0, 1176, 1178, 1180, 0, 0, 1, -1},
        {6, 2, 1208, 1210, 1212, 1, 1, 0, -1},
        {6, 0, 1208, 1210, 1212, 0, 1, 0, -1},
        {6, 5, 1208, 1210, 1212, 0, 1, 0, 2},
        {6, 0, 1208, 1210, 1212, 0, 0, 1, -1},
        {7, 4, 1240, 1242, 1244, 1, 1, 0, 4},
        {7, 6, 1240, 1242, 1244, 0, 1, 0, 3},
        {7, 1, 1240, 1242, 1244, 0, 1, 0, 1},
        {7, 0, 1240, 1242, 1244, 0, 0, 1, -1},
        {8, 3, 1272, 1274, 1276, 0, 1, 0, 0},
        {8, 2, 1272, 1274, 1276, 1, 1, 0, -1},
        {8, 0, 1272, 1274, 1276, 0, 1, 0, -1}
    };

    /**
     * Per track (9): [0], [1], [2] bounds, [3] sky code (500, 494, 488 pick the colour), [4] and
     * [5] start segment, then pages: [6] level data, [7] skeleton, [8] paths, [9] alternative
     * paths or -1, [10] camera bones, [11] collision or -1, [12] hitboxes or -1, [13] loops or -1,
     * [14] joints; [15] camera sprite, [16] map sprite, [17] face mask, [18] has animation keys.
     */
    static final int[][] TRACK_DATA = {
        {0, 400, 300, 500, 0, 2, 1000, 1002, 1004, -1, 1008, 1010, 1012, 1014, 1022, 162, 150, -1, 0},
        {0, 420, 320, 494, 0, 2, 1032, 1034, 1036, 1038, 1040, 1042, 1044, 1046, 1054, 166, 154, -1, 0},
        {0, 440, 340, 488, 0, 2, 1064, 1066, 1068, -1, 1072, 1074, 1076, 1078, 1086, 170, 158, -1, 0},
        {0, 460, 360, 500, 0, 2, 1096, 1098, 1100, -1, 1104, -1, -1, -1, 1118, 162, 150, -1, 0},
        {0, 480, 380, 494, 0, 2, 1128, 1130, 1132, 1134, 1136, 1138, 1140, 1142, 1150, 166, 154, -1, 0},
        {0, 500, 400, 488, 0, 2, 1160, 1162, 1164, -1, 1168, 1170, 1172, 1174, 1182, 170, 158, -1, 0},
        {0, 520, 420, 480, 0, 2, 1192, 1194, 1196, -1, 1200, 1202, 1204, 1206, 1214, 162, 150, -1, 0},
        {0, 540, 440, 500, 0, 2, 1224, 1226, 1228, 1230, 1232, 1234, 1236, 1238, 1246, 166, 154, -1, 0},
        {0, 560, 460, 494, 0, 2, 1256, 1258, 1260, -1, 1264, 1266, 1268, 1270, 1278, 170, 158, -1, 0}
    };

    /**
     * Parameter rows: [p][0] = {count or par, values...}, [p][1] = {extra path count, path pages}.
     * Race type 1 reads [0][1..5] (row 1 also gives the par points at [0][1]), type 3 the offsets
     * [0][1..2], type 4 the target [0][1..2], type 5 the tyre variants [0][1..count], type 6 the
     * player variant [0][1].
     */
    static final int[][][] TRACK_PARAMS = {
        {{0, 2, 6, 0, 0, 0}, {0}},
        {{0, 3000, 2, 1, 5, 8}, {1, PARAM_PAGE_BASE}},
        {{2, 1, 2}, {0}},
        {{1, 3}, {1, PARAM_PAGE_BASE + 2}},
        {{0, 40, 60}, {0}}
    };

    /**
     * Per race: [0] the cars offered (count, car ids), [1] the opponents' cars (count, car ids).
     */
    static final int[][][] TRACK_VALUES = {
        {{0}, {3, 1, 2, 3}},
        {{0}, {3, 2, 3, 4}},
        {{3, 0, 1, 2}, {3, 3, 4, 5}},
        {{0}, {1, 5}},
        {{0}, {1, 4}},
        {{0}, {3, 5, 6, 7}},
        {{0}, {3, 6, 7, 8}},
        {{0}, {1, 9}},
        {{0}, {2, 8, 9}},
        {{0}, {3, 9, 10, 11}},
        {{3, 6, 7, 8}, {3, 10, 11, 12}},
        {{0}, {1, 13}},
        {{0}, {3, 12, 13, 14}},
        {{0}, {1, 15}},
        {{0}, {3, 14, 15, 16}},
        {{0}, {1, 17}},
        {{0}, {3, 16, 17, 18}},
        {{0}, {3, 17, 18, 19}},
        {{3, 12, 13, 14}, {3, 18, 19, 20}},
        {{0}, {1, 21}},
        {{0}, {2, 20, 21}},
        {{0}, {3, 21, 22, 23}},
        {{0}, {3, 22, 23, 24}},
        {{0}, {1, 25}},
        {{0}, {1, 24}},
        {{0}, {3, 25, 26, 27}},
        {{3, 18, 19, 20}, {3, 26, 27, 28}},
        {{0}, {1, 29}},
        {{0}, {3, 28, 29, 30}},
        {{0}, {2, 29, 30}},
        {{0}, {3, 30, 31, 32}},
        {{0}, {1, 33}},
        {{3, 24, 25, 26}, {3, 32, 33, 34}},
        {{0}, {1, 34}},
        {{0}, {3, 33, 34, 35}}
    };

    /**
     * Per cup: [0] races to finish, [1] the car that must win a reward race, [2] the streak to
     * beat; -1 means no goal.
     */
    static final int[][] CUP_GOALS = {
        {3, -1, -1},
        {3, 4, -1},
        {3, -1, 2000},
        {3, 12, -1},
        {3, -1, 3000},
        {3, 20, -1},
        {3, -1, 4000},
        {3, 28, -1},
        {3, 34, 5000}
    };

    /**
     * Per car (36): [0] class (text 97 + class), [1] engine, [2] handling, [3] brakes (rows of the
     * part tables below).
     */
    static final int[][] CAR_DATA = {
        {0, 0, 0, 0}, {0, 1, 1, 0}, {0, 0, 2, 1}, {0, 2, 0, 1}, {0, 1, 1, 2}, {0, 2, 2, 2},
        {1, 3, 3, 3}, {1, 4, 4, 3}, {1, 3, 5, 4}, {1, 5, 3, 4}, {1, 4, 4, 5}, {1, 5, 5, 5},
        {2, 6, 6, 6}, {2, 7, 7, 6}, {2, 6, 8, 7}, {2, 8, 6, 7}, {2, 7, 7, 8}, {2, 8, 8, 8},
        {3, 9, 9, 9}, {3, 10, 10, 9}, {3, 9, 11, 10}, {3, 11, 9, 10}, {3, 10, 10, 11}, {3, 11, 11, 11},
        {4, 12, 12, 12}, {4, 13, 13, 12}, {4, 12, 14, 13}, {4, 14, 12, 13}, {4, 13, 13, 14}, {4, 14, 14, 14},
        {5, 15, 15, 15}, {5, 16, 16, 15}, {5, 15, 17, 16}, {5, 17, 15, 16}, {5, 16, 16, 17}, {5, 17, 17, 17}
    };

    /** Engines: {rating 0..100, torque 0..100}. */
    static final int[][] ENGINES = {
        {30, 25}, {34, 30}, {38, 28}, {44, 40}, {48, 42}, {52, 46}, {56, 52}, {60, 55}, {64, 58},
        {68, 64}, {72, 66}, {76, 70}, {80, 74}, {84, 78}, {88, 80}, {92, 86}, {96, 90}, {100, 95}
    };

    /** Handling ratings 0..100. */
    static final int[] HANDLINGS = {
        35, 40, 45, 48, 52, 56, 58, 62, 66, 68, 72, 76, 78, 82, 86, 88, 92, 96
    };

    /** Brake ratings 0..100. */
    static final int[] BRAKES = {
        30, 36, 42, 46, 50, 55, 58, 62, 66, 70, 74, 78, 80, 84, 88, 90, 94, 98
    };

    /** Per car: the M3G file with its two meshes. */
    static final String[] carMeshFiles = {
        "/car00.m3g", "/car01.m3g", "/car02.m3g", "/car03.m3g", "/car04.m3g", "/car05.m3g",
        "/car06.m3g", "/car07.m3g", "/car08.m3g", "/car09.m3g", "/car10.m3g", "/car11.m3g",
        "/car12.m3g", "/car13.m3g", "/car14.m3g", "/car15.m3g", "/car16.m3g", "/car17.m3g",
        "/car18.m3g", "/car19.m3g", "/car20.m3g", "/car21.m3g", "/car22.m3g", "/car23.m3g",
        "/car24.m3g", "/car25.m3g", "/car26.m3g", "/car27.m3g", "/car28.m3g", "/car29.m3g",
        "/car30.m3g", "/car31.m3g", "/car32.m3g", "/car33.m3g", "/car34.m3g", "/car35.m3g"
    };

    /** Per car: the page with its 16 bone points. */
    static final int[] carBoneOffsets = new int[36];

    static {
        for (int c = 0; c < 36; c++)
            carBoneOffsets[c] = CAR_BONE_PAGE_BASE + (c << 1);
    }

    /**
     * The index of a cup's last race slot, where a cup's blocked (online) race sits.
     */
    static int lastRaceIndex(int cup) {
        return LEVEL_DATA[cup][0] - 1;
    }
}
