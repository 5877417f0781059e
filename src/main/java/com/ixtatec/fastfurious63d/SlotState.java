package com.ixtatec.fastfurious63d;

/**
 * One achievement slot. flags bit 1 is earned and bit 2 popup shown; it is saved in the profile.
 * condition 1 needs value == target, 2 value <= target, 3 value >= target. iconId is the sprite
 * and descriptionId the string that describes the slot.
 */
final class SlotState {

    int progress;
    byte flags;
    int condition;
    int target;
    int iconId;
    int descriptionId;
}
