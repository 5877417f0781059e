package com.ixtatec.fastfurious63d;

/**
 * One entry of the car catalog: a car (its class and the rows of its parts) or a part with its
 * ratings, 0..100.
 */
final class ItemInfo {

    int classIndex;
    int engineId;
    int handlingId;
    int brakeId;
    int rating;
    int torque;
}
