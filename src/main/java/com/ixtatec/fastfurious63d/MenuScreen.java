/*
 * Runs the game's front end: a staged loader, a splash wait, and then a tree of menu pages with a
 * 3D backdrop, a rotating car preview and online leaderboard pages. init() builds the page tree,
 * and each update() then moves loadStage one step from -1 to 9 to load sprites, car data, scene
 * models and meshes, waits at stage 10 for a key or for menuClock to pass 10000, and at stage 11
 * eases the camera and loads preview models. handleKeys() moves the selection and, through
 * activateSelectedItem(), goBack() and setCurrentMenu(), changes currentMenu, while paint() draws
 * by loadStage, phase and page kind. The phase field switches input and drawing between the menu
 * list, the help page, a two-choice dialog and a scrolling text panel. setPreviewCar(), paint()
 * and update() share needsRefresh, loadingSpriteShown and idleDeadline so a car model loads only
 * after the loading sprite has been drawn; release() and unload() drop the pages and the loaded
 * resources.
 */
package com.ixtatec.fastfurious63d;

import com.ixtatec.controller.ControllerMidlet;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * One instance serves the whole front end and its fields survive between loads. init() must run
 * before the first update(), because stage 1 onward uses carCatalog and stage 8 selects one of the
 * pages that init() creates.
 */
final class MenuScreen {

    /**
     * Owning canvas; fonts, sprites, sound, the saved profile, the race config, the score service
     * and the popup queue are all reached through it.
     */
    private GameCanvas game;

    /**
     * Horizontal offset of the scrolling achievement description, which paint() draws at x =
     * screenWidth - tickerOffset. It restarts at -20 and update() adds one per call until it
     * passes the text width plus the screen width.
     */
    private int tickerOffset;
    /**
     * Description of the focused achievement; set by the achievements item (kind 22) and by the up
     * and down handlers, and asserted non-null while that page is shown.
     */
    private String tickerText;
    /**
     * Cup index 0 to 8 used by the cup screen, the cup leaderboard and the race pages. It starts
     * at the profile's highest cup, and the right key moves it only onto a cup whose flag is set.
     */
    int selectedCup;
    /**
     * Race index chosen on a race list page; it equals the selected item's position and is handed
     * to config.advance.
     */
    private int selectedRace;
    /**
     * Cursor row within the 10-row leaderboard page. drawLeaderboard pulls it back when it rests on
     * an empty row.
     */
    private int boardRow;
    /**
     * Car slot 0 to 35 browsed in ownedCarMenu and carViewMenu. Stage 0 restores it from
     * profile.lastLevel and moves it onto an unlocked car.
     */
    int selectedCar;
    /**
     * Has two meanings. It is an index into a car list from game.config, or a car number
     * directly when onlineRaceSelected is set or a track override is active. After a
     * downloaded-entry race it is set to -1.
     */
    int selectedItem;
    /**
     * Car whose model, name and stat outline are shown on car pages. Stage 0 sets it to -1, so the
     * first setPreviewCar with any valid car counts as a change.
     */
    private int previewCar;
    /**
     * When set, selectedItem holds a car number instead of a list index, and stage 8 of a reload
     * returns to the online pages.
     */
    boolean onlineRaceSelected;
    /**
     * Read at stage 8 when coming back from an online race: set means the submit page opens, clear
     * means the first online item runs again.
     */
    boolean scoreSubmitted;
    /**
     * Screen mode that paint() and handleKeys() branch on: 0 is the menu list, 1 the help page, 4
     * the two-choice dialog and 5 the scrolling text panel.
     */
    byte phase;
    private byte savedPhase;
    /**
     * Action the phase 4 dialog runs when its first row is accepted: 1 online prompt, 2 catalog
     * link through platformRequest, 3 profile reset, 4 language change, 5 quit request.
     */
    private int dialogType;
    /**
     * Selected dialog row, clamped to 0 or 1; only row 0 runs the dialogType action.
     */
    private int dialogSelection;
    /**
     * Number of root items filled in by init(); release() walks exactly that many.
     */
    private int itemCount;
    private boolean popupVisible;
    /**
     * Tells stage 8 whether sound 608 has already been preloaded in this load; unload() clears it.
     */
    private boolean musicPrepared;
    /**
     * Loader position: -1 before the first update, 0 to 9 one load step per update, 10 the splash
     * wait, 11 the running menu.
     */
    private int loadStage;
    /**
     * Sum of every dt passed to update(); it is the clock idleDeadline is measured against.
     */
    private int elapsedTime;
    /**
     * elapsedTime value after which a pending car model may load and the loading sprite may be
     * drawn; each place that sets it puts it 1000 units ahead.
     */
    private int idleDeadline;
    /**
     * needsRefresh means the car preview model is stale. loadingSpriteShown means paint() has shown
     * the loading sprite since then.
     */
    private boolean needsRefresh;
    private boolean loadingSpriteShown;
    /**
     * Spin of the car preview. It grows by dt / 2 per update on car pages and render3D turns the
     * car by rotationAngle >> 5 degrees, so 1024 units of dt add 512 and turn the car 16 degrees.
     */
    private int rotationAngle;
    private int lineHeight;
    /**
     * Index of the first item row drawn in the list's visible page.
     */
    private int firstVisibleItem;
    /**
     * String id of the help page title, chosen by showHelpPage.
     */
    private int titleStringIndex;
    private boolean textDone;
    private boolean introPending;
    /**
     * Set when the splash is left by key or by timeout and cleared only by init(). paint() at
     * stage 0, stage 8 and stage 10 read it on later passes of the loader.
     */
    private boolean skipRequested;
    /**
     * Set by a key with bit 0x200 during loading so paint() draws string 46 under the loading
     * area.
     */
    private boolean showLoadingText;
    /**
     * State of the phase 4 and 5 text: scrollTotal is the wrapped line count of scrollText,
     * scrollPosition the first line shown and scrollVisible how many lines fit.
     */
    private int scrollTotal;
    private int scrollPosition;
    private int scrollVisible;
    private String scrollText;
    private int titleColor;
    private int shadowColor;

    /**
     * Layout of the phase 5 text panel, set at stage 0 and by layoutPanel(); showConfirmDialog
     * also uses margin and panelTop to count wrapped lines.
     */
    private int margin;
    private int panelWidth;
    private int panelHeight;
    private int rowHeight;
    private int panelTop;
    private int panelLeft;
    private int linesPerPage;

    /**
     * Current camera pose, eased toward the target fields in update() at stage 11. Positions are
     * in 1/256 scene units and angles in degrees, as render3D uses them.
     */
    private int camX;
    private int camY;
    private int camZ;
    /**
     * Pose the camera moves toward; update() picks it each frame from popup state and page kind,
     * and kind 7 snaps both sets of fields together.
     */
    private int targetCamX;
    private int targetCamY;
    private int targetCamZ;
    private int camPitch;
    private int targetPitch;
    private int camYaw;
    private int targetYaw;
    private int cameraPreset;

    /**
     * Menu scene meshes loaded at stage 6 and drawn behind pages of kind 1 to 3.
     */
    private Mesh[] menuMeshes = null;
    /**
     * Plane drawn under the car preview; stage 7 gives it the catalog's reflection texture.
     */
    private Mesh reflectionMesh;
    /**
     * Single Transform reused by render3D, reset to identity at the start of each call.
     */
    private Transform transformHolder = new Transform();

    MenuItem[] rootMenuItems;
    /**
     * Top page of the menu tree; its parent stays null, which is how goBack knows to open the quit
     * dialog.
     */
    MenuPage rootMenu;
    private MenuItem[] achievementsMenuItems;
    private MenuPage achievementsMenu;
    private MenuItem[] languageMenuItems;
    private MenuPage languageMenu;
    private MenuItem[] ownedCarMenuItems;
    /**
     * Car page for choosing one of the player's unlocked cars; left and right walk the unlocked
     * slots and its item hands selectedCar to config.handleInput mode 1.
     */
    MenuPage ownedCarMenu;
    private MenuItem[] prizeCarMenuItems;
    /**
     * Car page browsing car list 1 of the race config; its item continues to ownedCarMenu.
     */
    MenuPage prizeCarMenu;
    private MenuItem[] offeredCarMenuItems;
    /**
     * Car page browsing car list 0 of the race config.
     */
    MenuPage offeredCarMenu;
    private MenuItem[] cupMenuItems;
    /**
     * Cup screen (kind 5); both race items on the root page lead to it.
     */
    MenuPage cupMenu;
    public MenuItem[] raceListItems; // can be null
    public MenuPage raceListMenu; // can be null
    private MenuItem[] carViewMenuItems;
    /**
     * Car view page with hidden rows; left and right walk unlocked cars the same way as
     * ownedCarMenu.
     */
    private MenuPage carViewMenu;
    private MenuItem[] optionsMenuItems;
    private MenuPage optionsMenu;
    private MenuItem[] helpMenuItems;
    private MenuPage helpMenu;
    private MenuItem[] onlineMenuItems;
    private MenuPage onlineMenu;
    private MenuItem[] boardMenuItems;
    /**
     * Board range choices; init() builds it only for serviceType 1, 2 or 3, each item leading to
     * uploadMenu.
     */
    private MenuPage boardMenu;
    private MenuItem[] messageMenuItems;
    private MenuPage messageMenu;
    private MenuItem[] scoresMenuItems;
    private MenuPage scoresMenu;
    private MenuItem[] detailMenuItems;
    private MenuItem[] hintMenuItems;
    /**
     * Kind 45 page whose body is the service's news text; accepting the online prompt opens it
     * with the root page as parent.
     */
    MenuPage hintMenu;
    private MenuItem[] uploadMenuItems;
    private MenuPage uploadMenu;
    private MenuItem[] cupBoardMenuItems;
    /**
     * Kind 46 page with the per-cup leaderboard; its single item races a board entry through
     * ownedCarMenu.
     */
    MenuPage cupBoardMenu;
    private MenuItem[] submitMenuItems;
    /**
     * Kind 47 page that update() uses to poll the service status after an online race.
     */
    MenuPage submitMenu;
    /**
     * Page that handleKeys(), update(), paint() and render3D act on; unload() sets it to null.
     */
    MenuPage currentMenu;
    /**
     * Page stage 8 selects after the next reload (null means the root page); kind 45 pages also
     * leave to it.
     */
    MenuPage pendingMenu;
    /**
     * Three render views created at stage 3: [0] shows the previewed car, [1] and [2] hold the
     * menu scene models loaded at stages 4 and 5.
     */
    private RenderLink[] sceneViews;
    /**
     * Car data tables (engines, handlings, brakes, cars) created in init() and filled at load
     * stages 1, 2, 3, 7 and 8.
     */
    CarCatalog carCatalog;

    /**
     * Only stores the canvas; init() builds the pages and update() does the loading.
     */
    public MenuScreen(GameCanvas canvas) {
        game = canvas;
    }

    /**
     * Only values 0 to 35 are kept; anything else becomes 0. A real change stops the music player
     * and pushes idleDeadline one second ahead. It also raises needsRefresh, so the car model
     * loads only once the choice has rested for 1000 time units. Scrolling quickly therefore
     * triggers at most one load.
     */
    final void setPreviewCar(int carId) {
        if (carId < 0 || carId >= 36) {
            carId = 0;
        }
        // Picking the car already previewed changes nothing, so repeated calls from goBack or the
        // key handlers do not restart the one-second delay.
        if (carId != previewCar) {
            game.stopSound(608);
            idleDeadline = elapsedTime + 1000;
            needsRefresh = true;
            previewCar = carId;
        }
    }

    /**
     * Carries out the selected item's kind. The branches are not a single chain: several
     * independent checks can run for one kind. Unless an early return or followSubmenu = false
     * stops it, the method ends by entering item.subMenu.
     */
    private void activateSelectedItem() {
        // The action comes from the selected item of the current page, so currentMenu must be set
        // and its selected index must point at a built item.
        MenuItem item = currentMenu.items[currentMenu.selected];
        int action = item.kind;
        // Cleared only by kind 10, which starts the demo and must not open its cupMenu link.
        boolean followSubmenu = true;
        // menuClock restarts at 0, so for the next 250 units handleKeys ignores every key without
        // bit 0x200.
        game.menuClock = 0;
        // Kind 134217728 is the controller entry that init() adds to the options page only when
        // isExtraItemEnabled() is true.
        if (action == 134217728) {
            ControllerMidlet.onExtraItemSelected();
        }
        game.menuClock = 0;
        // Kind 1 is the root page's last item; it opens dialog type 5 with string 45, the same
        // dialog goBack opens at the root.
        if (action == 1) {
            game.repaintNow();
            showConfirmDialog(5, 45, true);
        } else if (action == 2) {
            goBack();
        }
        // Board range items carry a value of 5 down to 1, or 10 down to 1, depending on
        // serviceType; the value goes to requestRange and the item then opens uploadMenu.
        if (action == 41) {
            int range = item.value;
            game.scoreService.requestRange(range);
        } else if (action == 44) {
            game.scoreService.requestNews();
        } else if (action == 43) {
            // On the scores page itself (kind 40) with no player rank (0) there is nothing to
            // fetch, so the method returns before any later step runs.
            if (currentMenu.kind == 40 && game.scoreService.playerRank == 0) {
                return;
            }
            // Value 0 marks the online-page entry, which first asks for the player's entry; if
            // that request cannot start, the screen goes back to the online page's parent instead
            // of opening scoresMenu.
            if (item.value == 0 && !game.scoreService.requestPlayerEntry(false)) {
                setCurrentMenu(currentMenu.parent);
                return;
            }
        } else if (action == 40) {
            // Only the item leading to cupBoardMenu fetches the selected cup's board first. If the
            // request fails, the screen returns to the parent and queues string 334. That is the
            // same string drawn when the service has failed.
            if (currentMenu.items[currentMenu.selected].subMenu == cupBoardMenu) {
                if (!game.scoreService.requestBoard(true, game.scoreService.boardIds[selectedCup])) {
                    setCurrentMenu(currentMenu.parent);
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[334])));
                    game.popupQueue.enqueue(popup, -1);
                    return;
                }
                // One-time notice, remembered in the saved profile through the boardNoticeShown flag
                // so it shows only once.
                if (!game.profile.boardNoticeShown) {
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[385])));
                    game.popupQueue.enqueue(popup, -1);
                    game.profile.boardNoticeShown = true;
                    game.profile.saveProfile();
                }
            }
            // Every use of a kind 40 item puts the board cursor back on the top row.
            boardRow = 0;
        } else if (action == 47) {
            // Without a live connection the item does nothing, and ownedCarMenu is not entered.
            if (!game.scoreService.connected || game.scoreService.failed) {
                return;
            }
            // ghostFlags is rebuilt from 0 on each use: it ends as 3 when a downloaded entry is
            // raced and as 2 when the board is empty.
            game.ghostFlags = 0;
            if (game.scoreService.entryCount != 0) {
                // entry payload is "car,ghost data"
                String entry = game.scoreService.entryPayloads[boardRow].trim();
                // 44 is the comma character. Integer.parseInt throws if the part before it holds
                // anything other than an integer. For example, "7,XYZ" gives car 7 and payload
                // "XYZ".
                int comma = entry.indexOf(44);
                GameCanvas.assertCheck(comma != -1,
                        "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 183, game);
                int carId = Integer.parseInt(entry.substring(0, comma));
                game.scoreService.payload = entry.substring(comma + 1);
                game.config.waiting = true;
                selectedItem = carId;
                game.config.pendingValue = 4;
                // The preview switches to the entry's car; the model itself loads later through
                // the needsRefresh path.
                setPreviewCar(selectedItem);
                game.ghostFlags |= 1;
                game.ghostFlags |= 2;
            } else {
                // With an empty board the player's own selectedCar is raced, and the ghost and
                // record buffers are cleared before the track opens.
                selectedItem = -1;
                setPreviewCar(selectedCar);
                game.ghostFlags |= 2;
                game.resetGhostAndRecordBuffers();
            }
            // openTrack gets true here and false from the cup screen's kind 5 item.
            game.config.openTrack(selectedCup, true);
        } else if (action == 45) {
            game.scoreService.requestMessage();
        }
        if (action == 14) {
            showConfirmDialog(3, 33, true);
        }
        if (action == 13) {
            showConfirmDialog(4, 154, true);
        }
        if (action == 11) {
            game.repaintNow();
            showHelpPage(item.value, false);
        }
        if (action == 131072) {
            showConfirmDialog(2, 239, true);
        }
        if (action == 22) {
            // Any earlier list set is dropped before a single new list is built; release() clears
            // game.itemLists as well.
            game.itemLists = null;
            int iconHeight = game.achievementTracker.getIconHeight();
            // The list starts below the title and the achievement icon with 15 pixels between, and
            // leaves 30 pixels below it. A 16-pixel title and 32-pixel icon give listTop 63, and a
            // 320-pixel screen then gives listHeight 227; paint() repeats this arithmetic each
            // frame.
            int listTop = game.titleFont.getHeight() + 15 + iconHeight;
            int listHeight = GameCanvas.screenHeight - listTop - 15 - 15;
            game.itemListCount = 1;
            game.itemLists = new ItemList[game.itemListCount];
            for (int n = 0; n < game.itemListCount; n++) {
                // The ticker restarts from its start offset of -20.
                tickerOffset = -20;
                game.itemLists[n] = new ItemList(game);
                game.itemLists[n].setOrigin(0, listTop);
                game.itemLists[n].setViewport(GameCanvas.screenWidth, listHeight);
                ItemList list = game.itemLists[n];
                // enabled is forced true, so the up and down handlers move focusIndex rather than
                // scrolling by pixels.
                list.enabled = true;
                if (list.enabled) {
                    list.moreBelow = true;
                }
                // open(24) matches the 24 rows added below, one per achievement slot.
                game.itemLists[n].open(24);
            }
            AchievementTracker tracker = game.achievementTracker;
            ItemList list = game.itemLists[0];
            LanguageText names = tracker.game.gameText;
            // Each row gets a name cell (string 251 + n), a spacer cell, and then sprite 328 when
            // bit 0 of the slot's flags is set or a blank cell otherwise; scratchText is reused as
            // the buffer for each text cell.
            for (int n = 0; n < 24; n++) {
                DisplayTable row = new DisplayTable(tracker.game);
                row.reserve(2);
                tracker.game.scratchText = "";
                tracker.game.scratchText = tracker.game.scratchText + names.strings[n + 251];
                row.addCell(1, tracker.game.scratchText, -1);
                tracker.game.scratchText = "";
                tracker.game.scratchText = tracker.game.scratchText + "    ";
                row.addCell(1, tracker.game.scratchText, -1);
                if ((tracker.slots[n].flags & 1) != 0) {
                    row.addCell(3, null, 328);
                } else {
                    tracker.game.scratchText = "";
                    tracker.game.scratchText = tracker.game.scratchText + " ";
                    row.addCell(1, tracker.game.scratchText, -1);
                }
                list.add(row);
            }
            // The ticker starts on slot 0's description; the up and down handlers replace it with
            // the focused slot's text.
            tickerText = game.gameText.strings[game.achievementTracker.slots[0].descriptionId];
        }
        if (action == 5) {
            // A cup chosen on the cup screen starts an offline race, so onlineRaceSelected and
            // raceActive are cleared before openTrack.
            onlineRaceSelected = false;
            game.raceActive = false;
            game.config.openTrack(selectedCup, false);
        } else if (action == 6) {
            // A race item's position on its page is also its race index within selectedCup.
            selectedRace = currentMenu.selected;
            game.config.advance(selectedRace);
        } else if (action == 19) {
            // Kinds 19, 18 and 21 each pass one car to config.handleInput with modes 1, 2 and 3:
            // the owned slot selectedCar, an entry of car list 1, or an entry of car list 0.
            game.config.handleInput(1, selectedCar);
        } else if (action == 18) {
            int carId;
            // With a track override, selectedItem already is the car number; otherwise it is an
            // index into car list 1.
            if (game.config.isCurrentBlocked()) {
                carId = selectedItem;
            } else {
                carId = game.config.getCarListEntry(1, selectedItem);
            }
            game.config.handleInput(2, carId);
        } else if (action == 21) {
            game.config.handleInput(3, game.config.getCarListEntry(0, selectedItem));
        } else if (action == 20) {
            // Kind 20 puts selectedCar back in the preview without leaving the page.
            setPreviewCar(selectedCar);
        } else if (action == 7) {
            // After the next reload the cup menu opens. Setting both the position and the target
            // camera values to the same pose snaps the camera with no easing.
            pendingMenu = cupMenu;
            if (!game.profile.tutorialSeen) {
                Menu popup = new Menu(game);
                popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[195])));
                game.popupQueue.enqueue(popup, -1);
                game.profile.tutorialSeen = true;
                game.profile.saveProfile();
            }
            camX = -200;
            camY = -340;
            camZ = 320;
            camPitch = 16;
            camYaw = 176;
            targetCamX = -200;
            targetCamY = -340;
            targetCamZ = 320;
            targetPitch = 16;
            targetYaw = 176;
        } else if (action == 10) {
            // pendingMenu = rootMenu makes stage 8 of the next load reopen the root page after the
            // demo.
            pendingMenu = rootMenu;
            game.config.randomize();
            followSubmenu = false;
        } else if (item.subMenu == onlineMenu) {
            // Remembering onlineMenu lets stage 8 of a later reload return to the online pages
            // after an online race.
            pendingMenu = onlineMenu;
        }
        // The parent is set on entry, so goBack returns to whichever menu opened this one.
        // ownedCarMenu, for example, can be reached from prizeCarMenu or from cupBoardMenu.
        if (item.subMenu != null && followSubmenu) {
            item.subMenu.parent = currentMenu;
            setCurrentMenu(item.subMenu);
        }
    }

    /**
     * Leaves the current page for the page that opened it; at the root, where parent is null, it
     * opens the quit dialog instead.
     */
    private void goBack() {
        game.menuClock = 0;
        if (currentMenu.parent != null) {
            // Leaving any page also drops phase 2 back to the menu phase.
            if (phase == 2) {
                phase = 0;
            }
            // Returning to prizeCarMenu puts its car back in the preview. That car is
            // selectedItem itself when onlineRaceSelected is set, otherwise entry selectedItem of car
            // list 1.
            if (currentMenu.parent == prizeCarMenu) {
                if (onlineRaceSelected) {
                    setPreviewCar(selectedItem);
                } else {
                    setPreviewCar(game.config.getCarListEntry(1, selectedItem));
                }
            }
            setCurrentMenu(currentMenu.parent);
            // The load deadline moves one second ahead, so a preview changed on the way back waits
            // the full delay before its model loads.
            idleDeadline = elapsedTime + 1000;
            return;
        }
        // The root page has no parent, so back asks for confirmation through dialog type 5.
        showConfirmDialog(5, 45, true);
    }

    /**
     * Clearing promptPending keeps stage 2 of a later load from asking again and stops paint()
     * from drawing the extra prompt line in the text panel.
     */
    private void dismissOnlinePrompt() {
        if (game.scoreService.promptPending) {
            game.scoreService.promptPending = false;
        }
    }

    /**
     * Handles numbered events from outside the menu; each branch changes profile flags, queues a
     * popup or switches game state. Event 16 and numbers not listed have no effect.
     */
    final void handleEvent(int event) {
        // The profile is written before the game switches to state 16384.
        if (event == 11) {
            game.profile.saveProfile();
            game.repaintNow();
            game.setState(16384);
            return;
        }
        // The first event 15 only sets musicOn (the secret-found flag). Later ones do nothing.
        if (event == 15) {
            if (!game.profile.musicOn) {
                game.profile.musicOn = true;
                return;
            }
        } else if (event != 16) {
            // Event 24 only raises pendingNotice; update() turns it into popup string 65 once the
            // menu is running in phase 0.
            if (event == 24) {
                game.pendingNotice = true;
                return;
            }
            if (event == 0) {
                game.profile.musicOn = true;
                game.profile.soundOn = true;
                // Sets every levelStars entry among the first 35 to 1, and ORs bits 0x80000007
                // into each of the 9 cup flag words.
                for (int n = 0; n < 35; n++) {
                    game.profile.levelStars[n] = 1;
                }
                for (int n = 0; n < 9; n++) {
                    game.profile.medals[n] |= 0x80000007;
                }
                if (!game.profile.soundOn) {
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[194])));
                    game.popupQueue.enqueue(popup, -1);
                    game.profile.soundOn = true;
                    game.profile.saveProfile();
                    return;
                }
            } else {
                // Unlocks all 36 cars and sets bonusCarGiven. Load stage 0 checks that same flag,
                // so its bonus popup 152 is not shown again.
                if (event == 1) {
                    for (int n = 0; n < 36; n++) {
                        game.profile.unlockCar(n);
                    }
                    game.profile.bonusCarGiven = true;
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[152])));
                    game.popupQueue.enqueue(popup, -1);
                    return;
                }
                // Event 23 trips assertCheck with a false condition and then queues popup string
                // 74.
                if (event == 23) {
                    GameCanvas.assertCheck(false,
                            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 1086, game);
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[74])));
                    game.popupQueue.enqueue(popup, -1);
                }
            }
        }
    }

    /**
     * Draws a line with the nine cup markers on it and returns the y just below the markers plus
     * 2, so the caller can lay out the next block.
     */
    private int drawCupMarkers(int y) {
        int slotWidth = game.getSpriteWidth(364);
        int slotHeight = game.getSpriteHeight(364);
        int width = GameCanvas.screenWidth;
        int centerX = GameCanvas.screenWidth >> 1;
        // The line spans 74% of the width, centred. On a 240-pixel screen lineWidth is 177 (240 *
        // 74 / 100, truncated), step is 177 / 8 = 22, and the nine markers span 8 * 22 = 176
        // pixels.
        int lineWidth = width * 74 / 100;
        // The line runs through the markers' vertical centre and stops half a marker width short
        // of its right end.
        game.drawLine(centerX - (lineWidth >> 1), y + (slotHeight >> 1),
                centerX - (lineWidth >> 1) + lineWidth - (slotWidth >> 1), y + (slotHeight >> 1), 16777215);
        int step = lineWidth / 8;
        // The first marker starts half a sprite height left of the line's start, plus 2 pixels.
        int x = centerX - (lineWidth >> 1) - (slotHeight >> 1) + 2;
        for (int cup = 0; cup < 9; cup++) {
            // A cup with its flag set uses sprite 368 when selected and 364 otherwise; a cup
            // without its flag uses sprite 360.
            if (game.profile.hasCupFlag(cup)) {
                if (cup == selectedCup) {
                    game.drawSprite(368, x, y);
                } else {
                    game.drawSprite(364, x, y);
                }
            } else {
                game.drawSprite(360, x, y);
            }
            x += step;
        }
        return y + slotHeight + 2;
    }

    /**
     * Draws the 10-row leaderboard page or a connection status line. Flag bit 1 adds the player's
     * rank line, bit 2 outlines the boardRow row, and bit 4 shows times through formatTime
     * instead of as raw numbers.
     */
    private void drawLeaderboard(int y, int flags) {
        // The board rows use the score service's parallel arrays entryNames, entryRanks and
        // entryTimes, indexed 0 to 9.
        LanguageText text = game.gameText;
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        // rank keeps the last real rank drawn, so placeholder rows continue the numbering: four
        // entries ranked 11 to 14 make the six empty rows read 15 to 20.
        int rank = 0;
        if (game.scoreService.connected && !game.scoreService.failed) {
            int shown = 0;
            int rowHeight = game.smallTextFont.getHeight();
            int timeX = GameCanvas.screenWidth - 64;
            if (game.scoreService.entryCount > 0) {
                // Once any entry exists, ten rows are always drawn; rows past entryCount or with a
                // null name become placeholders.
                for (int row = 0; row < 10; row++) {
                    String prefix = new String("");
                    String timePrefix = new String("");
                    boolean highlight = false;
                    if (row < game.scoreService.entryCount && game.scoreService.entryNames[row] != null) {
                        // The name is passed through fitName with the name column's x (32) and the
                        // time column's x, screenWidth - 64.
                        String name = game.scoreService.fitName(game.scoreService.entryNames[row], 32, timeX);
                        String rankText = prefix + game.scoreService.entryRanks[row];
                        rank = game.scoreService.entryRanks[row];
                        game.formatTime(game.scoreService.entryTimes[row]);
                        String timeText;
                        // formatTime leaves its result in game.scratchText, so that text must be
                        // read before anything else overwrites it.
                        if ((flags & 4) != 0) {
                            timeText = timePrefix + game.scratchText;
                        } else {
                            timeText = timePrefix + game.scoreService.entryTimes[row];
                        }
                        // A row is highlighted only when both its rank equals playerRank and its
                        // name is the player's, so a rank match alone is not enough.
                        if (game.scoreService.playerRank == game.scoreService.entryRanks[row]
                                && game.scoreService.isPlayerName(game.scoreService.entryNames[row])) {
                            highlight = true;
                        }
                        if (highlight) {
                            // The highlight fill goes down before the row's text so the text is
                            // drawn on top of it.
                            game.fillRect(0, y - (rowHeight >> 1), GameCanvas.screenWidth, rowHeight, 32768);
                        }
                        if ((flags & 2) != 0 && boardRow == row) {
                            game.drawRect(0, y - (rowHeight >> 1), GameCanvas.screenWidth, rowHeight, 16752384);
                        }
                        shown++;
                        game.smallTextFont.drawString(rankText, 0, rankText.length(), 8, y, 4);
                        game.smallTextFont.drawString(name, 0, name.length(), 32, y, 4);
                        game.smallTextFont.drawString(timeText, 0, timeText.length(), timeX, y, 4);
                        y += rowHeight;
                    } else {
                        if (boardRow == row) {
                            boardRow = game.scoreService.entryCount - 1;
                        }
                        String empty = new String("");
                        String rankText = empty + (++rank);
                        game.smallTextFont.drawString(rankText, 0, rankText.length(), 8, y, 4);
                        game.smallTextFont.drawString("-", 0, "-".length(), 32, y, 4);
                        String timeText;
                        if ((flags & 4) != 0) {
                            // With bit 4 set, an empty row shows formatTime(0) instead of a dash.
                            game.formatTime(0);
                            timeText = timePrefix + game.scratchText;
                        } else {
                            timeText = timePrefix + "-";
                        }
                        game.smallTextFont.drawString(timeText, 0, timeText.length(), timeX, y, 4);
                        y += rowHeight;
                    }
                }
            }
            // The rank line sits just under the last row: string 347 when the player has no rank
            // (0), otherwise string 346 followed by the rank.
            if ((flags & 1) != 0) {
                if (game.scoreService.playerRank == 0) {
                    game.textFont.drawWrapped(text.strings[347], 0, text.strings[347].length(),
                            GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y - 12, 1, 0, -1, -1);
                } else {
                    String empty = new String("");
                    String rankValue = empty + game.scoreService.playerRank;
                    String label = new String(text.strings[346]);
                    String line = label + " " + rankValue;
                    game.textFont.drawWrapped(line, 0, line.length(), GameCanvas.screenWidth - 16, centerX, y - 7, 1, 0,
                            -1, -1);
                }
            }
            // shown stays 0 when entryCount is 0 or every name is null, and then string 344 is
            // centred on the screen instead of rows.
            if (shown == 0) {
                String message = new String(text.strings[344]);
                game.textFont.drawWrapped(message, 0, message.length(), GameCanvas.screenWidth - 16, centerX,
                        centerY - game.menuItemFont.getHeight(), 1, 0, -1, -1);
            }
            return;
        }
        // Without a live connection one status string is shown, checked in order: 375 when the
        // service is not available, 334 after a failure, 335 otherwise.
        if (!game.scoreService.available) {
            game.textFont.drawString(text.strings[375], 0, text.strings[375].length(), centerX, centerY, 1);
            return;
        }
        if (game.scoreService.failed) {
            game.textFont.drawString(text.strings[334], 0, text.strings[334].length(), centerX, centerY, 1);
            return;
        }
        game.textFont.drawString(text.strings[335], 0, text.strings[335].length(), centerX, centerY, 1);
    }

    /**
     * Draws the screen title and, for kind 4 menus, the car class, car name, stat gauge, car
     * counter and stat outlines.
     */
    private void drawTitleAndCarInfo() {
        LanguageText text = game.gameText;
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int titleId = -1;
        // Root, options and help show title sprite 376 centred at y = 15; the online, board and
        // scores pages show a text title; any other page gets no title here.
        if (currentMenu != rootMenu && currentMenu != optionsMenu && currentMenu != helpMenu) {
            if (currentMenu == onlineMenu) {
                titleId = 314;
            } else if (currentMenu == boardMenu) {
                titleId = 372;
            } else if (currentMenu == scoresMenu) {
                titleId = 454;
            }
        } else {
            game.drawSprite(376, GameCanvas.screenWidth - game.getSpriteWidth(376) >> 1, 15);
        }
        if (titleId >= 0) {
            game.titleFont.drawString(text.strings[titleId], 0, text.strings[titleId].length(),
                    GameCanvas.screenWidth >> 1, 10, 1);
        }
        // Kind 4 is the car preview layout shared by ownedCarMenu, prizeCarMenu, offeredCarMenu and
        // carViewMenu.
        if (currentMenu.kind == 4) {
            text.drawFooter();
            ItemInfo car = carCatalog.getCar(previewCar);
            // The class title is string 97 + classIndex and the name below it string 196 +
            // previewCar, so both string tables are indexed from car data.
            game.titleFont.drawString(text.strings[97 + car.classIndex], 0, text.strings[97 + car.classIndex].length(),
                    GameCanvas.screenWidth >> 1, 0, 1);
            int nameY = 2 + (game.textFont.getHeight() + 2);
            game.smallTextFont.drawString(text.strings[196 + previewCar], 0, text.strings[196 + previewCar].length(),
                    GameCanvas.screenWidth >> 1, nameY, 1);
            LanguageText labels = game.gameText;
            // rows is the number of item rows drawn (at most pageSize), which puts the gauge just
            // above the item list. A 320-pixel screen, header height 14, one row, a 60-pixel gauge
            // and a 10-pixel font give gaugeY = 320 - 15 - 18 - 60 - 14 = 213.
            int rows = currentMenu.count >= currentMenu.pageSize ? currentMenu.pageSize : currentMenu.count;
            int gaugeHeight = game.getSpriteHeight(428);
            int labelHeight = game.smallTextFont.getHeight() + 4;
            int gaugeY = GameCanvas.screenHeight - 15 - (game.getHeaderHeight() + 4) * rows - gaugeHeight - labelHeight;
            game.drawSprite(428, (GameCanvas.screenWidth >> 1) - (game.getSpriteWidth(428) >> 1), gaugeY);
            // Strings 18, 19, 20 and 21 label the gauge's top, bottom, left and right;
            // drawCarStats plots engine rating, brake rating, handling rating and engine torque on
            // those same four sides.
            game.smallTextFont.drawString(labels.strings[18], 0, labels.strings[18].length(), GameCanvas.screenWidth >> 1,
                    gaugeY, 9);
            game.smallTextFont.drawString(labels.strings[19], 0, labels.strings[19].length(), GameCanvas.screenWidth >> 1,
                    gaugeY + game.getSpriteHeight(428), 1);
            game.smallTextFont.drawString(labels.strings[20], 0, labels.strings[20].length(),
                    (GameCanvas.screenWidth >> 1) - (game.getSpriteWidth(428) >> 1) - 2,
                    gaugeY + (game.getSpriteHeight(428) >> 1), 6);
            game.smallTextFont.drawString(labels.strings[21], 0, labels.strings[21].length(),
                    (GameCanvas.screenWidth >> 1) + (game.getSpriteWidth(428) >> 1) + 2,
                    gaugeY + (game.getSpriteHeight(428) >> 1), 4);
            // The side arrows are centred 1.5 quarters of the screen height (less 14) down from
            // the top; on a 320-pixel screen quarter is 76, so their centre is at y = 114.
            int quarter = GameCanvas.screenHeight - 14 >> 2;
            int arrowY = quarter + (quarter >> 1) - (game.getSpriteHeight(400) >> 1);
            if (currentMenu == ownedCarMenu || currentMenu == carViewMenu) {
                // The unlocked count is used both for the arrows and as the counter's total.
                int unlocked = game.profile.countUnlockedCars();
                // Arrows blink with bit 9 of game.distance, turning on and off every 512 units.
                // They are shown only when there is another unlocked car to move to.
                if (unlocked > 1 && (game.menuClock >> 9 & 1) != 0) {
                    game.drawSprite(400, 4, arrowY);
                    game.drawSprite(396, GameCanvas.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
                }
                // position of the current car among the unlocked ones
                ProfileStore profile = game.profile;
                // position is 1-based among unlocked cars, or -1 when selectedCar itself is
                // locked. For example, if cars 0, 2 and 5 are unlocked and selectedCar is 5, the
                // counter reads "3/3".
                int carId = selectedCar;
                int count = 0;
                int t = 0;
                int position;
                while (true) {
                    if (t >= 36) {
                        position = -1;
                        break;
                    }
                    if (profile.isCarUnlocked(t)) {
                        count++;
                        if (t == carId) {
                            position = count;
                            break;
                        }
                    }
                    t++;
                }
                game.scratchText = "";
                game.scratchText = game.scratchText + position;
                game.scratchText = game.scratchText + "/";
                game.scratchText = game.scratchText + unlocked;
                game.smallTextFont.drawString(game.scratchText, 0, game.scratchText.length(), 0,
                        20 + game.getSpriteHeight(400), 0);
                // A second outline compares against another car: selectedItem when onlineRaceSelected is
                // set, or the list-1 car when a downloaded entry is in use.
                if (onlineRaceSelected) {
                    if (selectedItem >= 0) {
                        drawCarStats(selectedItem, 16711935);
                    }
                } else if (game.config.waiting) {
                    drawCarStats(game.config.getCarListEntry(1, selectedItem), 16711935);
                }
                // The previewed car is outlined last, so its outline lies over any comparison
                // outline.
                drawCarStats(previewCar, 65535);
                return;
            }
            // The offeredCarMenu and prizeCarMenu counters show selectedItem + 1 out of the list size, and only
            // when the list has more than one car.
            if (currentMenu == offeredCarMenu) {
                int count = game.config.getCarListCount(0);
                if (count > 1) {
                    if ((game.menuClock >> 9 & 1) != 0) {
                        game.drawSprite(400, 4, arrowY);
                        game.drawSprite(396, GameCanvas.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
                    }
                    game.scratchText = "";
                    game.scratchText = game.scratchText + (selectedItem + 1);
                    game.scratchText = game.scratchText + "/";
                    game.scratchText = game.scratchText + count;
                    game.smallTextFont.drawString(game.scratchText, 0, game.scratchText.length(), 0,
                            20 + game.getSpriteHeight(400), 0);
                }
                drawCarStats(previewCar, 16776960);
                return;
            }
            if (currentMenu == prizeCarMenu) {
                int count = game.config.getCarListCount(1);
                if (count > 1) {
                    if ((game.menuClock >> 9 & 1) != 0) {
                        game.drawSprite(400, 4, arrowY);
                        game.drawSprite(396, GameCanvas.screenWidth - game.getSpriteWidth(396) - 4, arrowY);
                    }
                    game.scratchText = "";
                    game.scratchText = game.scratchText + (selectedItem + 1);
                    game.scratchText = game.scratchText + "/";
                    game.scratchText = game.scratchText + count;
                    game.smallTextFont.drawString(game.scratchText, 0, game.scratchText.length(), 0,
                            20 + game.getSpriteHeight(400), 0);
                }
                drawCarStats(previewCar, 16711935);
            }
        }
    }

    /**
     * Opens the phase 4 two-choice dialog of the given type with string textId as its text,
     * keeping the current phase in savedPhase and preselecting row 0. scrollTotal is counted at
     * screenWidth - 3 * margin, so margin and panelTop must already be set by stage 0 or
     * layoutPanel.
     */
    private void showConfirmDialog(int type, int textId, boolean modal) {
        LanguageText text = game.gameText;
        dialogType = type;
        savedPhase = phase;
        phase = 4;
        dialogSelection = 0;
        scrollText = text.strings[textId];
        scrollTotal = game.textFont.countLines(text.strings[textId], 0, text.strings[textId].length(),
                GameCanvas.screenWidth - margin * 3, panelTop + 5, 1, 0);
        scrollPosition = 0;
        scrollVisible = linesPerPage;
    }

    /**
     * Switches to a page, resets its selection and scroll to the top, and recounts enabledCount as
     * the number of items whose selected flag is clear.
     */
    final void setCurrentMenu(MenuPage menu) {
        System.gc();
        currentMenu = menu;
        // The selection is reset on every entry, so returning to a page always starts on its first
        // item.
        currentMenu.selected = 0;
        firstVisibleItem = 0;
        if (menu == boardMenu) {
            currentMenu.selected = 0;
            firstVisibleItem = 1;
        }
        // For example, an offline root page of 7 items, one of them the flagged online entry,
        // gives enabledCount 6.
        currentMenu.enabledCount = 0;
        for (int i = 0; i < currentMenu.count; i++) {
            if (!currentMenu.items[i].selected) {
                currentMenu.enabledCount++;
            }
        }
    }

    /**
     * Builds the page tree and resets the loader. Pages depend on serviceType, offline state,
     * catalogEnabled, the language count and isExtraItemEnabled(), so they reflect those values at
     * the time of the call.
     */
    final void init() {
        // loadStage -1 makes the first update() run stage 0.
        loadStage = -1;
        titleColor = 16777215;
        shadowColor = 8421504;
        musicPrepared = false;
        textDone = false;
        phase = 0;
        // The cup screen opens on the highest cup recorded in the profile.
        selectedCup = game.profile.getHighestCupIndex();
        selectedRace = 0;
        skipRequested = false;
        pendingMenu = null;
        // The catalog is created here but filled in at load stages 1, 2, 3, 7 and 8.
        carCatalog = new CarCatalog(game, game.meshLoader);
        game.helpPanel = null;
        // Items are built as (label, kind, value, submenu); paint, activateSelectedItem and
        // handleKeys read these back as id, kind, value and subMenu. The last MenuPage argument
        // matches the kind values tested in paint, update, handleKeys and render3D.
        ownedCarMenuItems = new MenuItem[1];
        ownedCarMenuItems[0] = new MenuItem(91, 19, -1, null);
        ownedCarMenu = new MenuPage(91, ownedCarMenuItems, 1, 4);
        prizeCarMenuItems = new MenuItem[1];
        // After a prize car is chosen (kind 18), ownedCarMenu opens with prizeCarMenu as its
        // parent.
        prizeCarMenuItems[0] = new MenuItem(92, 18, -1, ownedCarMenu);
        prizeCarMenu = new MenuPage(92, prizeCarMenuItems, 1, 4);
        offeredCarMenuItems = new MenuItem[1];
        offeredCarMenuItems[0] = new MenuItem(93, 21, -1, null);
        offeredCarMenu = new MenuPage(93, offeredCarMenuItems, 1, 4);
        cupMenuItems = new MenuItem[1];
        cupMenuItems[0] = new MenuItem(13, 5, -1, null);
        cupMenu = new MenuPage(13, cupMenuItems, 1, 5);
        raceListItems = null;
        raceListMenu = null;
        achievementsMenuItems = new MenuItem[1];
        achievementsMenuItems[0] = new MenuItem(0, 0, -1, null);
        achievementsMenu = new MenuPage(90, achievementsMenuItems, 1, 8);
        // hideItems stops paint() from drawing this page's rows and arrows; the achievement list
        // and the car view draw their own content.
        achievementsMenu.hideItems = true;
        carViewMenuItems = new MenuItem[1];
        carViewMenuItems[0] = new MenuItem(0, 0, -1, null);
        carViewMenu = new MenuPage(6, carViewMenuItems, 1, 4);
        carViewMenu.hideItems = true;
        // One item per available language, built from the language's name; its value is the
        // language index that dialog type 4 applies.
        int languageCount = game.gameText.langCount;
        languageMenuItems = new MenuItem[languageCount];
        for (int i = 0; i < languageCount; i++) {
            languageMenuItems[i] = new MenuItem(game.gameText.langEntries[i].name, 13, i, null);
        }
        languageMenu = new MenuPage(23, languageMenuItems, languageCount, 0);
        boolean extraItem = ControllerMidlet.isExtraItemEnabled();
        int extraCount = extraItem ? 1 : 0;
        optionsMenuItems = new MenuItem[extraCount + 4 + 1];
        optionsMenuItems[0] = new MenuItem(66, 12, 0, null);
        optionsMenuItems[1] = new MenuItem(62, 17, 0, null);
        optionsMenuItems[2] = new MenuItem(96, 14, 0, null);
        optionsMenuItems[3] = new MenuItem(23, 0, 0, languageMenu);
        // With fewer than two languages the language item is flagged, so drawing and navigation
        // skip it.
        optionsMenuItems[3].selected = languageMenu.count < 2;
        if (extraItem) {
            // The controller item exists only when isExtraItemEnabled() is true, which moves the
            // orientation item from index 4 to index 5.
            optionsMenuItems[4] = new MenuItem(22, 134217728, 0, null);
        }
        optionsMenuItems[extraItem ? 5 : 4] = new MenuItem(457, 268435456, 0, null);
        optionsMenu = new MenuPage(9, optionsMenuItems, extraCount + 4 + 1, 2);
        helpMenuItems = new MenuItem[4];
        helpMenuItems[0] = new MenuItem(35, 11, 0, null);
        helpMenuItems[1] = new MenuItem(37, 11, 1, null);
        helpMenuItems[2] = new MenuItem(38, 11, 2, null);
        helpMenuItems[3] = new MenuItem(39, 11, 3, null);
        helpMenu = new MenuPage(10, helpMenuItems, 4, 3);
        submitMenuItems = new MenuItem[1];
        submitMenuItems[0] = new MenuItem(335, 48, 0, null);
        submitMenu = new MenuPage(372, submitMenuItems, 1, 47);
        submitMenu.hideItems = true;
        uploadMenuItems = new MenuItem[1];
        uploadMenuItems[0] = new MenuItem(374, 40, 0, null);
        uploadMenu = new MenuPage(372, uploadMenuItems, 1, 42);
        detailMenuItems = new MenuItem[1];
        detailMenuItems[0] = new MenuItem(374, 0, 0, null);
        new MenuPage(377, detailMenuItems, 1, 41);
        scoresMenuItems = new MenuItem[1];
        scoresMenuItems[0] = new MenuItem(374, 43, 1, null);
        scoresMenu = new MenuPage(378, scoresMenuItems, 1, 40);
        hintMenuItems = new MenuItem[1];
        hintMenuItems[0] = new MenuItem(374, 42, 1, null);
        hintMenu = new MenuPage(378, hintMenuItems, 1, 45);
        cupBoardMenuItems = new MenuItem[1];
        cupBoardMenuItems[0] = new MenuItem(382, 47, 1, ownedCarMenu);
        cupBoardMenu = new MenuPage(378, cupBoardMenuItems, 1, 46);
        boardMenuItems = new MenuItem[10];
        // Board ranges are offered as 5 items for serviceType 1 and as 10 items for types 2 and 3;
        // the array has room for 10 in either case.
        if (game.scoreService.serviceType == 1) {
            boardMenuItems[0] = new MenuItem(320, 41, 5, uploadMenu);
            boardMenuItems[1] = new MenuItem(319, 41, 4, uploadMenu);
            boardMenuItems[2] = new MenuItem(318, 41, 3, uploadMenu);
            boardMenuItems[3] = new MenuItem(317, 41, 2, uploadMenu);
            boardMenuItems[4] = new MenuItem(316, 41, 1, uploadMenu);
            boardMenu = new MenuPage(372, boardMenuItems, 5, 0);
        } else if (game.scoreService.serviceType == 2 || game.scoreService.serviceType == 3) {
            boardMenuItems[0] = new MenuItem(364, 41, 10, uploadMenu);
            boardMenuItems[1] = new MenuItem(363, 41, 9, uploadMenu);
            boardMenuItems[2] = new MenuItem(362, 41, 8, uploadMenu);
            boardMenuItems[3] = new MenuItem(361, 41, 7, uploadMenu);
            boardMenuItems[4] = new MenuItem(360, 41, 6, uploadMenu);
            boardMenuItems[5] = new MenuItem(359, 41, 5, uploadMenu);
            boardMenuItems[6] = new MenuItem(358, 41, 4, uploadMenu);
            boardMenuItems[7] = new MenuItem(357, 41, 3, uploadMenu);
            boardMenuItems[8] = new MenuItem(356, 41, 2, uploadMenu);
            boardMenuItems[9] = new MenuItem(355, 41, 1, uploadMenu);
            boardMenu = new MenuPage(372, boardMenuItems, 10, 0);
        }
        // The online page's items depend on serviceType: type 2 lists boardMenu, scoresMenu,
        // messageMenu and a kind 46 item with no submenu; type 3 lists scoresMenu, boardMenu and
        // messageMenu; type 1 lists cupBoardMenu, scoresMenu and boardMenu.
        onlineMenuItems = new MenuItem[4];
        int onlineCount = 0;
        if (game.scoreService.serviceType == 2) {
            messageMenuItems = new MenuItem[1];
            messageMenuItems[0] = new MenuItem(374, 0, 343, null);
            messageMenu = new MenuPage(352, messageMenuItems, 1, 44);
            onlineCount++;
            onlineMenuItems[0] = new MenuItem(315, 0, 0, boardMenu);
            onlineCount++;
            onlineMenuItems[1] = new MenuItem(350, 43, 0, scoresMenu);
            onlineCount++;
            onlineMenuItems[2] = new MenuItem(352, 44, 0, messageMenu);
            onlineCount++;
            onlineMenuItems[3] = new MenuItem(354, 46, 0, null);
        } else if (game.scoreService.serviceType == 3) {
            messageMenuItems = new MenuItem[1];
            messageMenuItems[0] = new MenuItem(374, 0, 343, null);
            messageMenu = new MenuPage(352, messageMenuItems, 1, 44);
            onlineCount++;
            onlineMenuItems[0] = new MenuItem(350, 43, 0, scoresMenu);
            onlineCount++;
            onlineMenuItems[1] = new MenuItem(315, 0, 0, boardMenu);
            onlineCount++;
            onlineMenuItems[2] = new MenuItem(353, 44, 0, messageMenu);
        } else if (game.scoreService.serviceType == 1) {
            onlineCount++;
            onlineMenuItems[0] = new MenuItem(5, 40, 0, cupBoardMenu);
            onlineCount++;
            onlineMenuItems[1] = new MenuItem(350, 43, 0, scoresMenu);
            onlineCount++;
            onlineMenuItems[2] = new MenuItem(315, 0, 0, boardMenu);
        }
        if (game.scoreService.serviceType == 2) {
            onlineMenu = new MenuPage(348, onlineMenuItems, onlineCount, 0);
        } else if (game.scoreService.serviceType == 1) {
            onlineMenu = new MenuPage(314, onlineMenuItems, onlineCount, 0);
        } else if (game.scoreService.serviceType == 3) {
            onlineMenu = new MenuPage(349, onlineMenuItems, onlineCount, 0);
        }
        itemCount = 0;
        // Sized for the largest case: two race items, online, achievements, options, catalog, help
        // and the last item make 8.
        rootMenuItems = new MenuItem[8];
        rootMenuItems[itemCount++] = new MenuItem(3, 10, 0, cupMenu);
        rootMenuItems[itemCount++] = new MenuItem(4, 7, 0, cupMenu);
        // Offline, the online entry is shown disabled. paint() draws label 6 with the unlocked
        // car count instead of its plain text.
        if (game.scoreService.offline) {
            rootMenuItems[itemCount] = new MenuItem(6, 0, 0, onlineMenu);
            rootMenuItems[itemCount++].selected = true;
        } else if (game.scoreService.serviceType == 2) {
            rootMenuItems[itemCount++] = new MenuItem(348, 0, 0, onlineMenu);
        } else if (game.scoreService.serviceType == 1) {
            rootMenuItems[itemCount++] = new MenuItem(314, 0, 0, onlineMenu);
        } else if (game.scoreService.serviceType == 3) {
            rootMenuItems[itemCount++] = new MenuItem(349, 0, 0, onlineMenu);
        }
        rootMenuItems[itemCount++] = new MenuItem(90, 22, 0, achievementsMenu);
        rootMenuItems[itemCount++] = new MenuItem(9, 0, 0, optionsMenu);
        if (game.catalogEnabled) {
            rootMenuItems[itemCount++] = new MenuItem(238, 131072, 0, null);
        }
        rootMenuItems[itemCount++] = new MenuItem(10, 0, 0, helpMenu);
        rootMenuItems[itemCount++] = new MenuItem(12, 1, 0, null);
        rootMenu = new MenuPage(50, rootMenuItems, itemCount, 1);
        rootMenu.count = itemCount;
        // The root page is current from the start, although stage 8 selects the page again once
        // loading finishes.
        currentMenu = rootMenu;
        textDone = false;
        introPending = false;
    }

    /**
     * Drops the pages and items built by init(), the item lists and the car catalog so they can be
     * collected; flushKeys() first discards queued key input.
     */
    final void release() {
        game.flushKeys();
        for (int i = 0; i < itemCount; i++) {
            if (rootMenuItems[i] != null) {
                rootMenuItems[i].text = null;
                rootMenuItems[i] = null;
            }
        }
        rootMenu = null;
        for (int i = 0; i < 1; i++) {
            if (ownedCarMenuItems[i] != null) {
                ownedCarMenuItems[i].text = null;
                ownedCarMenuItems[i] = null;
            }
        }
        ownedCarMenu = null;
        for (int i = 0; i < 1; i++) {
            if (prizeCarMenuItems[0] != null) {
                prizeCarMenuItems[0].text = null;
                prizeCarMenuItems[0] = null;
            }
        }
        prizeCarMenu = null;
        for (int i = 0; i < 1; i++) {
            if (offeredCarMenuItems[0] != null) {
                offeredCarMenuItems[0].text = null;
                offeredCarMenuItems[0] = null;
            }
        }
        offeredCarMenu = null;
        for (int i = 0; i < 1; i++) {
            if (cupMenuItems[0] != null) {
                cupMenuItems[0].text = null;
                cupMenuItems[0] = null;
            }
        }
        cupMenu = null;
        // init() leaves the race list null, so it is cleared only when present.
        if (raceListMenu != null) {
            for (int i = 0; i < raceListMenu.count; i++) {
                if (raceListItems[i] != null) {
                    raceListItems[i].text = null;
                    raceListItems[i] = null;
                }
            }
            raceListItems = null;
        }
        for (int i = 0; i < 1; i++) {
            if (carViewMenuItems[i] != null) {
                carViewMenuItems[i].text = null;
                carViewMenuItems[i] = null;
            }
        }
        carViewMenu = null;
        if (game.itemLists != null) {
            game.itemLists = null;
        }
        for (int i = 0; i < 1; i++) {
            if (achievementsMenuItems[0] != null) {
                achievementsMenuItems[0].text = null;
                achievementsMenuItems[0] = null;
            }
        }
        achievementsMenu = null;
        if (languageMenu != null) {
            for (int i = 0; i < languageMenu.count; i++) {
                if (languageMenuItems[i] != null) {
                    languageMenuItems[i].text = null;
                    languageMenuItems[i] = null;
                }
            }
            languageMenu = null;
        }
        for (int i = 0; i < 4; i++) {
            if (optionsMenuItems[i] != null) {
                optionsMenuItems[i].text = null;
                optionsMenuItems[i] = null;
            }
        }
        optionsMenu = null;
        for (int i = 0; i < 4; i++) {
            helpMenuItems[i] = null;
        }
        helpMenu = null;
        for (int i = 0; i < 4; i++) {
            if (onlineMenuItems[i] != null) {
                onlineMenuItems[i].text = null;
                onlineMenuItems[i] = null;
            }
        }
        onlineMenu = null;
        for (int i = 0; i < 10; i++) {
            if (boardMenuItems[i] != null) {
                boardMenuItems[i].text = null;
                boardMenuItems[i] = null;
            }
        }
        boardMenu = null;
        for (int i = 0; i < 1; i++) {
            if (scoresMenuItems[0] != null) {
                scoresMenuItems[0].text = null;
                scoresMenuItems[0] = null;
            }
        }
        scoresMenu = null;
        for (int i = 0; i < 1; i++) {
            if (submitMenuItems[0] != null) {
                submitMenuItems[0].text = null;
                submitMenuItems[0] = null;
            }
        }
        submitMenu = null;
        for (int i = 0; i < 1; i++) {
            if (uploadMenuItems[0] != null) {
                uploadMenuItems[0].text = null;
                uploadMenuItems[0] = null;
            }
        }
        uploadMenu = null;
        for (int i = 0; i < 1; i++) {
            if (detailMenuItems[0] != null) {
                detailMenuItems[0].text = null;
                detailMenuItems[0] = null;
            }
        }
        for (int i = 0; i < 1; i++) {
            if (hintMenuItems[0] != null) {
                hintMenuItems[0].text = null;
                hintMenuItems[0] = null;
            }
        }
        hintMenu = null;
        for (int i = 0; i < 1; i++) {
            if (cupBoardMenuItems[0] != null) {
                cupBoardMenuItems[0].text = null;
                cupBoardMenuItems[0] = null;
            }
        }
        cupBoardMenu = null;
        // messageMenu exists only for serviceType 2 and 3, the cases where init() created it.
        if (game.scoreService.serviceType == 2 || game.scoreService.serviceType == 3) {
            for (int i = 0; i < 1; i++) {
                if (messageMenuItems[0] != null) {
                    messageMenuItems[0].text = null;
                    messageMenuItems[0] = null;
                }
            }
            messageMenu = null;
        }
        carCatalog = null;
    }

    /**
     * Called once per frame with the frame time dt. It runs the loader, the splash timeout, page
     * polling and camera easing, depending on loadStage.
     */
    final void update(int dt) {
        // elapsedTime only grows; idleDeadline is set relative to it.
        elapsedTime += dt;
        if (game.redrawRequested) {
            game.redrawRequested = false;
        }
        // While loading, each call runs one stage and then repaints, so the heavy loads are spread
        // over frames.
        if (loadStage >= -1 && loadStage <= 9) {
            loadStage++;
            if (loadStage > 8 && loadStage < 9 && game.loadSpeed >= 10) {
                loadStage += 20;
                if (loadStage >= 9) {
                    loadStage = 9;
                }
            }
            LanguageText text = game.gameText;
            switch (loadStage) {
                // Stage 0 resets race settings, the camera start pose and the panel layout, then
                // restores the last previewed car.
                case 0: {
                    game.repaintNow();
                    game.menuClock = 0;
                    textDone = false;
                    phase = 0;
                    game.config.pendingValue = -1;
                    game.config.choice = -1;
                    game.config.waiting = false;
                    lineHeight = game.textFont.getHeight();
                    popupVisible = false;
                    firstVisibleItem = 0;
                    // The camera starts at the pose used while a popup is active and targets the
                    // root page's pose, so the first frames ease from one into the other.
                    camX = 280;
                    camY = -300;
                    camZ = 1064;
                    camPitch = 190;
                    camYaw = 168;
                    cameraPreset = 0;
                    targetCamX = 280;
                    targetCamY = -380;
                    targetCamZ = 1000;
                    targetPitch = 16;
                    targetYaw = 180;
                    // Same panel layout as layoutPanel().
                    margin = 15;
                    panelWidth = GameCanvas.screenWidth - (margin << 1);
                    panelHeight = GameCanvas.screenHeight / 2;
                    rowHeight = 18;
                    panelTop = 50;
                    panelLeft = GameCanvas.screenWidth / 2 - panelWidth / 2;
                    linesPerPage = panelHeight / game.menuItemFont.getHeight();
                    // lastLevel holds the last car browsed in ownedCarMenu or carViewMenu; a value
                    // outside 0 to 35 falls back to car 0.
                    selectedCar = game.profile.lastLevel;
                    if (selectedCar < 0 || selectedCar >= 36) {
                        selectedCar = 0;
                    }
                    ProfileStore profile = game.profile;
                    int unlockedCount = 0;
                    // Only slots 0 to 32 are counted, so unlockedCount reaches 33 exactly when all
                    // of them are unlocked.
                    for (int t = 0; t <= 32; t++) {
                        if (profile.isCarUnlocked(t)) {
                            unlockedCount++;
                        }
                    }
                    findCar: {
                        // Unless the one-time grant applies, selectedCar moves forward to the first
                        // unlocked car at or after it, or becomes 0 when none is found. The
                        // grant path leaves selectedCar as it was.
                        if (unlockedCount != 33 || game.profile.bonusCarGiven) {
                            do {
                                if (game.profile.isCarUnlocked(selectedCar)) {
                                    break findCar;
                                }
                            } while (++selectedCar < 36);
                            selectedCar = 0;
                        } else {
                            // every regular car unlocked: grant the bonus car once
                            game.profile.unlockCar(6);
                            game.profile.bonusCarGiven = true;
                            game.profile.saveProfile();
                            Menu popup = new Menu(game);
                            popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[152])));
                            game.popupQueue.enqueue(popup, -1);
                        }
                    }
                    // selectedItem restarts at list index 0, and needsRefresh forces a model load
                    // once a car page is shown.
                    selectedItem = 0;
                    previewCar = -1;
                    game.boostTimer = 0;
                    game.cameraShakeTimer = 0;
                    game.bestTime2 = 0;
                    needsRefresh = true;
                    loadingSpriteShown = false;
                    break;
                }
                case 1:
                    // Stage 1 loads the menu sprites that unload() later releases, then the engine
                    // table.
                    game.loadSprite(434, false);
                    game.loadSprite(440, false);
                    game.loadSprite(446, false);
                    game.loadSprite(452, false);
                    game.loadSprite(458, false);
                    game.loadSprite(464, false);
                    game.loadSprite(470, false);
                    game.loadSprite(476, false);
                    game.loadSprite(482, false);
                    game.loadSprite(376, false);
                    game.loadSprite(372, false);
                    game.loadSprite(328, false);
                    game.loadSprite(404, false);
                    game.loadSprite(400, false);
                    game.loadSprite(396, false);
                    game.loadSprite(392, false);
                    game.loadSprite(352, false);
                    game.loadSprite(336, false);
                    game.loadSprite(332, false);
                    game.loadSprite(364, false);
                    game.loadSprite(428, false);
                    carCatalog.loadEngines();
                    break;
                case 2:
                    // Stage 2 opens the online prompt as dialog type 1 only when a prompt is
                    // pending, prompts are enabled and the service is not offline; otherwise the
                    // pending prompt is dropped. panelTop and linesPerPage used here come from
                    // stage 0.
                    if (game.scoreService.promptPending) {
                        if (game.scoreService.promptEnabled) {
                            if (!game.scoreService.offline) {
                                String message = text.strings[365];
                                savedPhase = phase;
                                phase = 4;
                                dialogType = 1;
                                dialogSelection = 0;
                                scrollText = message;
                                scrollTotal = game.textFont.countLines(scrollText, 0, scrollText.length(),
                                        GameCanvas.screenWidth - 40, panelTop + 3, 1, 0);
                                scrollPosition = 0;
                                scrollVisible = linesPerPage;
                            } else {
                                game.scoreService.promptPending = false;
                            }
                        } else {
                            game.scoreService.promptPending = false;
                        }
                    }
                    carCatalog.loadCars();
                    break;
                case 3:
                    // Stage 3 creates the three render views before stages 4 and 5 load models
                    // into views 1 and 2.
                    sceneViews = new RenderLink[3];
                    for (int i = 0; i < 3; i++) {
                        if (sceneViews[i] == null) {
                            sceneViews[i] = new RenderLink(game);
                        }
                    }
                    carCatalog.loadHandlingAndBrakes();
                    break;
                case 4:
                    sceneViews[1].loadModel(6);
                    break;
                case 5:
                    sceneViews[2].loadModel(20);
                    break;
                case 6:
                    // Stage 6 loads the menu scene drawn behind pages of kind 1 to 3.
                    menuMeshes = MeshLoader.loadMeshes("ff6_3d_menu.m3g");
                    break;
                case 7: {
                    // The reflection texture must exist before the plane's Appearance is built, so
                    // createReflection runs first; the Appearance takes its polygon and
                    // compositing modes from meshLoader.
                    carCatalog.createReflection();
                    reflectionMesh = MeshLoader.loadMeshes("reflection_plane.m3g")[0];
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(game.meshLoader.polygonMode);
                    appearance.setCompositingMode(game.meshLoader.compositingMode);
                    appearance.setTexture(0, carCatalog.reflectionTexture);
                    reflectionMesh.setAppearance(0, appearance);
                    break;
                }
                case 8: {
                    // musicPrepared makes the preload happen only once per load. restart() sets it
                    // beforehand, so a restart skips this step.
                    if (!musicPrepared) {
                        game.preloadSound(608);
                        musicPrepared = true;
                    }
                    carCatalog.finishLoading(true);
                    // resumeMusic follows skipRequested. Every route from stage 10 to 11 leaves
                    // skipRequested true and only init() clears it, so it is false on the first
                    // load and true after restart(), when sound 608 starts here.
                    boolean resumeMusic = true;
                    if (!skipRequested) {
                        resumeMusic = false;
                    }
                    // Coming back from an online race, scoreSubmitted opens the submit screen.
                    // Otherwise the first online item is activated again.
                    if (onlineRaceSelected && pendingMenu == onlineMenu) {
                        if (scoreSubmitted) {
                            setCurrentMenu(submitMenu);
                        } else {
                            currentMenu = onlineMenu;
                            currentMenu.selected = 0;
                            // The online page's first item runs again as if chosen, so its request
                            // and its submenu are repeated.
                            activateSelectedItem();
                        }
                    } else if (pendingMenu == null) {
                        setCurrentMenu(rootMenu);
                    } else {
                        setCurrentMenu(pendingMenu);
                    }
                    if (resumeMusic) {
                        game.soundResumePending = false;
                        game.playSound(608);
                    }
                    loadingSpriteShown = false;
                    if (introPending) {
                        introPending = false;
                        if (loadStage < 11) {
                            introPending = true;
                            break;
                        }
                        if (!textDone) {
                            textDone = true;
                            LanguageText labels = game.gameText;
                            savedPhase = phase;
                            phase = 5;
                            dialogSelection = 0;
                            scrollText = labels.strings[47];
                            scrollTotal = game.textFont.countLines(labels.strings[47], 0, labels.strings[47].length(),
                                    GameCanvas.screenWidth - margin * 3, panelTop + 5, 1, 0);
                            scrollPosition = 0;
                            scrollVisible = linesPerPage;
                        }
                    }
                    break;
                }
                case 9:
                    // Stage 9 zeroes menuClock, so the 10000-unit splash timeout and the key
                    // debounce both count from the end of loading.
                    game.menuClock = 0;
                    break;
                default:
                    break;
            }
            game.repaintNow();
            // When an earlier pass already skipped the splash, stage 10 moves straight on to 11
            // and releases splash sprite 506.
            if (loadStage == 10) {
                if (skipRequested) {
                    loadStage = 11;
                    game.releaseSprite(506);
                    game.menuClock = 0;
                }
                game.popupQueue.update();
            }
        } else if (loadStage == 11) {
            // The notice popup and the first-car grant run only in phase 0, not while a dialog,
            // the help page or the text panel is open.
            if (phase == 0) {
                if (game.pendingNotice) {
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[65])));
                    game.popupQueue.enqueue(popup, -1);
                    game.pendingNotice = false;
                }
                // The first time the cup menu is reached without car 0 unlocked, that car is
                // unlocked, saved and announced.
                if (currentMenu == cupMenu && !game.profile.isCarUnlocked(0)) {
                    game.profile.unlockCar(0);
                    selectedCar = 0;
                    game.profile.saveProfile();
                    Menu popup = new Menu(game);
                    popup.addItem(new ScrollWrapper(game, new TextBlock(game, game.smallTextFont, game.gameText.strings[153])));
                    game.popupQueue.enqueue(popup, -1);
                }
            }
            if (currentMenu != null) {
                if (currentMenu.kind == 4) {
                    // Car pages keep turning the preview; render3D uses rotationAngle >> 5 as
                    // degrees.
                    rotationAngle += dt >> 1;
                    // The load needs three things: needsRefresh, the deadline has passed, and
                    // paint() has already shown the loading sprite and set loadingSpriteShown. This
                    // guarantees the indicator appears on screen for at least one frame before the
                    // blocking model load.
                    if (needsRefresh && loadingSpriteShown && idleDeadline < elapsedTime) {
                        sceneViews[0].loadModel(previewCar);
                        needsRefresh = false;
                        loadingSpriteShown = false;
                        System.gc();
                    }
                }
                // tickerText is set when the achievements item builds its list; the ticker then
                // walks left by one step per update.
                if (currentMenu == achievementsMenu) {
                    GameCanvas.assertCheck(tickerText != null,
                            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 2451, game);
                    // On a 240-pixel screen with 300-pixel text, tickerOffset wraps back to -20
                    // after passing 540.
                    tickerOffset++;
                    if (tickerOffset > game.smallTextFont.stringWidth(tickerText, 0, tickerText.length())
                            + GameCanvas.screenWidth) {
                        tickerOffset = -20;
                    }
                    game.itemLists[0].markScrolled(dt);
                }
                // The submit screen polls the service status. Status 7 submits a "car,time"
                // payload, 1 returns to the root menu, and 8 starts the downloaded race.
                if (currentMenu.kind == 47 && game.scoreService.connected && !game.scoreService.failed) {
                    if (game.scoreService.failed) {
                        currentMenu = onlineMenu;
                        currentMenu.selected = 0;
                        activateSelectedItem();
                        return;
                    }
                    if (game.scoreService.status == 7) {
                        // scoreText must hold a plain integer; Integer.parseInt throws
                        // NumberFormatException otherwise.
                        int time = Integer.parseInt(game.scoreService.scoreText);
                        int entryRank = game.scoreService.chosenEntryRank;
                        int carId = game.scoreService.chosenEntryCar;
                        game.scratchText = "";
                        // For car 12 and time 53210 the payload is "12,53210".
                        game.scratchText = game.scratchText + "" + carId + "," + time;
                        game.scoreService.payload = new String(game.scratchText);
                        game.scoreService.downloadGhost(entryRank, game.scoreService.boardIds[selectedCup], game.scoreService.payload);
                        game.finishSubmit();
                    } else if (game.scoreService.status == 1) {
                        setCurrentMenu(rootMenu);
                    } else if (game.scoreService.status == 8) {
                        // The downloaded bytes must be in place before loadGhost and are cleared
                        // after it. The game then switches to state 8192.
                        game.ghostBytes = game.scoreService.ghostBytes;
                        game.resetGhostAndRecordBuffers();
                        game.loadGhost();
                        game.scoreService.resetDownload();
                        game.ghostBytes = null;
                        game.scoreService.close();
                        game.setState(8192);
                        return;
                    }
                }
            }
            // Camera targets: an active popup takes the start pose from stage 0, kinds 1, 2 and 3
            // each have their own pose, and any other kind keeps the last target.
            if (game.popupQueue.isActive()) {
                targetCamX = 280;
                targetCamY = -300;
                targetCamZ = 1064;
                targetPitch = 190;
                targetYaw = 168;
            } else if (currentMenu.kind == 1) {
                targetCamX = 280;
                targetCamY = -380;
                targetCamZ = 1000;
                targetPitch = 16;
                targetYaw = 180;
            } else if (currentMenu.kind == 2) {
                targetCamX = -300;
                targetCamY = -380;
                targetCamZ = 1064;
                targetPitch = 16;
                targetYaw = 168;
            } else if (currentMenu.kind == 3) {
                targetCamX = 1200;
                targetCamY = -380;
                targetCamZ = 1064;
                targetPitch = 16;
                targetYaw = 168;
            }
            // step is dt / 1000, for example 0.05 for dt 50; easeStep returns this frame's change
            // toward each target, which is added to the current value.
            float step = dt / 1000.0F;
            camX += GameCanvas.easeStep(camX, targetCamX, step);
            camY += GameCanvas.easeStep(camY, targetCamY, step);
            camZ += GameCanvas.easeStep(camZ, targetCamZ, step);
            camPitch += GameCanvas.easeStep(camPitch, targetPitch, step);
            camYaw += GameCanvas.easeStep(camYaw, targetYaw, step);
        } else {
            // The splash ends by itself once menuClock passes 10000, doing the same work as a key
            // skip, except that demo mode only calls randomize() instead of loading a random race.
            if (loadStage == 10 && game.menuClock > 10000) {
                skipRequested = true;
                loadStage = 11;
                game.menuClock = 0;
                game.releaseSprite(506);
                game.scoreService.cancel();
                game.soundResumePending = false;
                game.playSound(608);
                if (game.isDemoMode()) {
                    game.config.randomize();
                }
                game.menuClock = 0;
                return;
            }
            // While the splash waits, the deadline keeps moving, so no car model can load until a
            // second after the menu starts.
            idleDeadline = elapsedTime + 1000;
        }
        if (phase >= 3) {
            return;
        }
    }

    /**
     * Puts the loader back to stage -1 so update() repeats stages 0 to 10; skipRequested and the
     * pages are left as they were. Splash sprite 506 is loaded here because stage 0 may draw it.
     */
    final void restart() {
        game.raceActive = false;
        showLoadingText = false;
        game.preloadSound(608);
        game.loadSprite(506, false);
        musicPrepared = true;
        game.soundResumePending = false;
        game.repaintNow();
        game.menuClock = 0;
        loadStage = -1;
    }

    /**
     * Recomputes the text panel layout from the current screen size. A 240x320 screen with a
     * 16-pixel menu font gives panelWidth 210, panelLeft 15, panelHeight 160 and linesPerPage 10.
     */
    public final void layoutPanel() {
        margin = 15;
        panelWidth = GameCanvas.screenWidth - (margin << 1);
        panelHeight = GameCanvas.screenHeight / 2;
        rowHeight = 18;
        panelTop = 50;
        panelLeft = GameCanvas.screenWidth / 2 - panelWidth / 2;
        linesPerPage = panelHeight / game.menuItemFont.getHeight();
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Frees what the loader brought in: the stage 1 sprites, the splash sprite while it may still
     * be loaded (it is released on reaching stage 11), the meshes, the catalog data and the render
     * views.
     */
    final void unload() {
        // paint()'s menu branch returns while currentMenu is null.
        currentMenu = null;
        if (loadStage < 11) {
            game.releaseSprite(506);
        }
        game.releaseSprite(434);
        game.releaseSprite(440);
        game.releaseSprite(446);
        game.releaseSprite(452);
        game.releaseSprite(458);
        game.releaseSprite(464);
        game.releaseSprite(470);
        game.releaseSprite(476);
        game.releaseSprite(482);
        game.releaseSprite(372);
        game.releaseSprite(328);
        game.releaseSprite(376);
        game.releaseSprite(404);
        game.releaseSprite(400);
        game.releaseSprite(396);
        game.releaseSprite(392);
        game.releaseSprite(352);
        game.releaseSprite(336);
        game.releaseSprite(332);
        game.releaseSprite(364);
        game.releaseSprite(428);
        musicPrepared = false;
        game.flushKeys();
        game.needsFullRepaint = true;
        menuMeshes = null;
        reflectionMesh = null;
        if (carCatalog != null) {
            carCatalog.release();
        }
        // sceneViews is created at stage 3, so this loop expects loading to have reached that
        // stage.
        for (int i = 0; i < 3; i++) {
            sceneViews[i] = null;
        }
        System.gc();
    }

    /**
     * Turns a help text into a scrollable column of text blocks held in game.helpPanel and enters
     * phase 1.
     */
    final void showHelpPage(int page, boolean modal) {
        // The page number picks both the help text, through getHelpTextId, and the title: pages 1
        // to 3 use strings 37 to 39, any other page string 35.
        int textId = game.gameText.getHelpTextId(page);
        switch (page) {
            case 1:
                titleStringIndex = 37;
                break;
            case 2:
                titleStringIndex = 38;
                break;
            case 3:
                titleStringIndex = 39;
                break;
            default:
                titleStringIndex = 35;
                break;
        }
        LanguageText text = game.gameText;
        CompositeElement blocks = new CompositeElement(game);
        String source = text.strings[textId];
        // Text 43 gets the controller's version string appended after a blank line.
        if (textId == 43) {
            source = source + "\n\n" + ControllerMidlet.getVersion();
        }
        int length = source.length();
        game.scratchText = "";
        boolean flush = false;
        boolean heading = false;
        // start marks the first character not yet copied into scratchText and end the limit of the
        // next copy; scratchText collects one block until it is flushed.
        int start = 0;
        int end = 0;
        // split the text into blocks; "\h" starts a heading, "\a", "\s", "\v" insert MIDlet properties
        for (int pos = 0; pos < length; pos++) {
            char ch = source.charAt(pos);
            // A backslash must not be the last character, since charAt(pos + 1) would then throw
            // StringIndexOutOfBoundsException.
            if (ch == '\\') {
                char tag = source.charAt(pos + 1);
                boolean handled = true;
                switch (tag) {
                    case 'a': {
                        int cut = pos - 1;
                        if (start < cut) {
                            game.scratchText = game.scratchText + source.substring(start, cut);
                        }
                        // getAppProperty is the MIDP call that reads a named attribute from the
                        // application descriptor or manifest; its value is followed by a newline.
                        game.scratchText = game.scratchText
                                + GameCanvas.midlet.getAppProperty("MIDlet-Name");
                        game.scratchText = game.scratchText + "\n";
                        end = pos;
                        start = pos;
                        break;
                    }
                    // \c and \l produce no output; only the two tag characters are consumed.
                    case 'c':
                    case 'l':
                        break;
                    case 'h':
                        // \h flushes the text before it as a plain block and starts a heading that
                        // runs to the next newline.
                        end = pos - 1;
                        flush = true;
                        heading = true;
                        break;
                    case 's': {
                        int cut = pos - 1;
                        if (start < cut) {
                            game.scratchText = game.scratchText + source.substring(start, cut);
                        }
                        game.scratchText = game.scratchText
                                + GameCanvas.midlet.getAppProperty("MIDlet-Version");
                        game.scratchText = game.scratchText + "\n";
                        end = pos;
                        start = pos;
                        break;
                    }
                    case 'v': {
                        int cut = pos - 1;
                        if (start < cut) {
                            game.scratchText = game.scratchText + source.substring(start, cut);
                        }
                        game.scratchText = game.scratchText
                                + GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                        game.scratchText = game.scratchText + "\n";
                        end = pos;
                        start = pos;
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                if (handled) {
                    if (start < end) {
                        game.scratchText = game.scratchText + source.substring(start, end);
                    }
                    // After a handled tag pos moves past it, the loop's own pos++ moves one
                    // further, and start = pos keeps that next character in the following copy.
                    pos += 2;
                    start = pos;
                    end = pos;
                }
            }
            // Blocks use smallTextFont with no padding unless a heading is being closed.
            BitmapFont font = game.smallTextFont;
            int padding = 0;
            // A newline ends a heading: its text becomes a block in headingFont with 8 pixels of
            // padding, and start moves past the newline.
            if (ch == '\n' && heading) {
                heading = false;
                int cut = pos;
                flush = true;
                font = game.headingFont;
                padding = 8;
                if (start < cut) {
                    game.scratchText = game.scratchText + source.substring(start, cut);
                }
                end = start = pos + 1;
            }
            // The last character forces a flush, so the tail of the text becomes a block.
            if (pos == length - 1 && start != pos) {
                end = pos + 1;
                flush = true;
            }
            if (flush) {
                if (start < end) {
                    game.scratchText = game.scratchText + source.substring(start, end);
                }
                // Empty text makes no block, so tags next to each other do not add blank entries.
                if (game.scratchText.length() > 0) {
                    TextBlock block = new TextBlock(game, font, game.scratchText);
                    block.setWidth(GameCanvas.screenWidth);
                    block.setPadding(0, padding);
                    block.setPadding(1, padding);
                    game.scratchText = "";
                    blocks.addChild(block);
                    start = pos;
                    end = pos;
                }
                flush = false;
            }
        }
        // The panel fills the screen below the title: height minus 4, minus 15, minus the title
        // font height plus 8. A 320-pixel screen with a 16-pixel title font gives 277.
        int titleHeight = game.titleFont.getHeight() + 8;
        game.helpPanel = new ScrollWrapper(game, blocks);
        game.helpPanel.update();
        game.helpPanel.setViewHeight(GameCanvas.screenHeight - 4 - 15 - titleHeight);
        textDone = false;
        // In phase 1 paint() calls drawHelpPage and handleKeys passes keys to helpPanel.
        phase = 1;
    }

    /**
     * game.camera must be open.
     */
    final void closeHelpPage() {
        game.helpPanel.release();
        game.helpPanel = null;
        popupVisible = false;
        textDone = false;
        // Phase 0 returns input and drawing to the menu list.
        phase = 0;
    }

    /**
     * Draws the help page on black: footer, caption 2, the title string, then the panel 8 pixels
     * below the title font height.
     */
    final void drawHelpPage() {
        LanguageText text = game.gameText;
        game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        text.drawFooter();
        text.drawCaption(2, 1);
        game.titleFont.drawString(text.strings[titleStringIndex], 0, text.strings[titleStringIndex].length(),
                GameCanvas.screenWidth >> 1, 0, 1);
        int y = 0 + game.titleFont.getHeight();
        y += 8;
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.helpPanel.draw(0, y);
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * keys is a bit set of pressed keys. The checks run in a fixed order: debounce, deferred
     * sound, splash, loading, online-page routing, then the handler for the current phase.
     */
    final void handleKeys(int keys) {
        // For 250 units after any menuClock reset, only key sets containing bit 0x200 get through;
        // a key at menuClock 100 without that bit is dropped.
        if (game.menuClock < 250 && (keys & 0x200) != 512) {
            return;
        }
        // The first accepted key after soundResumePending applies soundSetting and restarts sound
        // 608, played once or looped depending on bit 0x1000 of stateFlags.
        if (game.soundResumePending) {
            game.setSoundLevel(game.soundSetting);
            if ((game.stateFlags & 0x1000) != 0) {
                game.playSound(608);
            } else {
                game.loopSound(608);
            }
            game.soundResumePending = false;
        }
        if (loadStage == 10) {
            // Any select key skips the splash. In attract mode it also starts a demo on a random
            // cup and race, with choice in 0 to 32.
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                skipRequested = true;
                loadStage = 11;
                game.menuClock = 0;
                game.releaseSprite(506);
                game.scoreService.cancel();
                game.soundResumePending = false;
                game.playSound(608);
                if (game.isDemoMode()) {
                    game.config.waiting = false;
                    // Math.abs keeps the random values non-negative before the modulo; a random 47
                    // gives choice 47 % 33 = 14, and the race index stays below
                    // LEVEL_DATA[cup][0].
                    game.config.choice = Math.abs(game.nextRandom()) % 33;
                    int cup = Math.abs(game.nextRandom()) % 9;
                    int race = Math.abs(game.nextRandom()) % GameData.LEVEL_DATA[cup][0];
                    game.config.load(cup, race);
                    game.config.randomized = true;
                    game.config.cupRace = false;
                    game.repaintNow();
                    game.setState(8192);
                }
                game.menuClock = 0;
            }
            return;
        }
        if (loadStage < 11) {
            if ((keys & 0x200) == 512) {
                // During loading, bit 0x200 only asks paint() to show string 46; nothing else
                // reacts until stage 11.
                showLoadingText = true;
            }
            return;
        }
        // Kind 44 pages react only to keys with bit 0x40, handled by the routing at the end of the
        // method.
        if (currentMenu.kind == 44 && (keys & 0x40) != 64) {
            return;
        }
        // Online page kinds 40 to 42 and 44 to 47 with bit 0x40 skip this block and use the
        // routing at the end of the method; every other case is handled here.
        if (currentMenu.kind != 40 && currentMenu.kind != 44 && currentMenu.kind != 42 && currentMenu.kind != 47
                && currentMenu.kind != 45 && currentMenu.kind != 46 && currentMenu.kind != 41 || (keys & 0x40) != 64) {
            // Kind 40 pages take no other keys here.
            if (currentMenu.kind == 40 && (keys & 0x40) != 64) {
                return;
            }
            // In the car view menus, left and right change the previewed car instead of moving a
            // list cursor.
            if (currentMenu == ownedCarMenu || currentMenu == prizeCarMenu || currentMenu == carViewMenu
                    || currentMenu == offeredCarMenu) {
                // prizeCarMenu (when onlineRaceSelected is not set) and offeredCarMenu step selectedItem through car
                // list 1 or list 0, wrapping at both ends. The previewed car is then looked up
                // from that list.
                if (currentMenu != ownedCarMenu && currentMenu != carViewMenu) {
                    if (currentMenu == prizeCarMenu && !onlineRaceSelected) {
                        int count = game.config.getCarListCount(1);
                        if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                            if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && ++selectedItem >= count) {
                                selectedItem = 0;
                            }
                        } else if (--selectedItem < 0) {
                            selectedItem = count - 1;
                        }
                        setPreviewCar(game.config.getCarListEntry(1, selectedItem));
                    } else if (currentMenu == offeredCarMenu) {
                        int count = game.config.getCarListCount(0);
                        if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                            if (((keys & 8) == 8 || (keys & 0x400000) == 4194304) && ++selectedItem >= count) {
                                selectedItem = 0;
                            }
                        } else if (--selectedItem < 0) {
                            selectedItem = count - 1;
                        }
                        setPreviewCar(game.config.getCarListEntry(0, selectedItem));
                    }
                } else {
                    // ownedCarMenu and carViewMenu walk the 36 car slots, wrapping 35 to 0, and
                    // stop on slots whose unlockedCars value is 1. At least one slot must hold 1,
                    // or these loops never end.
                    if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                        if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                            ProfileStore profile = game.profile;
                            int carId = selectedCar;
                            do {
                                if (++carId >= 36) {
                                    carId = 0;
                                }
                            } while (profile.unlockedCars[carId] != 1);
                            selectedCar = carId;
                        }
                    } else {
                        ProfileStore profile = game.profile;
                        int carId = selectedCar;
                        do {
                            if (--carId < 0) {
                                carId = 35;
                            }
                        } while (profile.unlockedCars[carId] != 1);
                        selectedCar = carId;
                    }
                    // lastLevel is only changed in memory here. Stage 0 of a later load reads it
                    // back to restore the last previewed car.
                    game.profile.lastLevel = selectedCar;
                    setPreviewCar(selectedCar);
                }
            }
            // Activation keys (bit 0x80) do nothing on kinds 40, 41 and 42, or on kind 45 while
            // the service is busy.
            if ((keys & 0x80) == 128 && phase != 4) {
                if (currentMenu.kind == 40) {
                    return;
                }
                if (currentMenu.kind == 41) {
                    return;
                }
                if (currentMenu.kind == 42) {
                    return;
                }
                if (currentMenu.kind == 45 && game.scoreService.isBusy()) {
                    return;
                }
            }
            // Kind 45 scrolls a seven-line window: scrollOffset stays between 0 and lineCount - 7,
            // so 12 lines allow offsets 0 to 5.
            if (currentMenu.kind == 45) {
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && game.scrollOffset > 0) {
                    game.scrollOffset--;
                }
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && game.lineCount > 7
                        && game.scrollOffset + 7 < game.lineCount) {
                    game.scrollOffset++;
                }
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    setCurrentMenu(pendingMenu);
                    return;
                }
                if ((keys & 0x40) == 64) {
                    setCurrentMenu(pendingMenu);
                    return;
                }
            }
            // Keys with bit 0x40 or 0x200 and no activation bit close the dialog as a cancel; the
            // activation keys run the action only when row 0 is selected.
            if (phase == 4) {
                if ((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256
                        || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512) {
                    game.menuClock = 0;
                    phase = savedPhase;
                    if ((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152) {
                        phase = 0;
                        dismissOnlinePrompt();
                    } else if (dialogSelection == 0) {
                        phase = 0;
                        MenuItem item = currentMenu.items[currentMenu.selected];
                        LanguageText text = game.gameText;
                        int type = dialogType;
                        // Accepting the online prompt sets the region and opens the hint screen,
                        // whose parent is the root menu; its keys leave to pendingMenu.
                        if (type == 1 && game.scoreService.promptPending) {
                            game.scoreService.promptPending = false;
                            game.scoreService.setRegion(game.profile.progress);
                            hintMenu.parent = rootMenu;
                            pendingMenu = rootMenu;
                            setCurrentMenu(hintMenu);
                        } else {
                            // platformRequest is the MIDP call that hands a URL to the device; a
                            // true result means the MIDlet must exit before the request is
                            // handled, so quitRequested is set. Any exception it throws is
                            // ignored.
                            try {
                                if (type == 2 && GameCanvas.midlet.platformRequest(game.catalogUrl)) {
                                    game.quitRequested = true;
                                }
                            } catch (Exception e) {
                            }
                            // A reset saves the cleared profile, previews car 0 and re-reads the
                            // current cup.
                            if (type == 3) {
                                game.profile.clearProfile();
                                game.profile.saveProfile();
                                selectedCar = 0;
                                setPreviewCar(selectedCar);
                                selectedCup = game.profile.getHighestCupIndex();
                                selectedRace = 0;
                                goBack();
                            } else if (type == 4) {
                                game.repaintNow();
                                // The language index is the selected language item's value; the
                                // dialog does not change currentMenu, so that item is still
                                // selected.
                                int language = item.value;
                                text.selectLanguage(language);
                                text.saveLanguage();
                                ControllerMidlet.setLanguage(language);
                                goBack();
                            } else if (type == 5) {
                                game.quitRequested = true;
                            }
                        }
                    } else {
                        phase = 0;
                        dismissOnlinePrompt();
                    }
                }
                // Up and down keys move between the two rows, clamped to 0 and 1.
                if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                    game.menuClock = 0;
                    if (--dialogSelection < 0) {
                        dialogSelection = 0;
                    }
                }
                if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                    game.menuClock = 0;
                    if (++dialogSelection > 1) {
                        dialogSelection = 1;
                        return;
                    }
                }
            } else if (phase == 5) {
                // Any confirm or back key closes the text panel and returns to phase 0.
                if ((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256
                        || (keys & 0x200000) == 2097152 || (keys & 0x200) == 512) {
                    for (int n = 0; n < linesPerPage; n++) {
                        if (scrollPosition < scrollTotal - linesPerPage - 1) {
                            scrollPosition++;
                        }
                    }
                    phase = savedPhase;
                    phase = 0;
                    if (textDone) {
                        textDone = false;
                    }
                }
                // Manual scrolling keeps scrollPosition + scrollVisible below scrollTotal - 1;
                // with scrollTotal 12 and scrollVisible 8 the position goes up to 3.
                if (((keys & 1) == 1 || (keys & 0x40000) == 262144) && scrollPosition > 0) {
                    scrollPosition--;
                }
                if (((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && scrollPosition + scrollVisible < scrollTotal - 1
                        && scrollPosition < scrollTotal - 1) {
                    scrollPosition++;
                    return;
                }
            } else if (phase == 1) {
                // helpPanel gets every key first; back keys then close the page.
                game.helpPanel.handleKey(keys);
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    // If stateFlags were still 4098 after closing, paint() would open help page 3
                    // again on the next frame.
                    closeHelpPage();
                    // Leaving the help page sets game.stateFlags directly.
                    game.stateFlags = 4096;
                    return;
                }
            } else {
                // Left and right change the value of cup, orientation, vibration and sound items
                // in place instead of moving the selection.
                if ((keys & 4) != 4 && (keys & 0x100000) != 1048576) {
                    if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                        int action = currentMenu.items[currentMenu.selected].kind;
                        if (action == 268435456) {
                            // The assignment flips landscapeMode and then tests its new value, so left
                            // and right both toggle it. The screen size is passed swapped while
                            // rotated.
                            if (GameCanvas.landscapeMode = !GameCanvas.landscapeMode) {
                                game.sizeChanged(GameCanvas.screenHeight, GameCanvas.screenWidth);
                            } else {
                                game.sizeChanged(GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                        }
                        if (action == 5) {
                            // Moving right needs the next cup's flag, so the selection never
                            // passes the last unlocked cup; moving left is bounded only by 0.
                            if (selectedCup < 8 && game.profile.hasCupFlag(selectedCup + 1)) {
                                selectedCup++;
                            }
                        } else if (action == 47) {
                            if (selectedCup < 8 && game.profile.hasCupFlag(selectedCup + 1)
                                    && game.scoreService.connected) {
                                selectedCup++;
                                // The board-cup item also fetches the new cup's board each time
                                // the cup changes.
                                game.scoreService.requestBoard(true, game.scoreService.boardIds[selectedCup]);
                            }
                        } else if (action == 17) {
                            game.vibrationOn = !game.vibrationOn;
                        } else if (action == 12) {
                            // soundSetting flips between 0 and 1 and is saved at once; 0 stops
                            // sound 608 through both stopSound and stopLoopedSound.
                            if (game.soundSetting == 0) {
                                game.soundSetting = 1;
                            } else {
                                game.soundSetting = 0;
                            }
                            game.setSoundLevel(game.soundSetting);
                            game.saveSettings();
                            if (game.soundSetting == 0) {
                                game.stopSound(608);
                                game.stopLoopedSound(608);
                            } else {
                                game.soundEnabled = true;
                                game.playSound(608);
                            }
                        }
                    }
                } else {
                    int action = currentMenu.items[currentMenu.selected].kind;
                    if (action == 268435456) {
                        // Same orientation toggle as in the right-key branch.
                        if (GameCanvas.landscapeMode = !GameCanvas.landscapeMode) {
                            game.sizeChanged(GameCanvas.screenHeight, GameCanvas.screenWidth);
                        } else {
                            game.sizeChanged(GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                    }
                    if (action == 5) {
                        if (selectedCup > 0) {
                            selectedCup--;
                        }
                    } else if (action == 47) {
                        if (selectedCup > 0 && game.scoreService.connected) {
                            selectedCup--;
                            game.scoreService.requestBoard(true, game.scoreService.boardIds[selectedCup]);
                        }
                    } else if (action == 17) {
                        game.vibrationOn = !game.vibrationOn;
                    } else if (action == 12) {
                        if (game.soundSetting == 0) {
                            game.soundSetting = 1;
                        } else {
                            game.soundSetting = 0;
                        }
                        game.setSoundLevel(game.soundSetting);
                        game.saveSettings();
                        if (game.soundSetting == 0) {
                            game.stopSound(608);
                            game.stopLoopedSound(608);
                        } else {
                            game.soundEnabled = true;
                            game.playSound(608);
                        }
                    }
                }
                // One up key can move the cup board cursor, the achievement focus and the page
                // selection; each applies when its page is current.
                if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                    game.menuClock = 0;
                    if (currentMenu.kind == 46 && game.scoreService.connected && !game.scoreService.failed) {
                        if (boardRow > 0) {
                            boardRow--;
                        } else if (boardRow == 0) {
                            // at the top of the page: fetch the previous ten entries
                            int firstRank = game.scoreService.entryRanks[boardRow];
                            // At the top row a page of up to ten earlier ranks is requested: a
                            // first rank of 21 asks from 11, a first rank of 2 asks from 0, and a
                            // first rank of 1 asks for nothing.
                            int start = firstRank - 10;
                            if (start < 0) {
                                start = 0;
                            }
                            if (start < firstRank - 1) {
                                game.scoreService.requestBoardFrom(false, game.scoreService.boardIds[selectedCup], start);
                                boardRow = 9;
                            }
                        }
                    }
                    if (currentMenu == achievementsMenu) {
                        ItemList list = game.itemLists[0];
                        list.moreAbove = true;
                        list.moreBelow = true;
                        boolean moved = true;
                        // The focus path is the one used for the list built by the achievements
                        // item, which sets enabled.
                        if (list.enabled) {
                            if (--list.focusIndex < 0) {
                                list.focusIndex = 0;
                                moved = false;
                            }
                            list.layoutItems();
                        } else {
                            int step = list.game.smallTextFont.getHeight();
                            list.scrollPos -= step;
                            if (list.scrollPos < 0) {
                                list.scrollPos = 0;
                                moved = false;
                                list.moreAbove = false;
                            }
                        }
                        if (moved) {
                            tickerOffset = -20;
                            int selected = game.itemLists[0].getFocusIndex();
                            tickerText = game.gameText.strings[game.achievementTracker.slots[selected].descriptionId];
                        }
                    }
                    // Steps up past flagged items; the loop ends only on an unflagged item, so
                    // item 0 of a page must not be flagged. firstVisibleItem follows when the
                    // selection moves above it, also skipping flagged items.
                    if (currentMenu.count >= 1) {
                        boolean done = false;
                        do {
                            currentMenu.selected--;
                            if (currentMenu.selected < 0) {
                                currentMenu.selected = 0;
                            }
                            if (!currentMenu.items[currentMenu.selected].selected) {
                                done = true;
                                if (currentMenu.selected < firstVisibleItem) {
                                    do {
                                        firstVisibleItem--;
                                    } while (currentMenu.items[firstVisibleItem].selected && firstVisibleItem > 0);
                                }
                            }
                        } while (!done);
                    }
                }
                if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                    game.menuClock = 0;
                    if (currentMenu.kind == 46 && game.scoreService.connected && !game.scoreService.failed) {
                        int last = game.scoreService.entryCount - 1;
                        if (boardRow < last) {
                            boardRow++;
                        } else if (boardRow == last && last == 9) {
                            // at the bottom of a full page: fetch the next entries
                            int lastRank = game.scoreService.entryRanks[boardRow];
                            // Paging down needs a full page (last == 9). A last rank of 10
                            // requests from 9, and ranks above 50 are capped, so rank 60 requests
                            // from 49.
                            int start = lastRank;
                            if (lastRank > 50) {
                                start = 50;
                            }
                            game.scoreService.requestBoardFrom(false, game.scoreService.boardIds[selectedCup], start - 1);
                            boardRow = 0;
                        }
                    }
                    if (currentMenu == achievementsMenu) {
                        ItemList list = game.itemLists[0];
                        list.moreAbove = true;
                        list.moreBelow = true;
                        boolean moved = true;
                        if (list.enabled) {
                            // focusIndex stops at size - 1.
                            if (++list.focusIndex == list.size) {
                                list.focusIndex = list.size - 1;
                                moved = false;
                            }
                            list.layoutItems();
                        } else {
                            int step = list.game.smallTextFont.getHeight();
                            list.scrollPos += step;
                            // Pixel scrolling stops eleven rows before the end: with 24 rows and a
                            // 10-pixel font the largest scrollPos is 130.
                            if (list.scrollPos > step * (list.size - 11)) {
                                list.scrollPos = step * (list.size - 11);
                                moved = false;
                                list.moreBelow = false;
                            }
                        }
                        if (moved) {
                            tickerOffset = -20;
                            int selected = game.itemLists[0].getFocusIndex();
                            tickerText = game.gameText.strings[game.achievementTracker.slots[selected].descriptionId];
                        }
                    }
                    // Steps down past flagged items and scrolls when the unflagged rows from
                    // firstVisibleItem to the new selection fill a page. With pageSize 3 and
                    // nothing flagged, moving onto item 3 counts three rows, so firstVisibleItem
                    // becomes 1.
                    if (currentMenu.count >= 1) {
                        boolean done = false;
                        do {
                            currentMenu.selected++;
                            if (currentMenu.selected >= currentMenu.count) {
                                currentMenu.selected = currentMenu.count - 1;
                                done = true;
                            } else {
                                if (!currentMenu.items[currentMenu.selected].selected) {
                                    done = true;
                                    int visible = 0;
                                    for (int n = firstVisibleItem; n < currentMenu.selected; n++) {
                                        if (!currentMenu.items[n].selected) {
                                            visible++;
                                        }
                                    }
                                    if (visible >= currentMenu.pageSize) {
                                        do {
                                            firstVisibleItem++;
                                        } while (currentMenu.items[firstVisibleItem].selected
                                                && firstVisibleItem < currentMenu.count - currentMenu.pageSize);
                                    }
                                } else if (currentMenu.selected == currentMenu.count - 1) {
                                    currentMenu.selected--;
                                    done = true;
                                }
                            }
                        } while (!done);
                    }
                }
                // Activation and back are checked after movement, so a key set with both acts on
                // the newly selected item.
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                    activateSelectedItem();
                }
                if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                    goBack();
                }
            }
            return;
        }
        // Back on online pages: connect() first when neither connected nor failed; otherwise
        // upload pages (kind 42) return to boardMenu, kind 45 to pendingMenu and the rest to
        // onlineMenu.
        if (!game.scoreService.failed && !game.scoreService.connected) {
            game.scoreService.connect();
            return;
        }
        if (currentMenu.kind == 42) {
            setCurrentMenu(boardMenu);
            return;
        }
        if (currentMenu.kind == 45) {
            setCurrentMenu(pendingMenu);
            return;
        }
        setCurrentMenu(onlineMenu);
    }

    /**
     * Renders the 3D backdrop through meshLoader's Graphics3D; nothing is drawn while a popup is
     * active.
     */
    private void render3D() {
        if (game.popupQueue.isActive()) {
            return;
        }
        game.meshLoader.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.bgColor = 0;
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        transformHolder.setIdentity();
        // Car pages use a fixed view: the car is moved up and back, tilted 34 degrees about X and
        // spun about Y by rotationAngle >> 5 degrees.
        if (currentMenu.kind == 4) {
            transformHolder.postTranslate(0.0F, 1.6015625F, -5.078125F);
            transformHolder.postRotate(34.0F, 1.0F, 0.0F, 0.0F);
            transformHolder.postRotate(rotationAngle >> 5, 0.0F, 1.0F, 0.0F);
        } else {
            // Other pages build the view from the eased camera; positions are stored in 1/256
            // units, so camZ 1000 becomes 3.90625.
            transformHolder.postRotate(camPitch, 1.0F, 0.0F, 0.0F);
            transformHolder.postRotate(camYaw, 0.0F, 1.0F, 0.0F);
            transformHolder.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
            transformHolder.postTranslate(camX * 0.00390625F, camY * 0.00390625F, camZ * 0.00390625F);
        }
        game.meshLoader.setFieldOfView(90.0F);
        game.cameraTransform.setIdentity();
        // beginScene() and endScene() bracket all rendering in this method.
        game.meshLoader.beginScene();
        // Only pages of kind 1 to 3 draw the menu scene meshes.
        if (currentMenu.kind == 1 || currentMenu.kind == 2 || currentMenu.kind == 3) {
            for (int i = 0; i < menuMeshes.length; i++) {
                game.meshLoader.graphics3d.render(menuMeshes[i], transformHolder);
            }
        }
        if (currentMenu.kind != 1 && currentMenu.kind != 2 && currentMenu.kind != 3) {
            // The car is skipped while needsRefresh is set, so the model of an earlier car is not
            // drawn after the preview has changed.
            if (currentMenu.kind == 4 && !needsRefresh) {
                // car and its mirrored reflection
                sceneViews[0].setDetail(1);
                sceneViews[0].render(transformHolder, false, 0, 15);
                // A 180-degree turn about Z draws the car a second time upside down, and the turn
                // is undone before the reflection plane is drawn.
                transformHolder.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                sceneViews[0].render(transformHolder, false, 0, 15);
                transformHolder.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                game.meshLoader.graphics3d.render(reflectionMesh, transformHolder);
            }
        } else {
            // The two menu models are placed by chained moves on the same transform, so the second
            // model's position builds on the first's.
            transformHolder.postRotate(12.0F, 0.0F, 1.0F, 0.0F);
            transformHolder.postTranslate(-2.375F, 0.0F, -0.33203125F);
            sceneViews[1].setDetail(1);
            sceneViews[1].render(transformHolder, false, 0, 15);
            transformHolder.postRotate(12.0F, 0.0F, 1.0F, 0.0F);
            transformHolder.postTranslate(2.375F, 0.0F, 0.0F);
            transformHolder.postRotate(328.0F, 0.0F, 1.0F, 0.0F);
            transformHolder.postTranslate(1.03125F, 0.0F, 1.78125F);
            sceneViews[2].setDetail(1);
            sceneViews[2].render(transformHolder, false, 0, 15);
        }
        game.meshLoader.endScene();
    }

    /**
     * Outlines a car's stats as a diamond on gauge sprite 428: engine rating up, handling left,
     * brake rating down, engine torque right.
     */
    private void drawCarStats(int carId, int color) {
        ItemInfo car = carCatalog.getCar(carId);
        int rows = currentMenu.count >= currentMenu.pageSize ? currentMenu.pageSize : currentMenu.count;
        int gaugeHeight = game.getSpriteHeight(428);
        int labelHeight = game.smallTextFont.getHeight() + 4;
        // Same gaugeY as in drawTitleAndCarInfo, so the outline lines up with the drawn gauge.
        int gaugeY = GameCanvas.screenHeight - 15 - (game.getHeaderHeight() + 4) * rows - gaugeHeight - labelHeight;
        // Each stat is divided by 10 twice and scaled by half the sprite height, used for both
        // axes: a rating of 50 on a 60-pixel sprite reaches 0.5 * 30 = 15 pixels from the centre,
        // and 100 reaches the edge.
        float top = carCatalog.engines[car.engineId].rating / 10;
        float left = carCatalog.handlings[car.handlingId].rating / 10;
        float bottom = carCatalog.brakes[car.brakeId].rating / 10;
        float right = carCatalog.engines[car.engineId].torque / 10;
        int centerX = GameCanvas.screenWidth >> 1;
        int x = centerX;
        int centerY = gaugeY + (game.getSpriteHeight(428) >> 1);
        int topY = centerY - (int) (top / 10.0F * (game.getSpriteHeight(428) >> 1));
        int leftX = x - (int) (left / 10.0F * (game.getSpriteHeight(428) >> 1));
        int bottomY = centerY + (int) (bottom / 10.0F * (game.getSpriteHeight(428) >> 1));
        int rightX = x + (int) (right / 10.0F * (game.getSpriteHeight(428) >> 1));
        game.drawLine(x, topY, leftX, centerY, color);
        game.drawLine(leftX, centerY, x, bottomY, color);
        game.drawLine(x, bottomY, rightX, centerY, color);
        game.drawLine(rightX, centerY, x, topY, color);
    }

    /**
     * Draws the screen for the current loadStage and phase; at stage 11 it draws the page, then
     * the phase 5 panel on top, then the loading sprite when a car model is due.
     */
    final void paint() {
        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        LanguageText text = game.gameText;
        boolean showBack = false;
        // Stage 0 shows a black screen with splash sprite 506, unless the splash was already
        // skipped on an earlier pass.
        if (loadStage == 0) {
            game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            if (!skipRequested) {
                game.drawSprite(506, GameCanvas.screenWidth - game.getSpriteWidth(506) >> 1,
                        GameCanvas.screenHeight - game.getSpriteHeight(506) >> 1);
            }
            return;
        }
        // Stages 1 to 9 only add string 46 once showLoadingText is set.
        if (loadStage <= 9) {
            if (showLoadingText) {
                int y = (GameCanvas.screenHeight - game.getSpriteHeight(600) >> 1) + game.getSpriteHeight(600)
                        + (game.menuItemFont.getHeight() >> 1);
                game.textFont.drawString(text.strings[46], 0, text.strings[46].length(), GameCanvas.screenWidth >> 1, y,
                        1);
            }
            return;
        }
        // Stage 10 shows the splash sprite with string 67 three quarters of the way down.
        if (loadStage == 10) {
            game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            game.drawSprite(506, GameCanvas.screenWidth - game.getSpriteWidth(506) >> 1,
                    GameCanvas.screenHeight - game.getSpriteHeight(506) >> 1);
            game.textFont.drawWrapped(text.strings[67], 0, text.strings[67].length(), GameCanvas.screenWidth - 16,
                    GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
        } else {
            // Only stage 11 reaches the page drawing; any other stage draws nothing.
            if (loadStage != 11) {
                return;
            }
            // stateFlags 4098 forces help page 3 open; handleKeys sets 4096 when that page is
            // closed.
            if (game.stateFlags == 4098 && phase != 1) {
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                try {
                    game.repaintNow();
                    showHelpPage(3, true);
                } catch (Exception e) {
                }
            } else if (phase == 1) {
                drawHelpPage();
            } else if (phase != 4) {
                if (currentMenu == null) {
                    return;
                }
                game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                LanguageText labels = game.gameText;
                game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                // Car pages draw their footer in drawTitleAndCarInfo instead.
                if (currentMenu.kind != 4) {
                    labels.drawFooter();
                }
                // The cup screen shows the cup name (string 417 + cup), blinking arrows, the
                // markers and up to three goal lines from CUP_GOALS, each ticked with sprite 372
                // when the matching medal bit (4, 1 or 2) is held.
                if (currentMenu.kind == 5) {
                    int fontHeight = game.smallTextFont.getHeight();
                    int titleY = fontHeight >> 2;
                    int y = game.titleFont.drawWrapped(labels.strings[417 + selectedCup], 0,
                            labels.strings[417 + selectedCup].length(), GameCanvas.screenWidth,
                            GameCanvas.screenWidth >> 1, titleY, 1, 0, -1, -1);
                    // nextCup stays at most 8; the right arrow also needs selectedCup below 8.
                    int nextCup = selectedCup + 1;
                    if (nextCup > 8) {
                        nextCup--;
                    }
                    // Arrows blink on bit 9 of menuClock: left whenever a lower cup exists, right
                    // only when the next cup's flag is set.
                    if ((game.menuClock >> 9 & 1) == 1) {
                        if (selectedCup > 0) {
                            game.drawSprite(400, 0, y);
                        }
                        if (selectedCup < 8 && game.profile.hasCupFlag(nextCup)) {
                            game.drawSprite(396, GameCanvas.screenWidth - game.getSpriteWidth(396), y);
                        }
                    }
                    int slotsBottom = drawCupMarkers(y);
                    int lineY = game.textFont.drawWrapped(game.gameText.strings[304], 0,
                            game.gameText.strings[304].length(), GameCanvas.screenWidth, 8, slotsBottom, 0, 0, -1, -1);
                    int goalPosition = GameData.CUP_GOALS[selectedCup][0];
                    int goalCar = GameData.CUP_GOALS[selectedCup][1];
                    int goalPoints = GameData.CUP_GOALS[selectedCup][2];
                    if (goalPosition > 0) {
                        if (game.profile.hasMedal(selectedCup, 4)) {
                            game.drawSprite(372, 8, lineY + (game.getSpriteHeight(372) >> 1));
                        }
                        // "$" in the template marks where the value goes
                        String template = labels.strings[108];
                        int marker = template.indexOf(36);
                        game.scratchText = "";
                        // Without a '$', indexOf gives -1: the prefix is skipped and substring(0)
                        // appends the whole template after the value. With template "A$B" and goal
                        // 3 the line is "A3B".
                        if (marker != -1) {
                            game.scratchText = game.scratchText + template.substring(0, marker);
                        }
                        // When the goal position equals the cup's last race index, string 109
                        // replaces the number.
                        if (goalPosition != GameData.lastRaceIndex(selectedCup)) {
                            game.scratchText = game.scratchText + goalPosition;
                        } else {
                            game.scratchText = game.scratchText + labels.strings[109];
                        }
                        if (marker + 1 != -1) {
                            game.scratchText = game.scratchText + template.substring(marker + 1);
                        }
                        lineY = game.smallTextFont.drawWrapped(game.scratchText, 0, game.scratchText.length(),
                                GameCanvas.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372),
                                lineY, 0, 0, -1, -1);
                    }
                    if (goalCar > 0) {
                        if (game.profile.hasMedal(selectedCup, 1)) {
                            game.drawSprite(372, 8, lineY + (game.getSpriteHeight(372) >> 1));
                        }
                        String template = labels.strings[110];
                        int marker = template.indexOf(36);
                        game.scratchText = "";
                        if (marker != -1) {
                            game.scratchText = game.scratchText + template.substring(0, marker);
                        }
                        // The car goal shows the car's name, string goalCar + 196, the same table
                        // used for names on car pages.
                        game.scratchText = game.scratchText + labels.strings[goalCar + 196];
                        if (marker + 1 != -1) {
                            game.scratchText = game.scratchText + template.substring(marker + 1);
                        }
                        lineY = game.smallTextFont.drawWrapped(game.scratchText, 0, game.scratchText.length(),
                                GameCanvas.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372),
                                lineY, 0, 0, -1, -1);
                    }
                    if (goalPoints > 0) {
                        if (game.profile.hasMedal(selectedCup, 2)) {
                            game.drawSprite(372, 8, lineY + (game.getSpriteHeight(372) >> 1));
                        }
                        String template = labels.strings[111];
                        int marker = template.indexOf(36);
                        game.scratchText = "";
                        if (marker != -1) {
                            game.scratchText = game.scratchText + template.substring(0, marker);
                        }
                        game.scratchText = game.scratchText + goalPoints;
                        if (marker + 1 != -1) {
                            game.scratchText = game.scratchText + template.substring(marker + 1);
                        }
                        game.smallTextFont.drawWrapped(game.scratchText, 0, game.scratchText.length(),
                                GameCanvas.screenWidth - (16 + game.getSpriteWidth(372)), 16 + game.getSpriteWidth(372),
                                lineY, 0, 0, -1, -1);
                    }
                } else if (currentMenu.kind == 46) {
                    // The cup leaderboard takes its title from the type of the cup's last race
                    // (RACE_DATA column 1): types 0 to 6 map to even strings between 76 and 88,
                    // and any other type falls back to string 0.
                    int race = game.config.getRaceId(selectedCup, GameData.lastRaceIndex(selectedCup));
                    int raceType = GameData.RACE_DATA[race][1];
                    int titleId = 0;
                    switch (raceType) {
                        case 0:
                            titleId = 84;
                            break;
                        case 1:
                            titleId = 86;
                            break;
                        case 2:
                            titleId = 82;
                            break;
                        case 3:
                            titleId = 80;
                            break;
                        case 4:
                            titleId = 78;
                            break;
                        case 5:
                            titleId = 76;
                            break;
                        case 6:
                            titleId = 88;
                            break;
                        default:
                            break;
                    }
                    game.titleFont.drawString(game.gameText.strings[titleId], 0,
                            game.gameText.strings[titleId].length(), GameCanvas.screenWidth >> 1, 0, 1);
                    int y = 0 + game.titleFont.getHeight();
                    int nextCup = selectedCup + 1;
                    if (nextCup > 8) {
                        nextCup--;
                    }
                    if ((game.menuClock >> 9 & 1) == 1) {
                        if (selectedCup > 0) {
                            game.drawSprite(400, 0, y);
                        }
                        if (selectedCup < 8 && game.profile.hasCupFlag(nextCup)) {
                            game.drawSprite(396, GameCanvas.screenWidth - game.getSpriteWidth(396), y);
                        }
                    }
                    // Flags 7 turn on the rank line, the boardRow outline and formatted times.
                    drawLeaderboard(drawCupMarkers(y) + 5, 7);
                } else if (currentMenu.kind == 6) {
                    // Kind 6 describes the selected race of selectedCup: for a race with choices
                    // its description and reward strings, otherwise the saved best time and best
                    // points for that race.
                    int bodyHeight = game.textFont.getHeight();
                    int textWidth = GameCanvas.screenWidth - 4;
                    int titleBottom = game.titleFont.drawWrapped(labels.strings[308], 0, labels.strings[308].length(),
                            GameCanvas.screenWidth, GameCanvas.screenWidth >> 1, 0, 1, 0, -1, -1);
                    int y = titleBottom + ((bodyHeight >> 1) + 1);
                    int nameId = 426 + selectedCup;
                    int descriptionId = 435 + selectedCup;
                    int rewardId = 444 + selectedCup;
                    int spaceWidth = game.textFont.stringWidth(" ", 0, " ".length());
                    int labelWidth = game.textFont.stringWidth(labels.strings[122], 0, labels.strings[122].length());
                    int centerX = GameCanvas.screenWidth >> 1;
                    // The label and the cup name are centred as one line: x is the centre minus
                    // half of label width + a space + name width.
                    int x = centerX - (labelWidth + spaceWidth
                            + game.smallTextFont.stringWidth(labels.strings[nameId], 0, labels.strings[nameId].length()) >> 1);
                    game.textFont.drawString(labels.strings[122], 0, labels.strings[122].length(), x, y, 4);
                    game.smallTextFont.drawString(labels.strings[nameId], 0, labels.strings[nameId].length(),
                            x + labelWidth + spaceWidth, y, 4);
                    int y2 = y + ((bodyHeight >> 1) + 4 + 4);
                    if (RaceState.hasChoices(game.config.getRaceId(selectedCup, currentMenu.selected))) {
                        game.textFont.stringWidth(labels.strings[126], 0, labels.strings[126].length());
                        game.textFont.drawString(labels.strings[126], 0, labels.strings[126].length(), 4, y2, 4);
                        y2 = game.smallTextFont.drawWrapped(labels.strings[descriptionId], 0,
                                labels.strings[descriptionId].length(), textWidth, 4, y2 + ((bodyHeight >> 1) + 1), 0, 0,
                                -1, -1);
                    }
                    int y3 = y2 + ((bodyHeight >> 1) + 4);
                    if (RaceState.hasChoices(game.config.getRaceId(selectedCup, currentMenu.selected))) {
                        game.textFont.drawString(labels.strings[123], 0, labels.strings[123].length(), 4, y3, 4);
                        game.smallTextFont.drawWrapped(labels.strings[rewardId], 0, labels.strings[rewardId].length(),
                                textWidth, 4, y3 + (bodyHeight >> 1), 0, 0, -1, -1);
                    } else {
                        int timeLabelWidth = game.textFont.stringWidth(labels.strings[120], 0,
                                labels.strings[120].length());
                        game.scratchText = "";
                        game.formatTime(game.profile.raceBestTimes[game.config.getRaceId(selectedCup, currentMenu.selected)]);
                        game.textFont.drawString(labels.strings[120], 0, labels.strings[120].length(), 4, y3, 4);
                        game.smallTextFont.drawString(game.scratchText, 0, game.scratchText.length(),
                                timeLabelWidth + 4 + spaceWidth, y3, 4);
                        int y4 = y3 + (bodyHeight + 4);
                        int rankLabelWidth = game.textFont.stringWidth(labels.strings[121], 0,
                                labels.strings[121].length());
                        game.scratchText = "";
                        game.scratchText = game.scratchText
                                + game.profile.raceBestPoints[game.config.getRaceId(selectedCup, currentMenu.selected)];
                        game.textFont.drawString(labels.strings[121], 0, labels.strings[121].length(), 4, y4, 4);
                        game.smallTextFont.drawString(game.scratchText, 0, game.scratchText.length(),
                                rankLabelWidth + 4 + spaceWidth, y4, 4);
                    }
                }
                int centerY = GameCanvas.screenHeight >> 1;
                int centerX = GameCanvas.screenWidth >> 1;
                // A timed-out request is turned into a failure here on each paint, so the online
                // pages below then show string 334.
                if (game.scoreService.hasTimedOut()) {
                    game.scoreService.failed = true;
                }
                // The upload page shows string 321, the service's upload message under it, and
                // hint 373 two rows lower; the second y comes from the wrapped line count of the
                // first text.
                if (currentMenu.kind == 42) {
                    int y = GameCanvas.screenHeight >> 2;
                    String message = new String(labels.strings[321]);
                    if (game.scoreService.connected && !game.scoreService.failed) {
                        int lines = game.textFont.countLines(message, 0, message.length(), GameCanvas.screenWidth - 16,
                                y, 1, 0);
                        game.textFont.drawWrapped(message, 0, message.length(), GameCanvas.screenWidth - 16,
                                GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1);
                        int y2 = y + lines * game.menuItemFont.getHeight();
                        game.textFont.drawWrapped(game.scoreService.uploadMessage, 0, game.scoreService.uploadMessage.length(),
                                GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y2, 1, 0, -1, -1);
                        int y3 = y2 + (game.menuItemFont.getHeight() << 1);
                        String hint = new String(labels.strings[373]);
                        game.textFont.drawWrapped(hint, 0, hint.length(), GameCanvas.screenWidth - 16,
                                GameCanvas.screenWidth >> 1, y3, 1, 0, -1, -1);
                    } else if (game.scoreService.failed) {
                        game.textFont.drawString(labels.strings[334], 0, labels.strings[334].length(), centerX, centerY,
                                1);
                    } else {
                        game.textFont.drawString(labels.strings[335], 0, labels.strings[335].length(), centerX, centerY,
                                1);
                    }
                }
                // Kind 45 shows the service's news text as a window of visibleLines lines from
                // scrollOffset, with blinking arrows when more lies above or below.
                if (currentMenu.kind == 45) {
                    game.prepareScrollText(343);
                    BitmapFont font = game.textFont;
                    // The window is anchored to the bottom, visibleLines + 2 font heights above
                    // the 15-pixel bottom margin.
                    int y = GameCanvas.screenHeight - 15 - (game.visibleLines + 2) * font.getHeight();
                    if (game.scoreService.connected && !game.scoreService.failed) {
                        font.drawWrapped(game.scoreService.newsText, 0, game.scoreService.newsText.length(),
                                GameCanvas.screenWidth - 5, GameCanvas.screenWidth >> 1, y, 1, 0, game.scrollOffset,
                                game.scrollOffset + game.visibleLines);
                        if (game.scrollOffset + game.visibleLines + 1 < game.lineCount
                                && (game.menuClock >> 9 & 1) == 1) {
                            game.drawDownArrow(GameCanvas.screenWidth >> 1,
                                    y + (game.visibleLines + 1) * (game.textFont.getHeight() + 1));
                        }
                        if (game.scrollOffset > 0 && (game.menuClock >> 9 & 1) == 1) {
                            game.drawUpArrow(GameCanvas.screenWidth >> 1, y - 6);
                        }
                    } else if (game.scoreService.failed) {
                        game.textFont.drawString(labels.strings[334], 0, labels.strings[334].length(), centerX, centerY,
                                1);
                    } else {
                        game.textFont.drawString(labels.strings[335], 0, labels.strings[335].length(), centerX, centerY,
                                1);
                    }
                }
                if (currentMenu.kind == 44) {
                    if (game.scoreService.connected && !game.scoreService.failed) {
                        int y = GameCanvas.screenHeight >> 3;
                        // trim() is written back into playerMessage, so a message of only spaces
                        // counts as empty and string 367 is shown.
                        game.scoreService.playerMessage = game.scoreService.playerMessage.trim();
                        if (game.scoreService.playerMessage.length() > 0) {
                            int lines = game.textFont.countLines(labels.strings[366], 0, labels.strings[366].length(),
                                    GameCanvas.screenWidth - 16, y + game.menuItemFont.getHeight(), 1, 0);
                            lines++;
                            game.textFont.drawWrapped(labels.strings[366], 0, labels.strings[366].length(),
                                    GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1,
                                    y + game.menuItemFont.getHeight(), 1, 0, -1, -1);
                            String prefix = new String("");
                            String message = prefix + game.scoreService.playerMessage;
                            game.textFont.drawWrapped(message, 0, message.length(), GameCanvas.screenWidth - 16,
                                    GameCanvas.screenWidth >> 1, y + game.menuItemFont.getHeight() * lines, 1, 0, -1, -1);
                        } else {
                            game.textFont.drawWrapped(labels.strings[367], 0, labels.strings[367].length(),
                                    GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, centerY, 1, 0, -1, -1);
                        }
                    } else if (game.scoreService.failed) {
                        game.textFont.drawString(labels.strings[334], 0, labels.strings[334].length(), centerX, centerY,
                                1);
                    } else {
                        game.textFont.drawString(labels.strings[335], 0, labels.strings[335].length(), centerX, centerY,
                                1);
                    }
                } else if (currentMenu.kind == 40 || currentMenu.kind == 41) {
                    // Kinds 40 and 41 show the leaderboard three title heights down, with only the
                    // rank line.
                    drawLeaderboard(game.titleFont.getHeight() * 3, 1);
                }
                render3D();
                drawTitleAndCarInfo();
                if (phase != 4 && phase != 5) {
                    if (currentMenu.kind != 42 && currentMenu.kind != 40 && currentMenu.kind != 44
                            && currentMenu.kind == 45) {
                        text.drawCaption(2, 1);
                    }
                    // The back caption is left out for toggle items (kinds 12, 17 and 268435456),
                    // on the scores, submit, upload and car view pages, on the cup board while the
                    // service is busy or failed, on the hint page while busy, and while a popup is
                    // active.
                    if (currentMenu.items[currentMenu.selected].kind != 12
                            && currentMenu.items[currentMenu.selected].kind != 17
                            && currentMenu.items[currentMenu.selected].kind != 268435456 && currentMenu != scoresMenu
                            && (currentMenu != cupBoardMenu || !game.scoreService.isBusy() && !game.scoreService.failed)
                            && (currentMenu != hintMenu || !game.scoreService.isBusy()) && currentMenu != submitMenu
                            && currentMenu != uploadMenu && (game.popupQueue == null || !game.popupQueue.isActive())
                            && currentMenu != carViewMenu) {
                        showBack = true;
                    }
                    // The achievements page draws its own title, the focused achievement's icon,
                    // the list and the ticker, and never shows the back caption.
                    if (currentMenu == achievementsMenu) {
                        showBack = false;
                        int selected = game.itemLists[0].getFocusIndex();
                        game.titleFont.drawString(text.strings[90], 0, text.strings[90].length(),
                                GameCanvas.screenWidth >> 1, 0, 1);
                        AchievementTracker tracker = game.achievementTracker;
                        game.achievementTracker.drawIcon(selected,
                                (GameCanvas.screenWidth >> 1)
                                        - (tracker.game.getSpriteWidth(tracker.slots[0].iconId) >> 1),
                                game.titleFont.getHeight() + 6, 1, 2);
                        int iconHeight = game.achievementTracker.getIconHeight();
                        int listTop = game.titleFont.getHeight() + 15 + iconHeight;
                        int listHeight = GameCanvas.screenHeight - listTop - 15 - 15;
                        game.itemLists[0].setOrigin(0, listTop);
                        game.itemLists[0].setViewport(GameCanvas.screenWidth, listHeight);
                        game.itemLists[0].paint();
                        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        game.smallTextFont.drawString(tickerText, 0, tickerText.length(),
                                GameCanvas.screenWidth - tickerOffset, GameCanvas.screenHeight - 15 + 3, 8);
                        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The submit page shows only a status string while update() polls the service:
                    // 334 after a failure, otherwise 335.
                    if (currentMenu == submitMenu) {
                        int messageX = GameCanvas.screenWidth >> 1;
                        int messageY = GameCanvas.screenHeight >> 1;
                        game.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (game.scoreService.failed) {
                            game.textFont.drawString(game.gameText.strings[334], 0,
                                    game.gameText.strings[334].length(), messageX, messageY, 1);
                        } else {
                            game.textFont.drawString(game.gameText.strings[335], 0,
                                    game.gameText.strings[335].length(), messageX, messageY, 1);
                        }
                    }
                    // The root page shows caption 12; other pages except kind 45 show caption 2.
                    if (currentMenu == rootMenu) {
                        text.drawCaption(12, 1);
                    } else if (currentMenu.kind != 45) {
                        text.drawCaption(2, 1);
                    }
                } else {
                    // While the dialog or the text panel is open, captions 0 and 1 are shown
                    // instead.
                    text.drawCaption(0, 0);
                    text.drawCaption(1, 1);
                }
                if (phase == 3) {
                    game.textFont.drawString(null, 0, ((String) null).length(), GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight / 2 - game.textFont.getHeight(), 1);
                    return;
                }
                // Items are centred and stacked up from the bottom: top = screenHeight - 15 -
                // (header + 4) * rows - arrow height. A 320-pixel screen, header 14, 4 rows and an
                // 8-pixel arrow give top 225 and the first row at 233.
                int itemX = GameCanvas.screenWidth >> 1;
                int rows = currentMenu.count >= currentMenu.pageSize ? currentMenu.pageSize : currentMenu.count;
                int arrowHeight = game.getSpriteHeight(392);
                int top = GameCanvas.screenHeight - 15 - (game.getHeaderHeight() + 4) * rows - arrowHeight;
                if (showBack) {
                    text.drawCaption(0, 0);
                }
                // The list scrolls only when it is longer than a page and the selection has left
                // item 0.
                if (currentMenu.count <= currentMenu.pageSize || currentMenu.selected == 0) {
                    firstVisibleItem = 0;
                }
                if (phase != 4 && phase != 5 && firstVisibleItem != 0 && (game.menuClock >> 9 & 1) != 0
                        && !currentMenu.hideItems) {
                    game.drawUpArrow(GameCanvas.screenWidth / 2, top - 2);
                }
                int y = top + arrowHeight;
                int count = currentMenu.count;
                // Online pages draw their own content above, so no item rows are listed for them.
                if (currentMenu.kind == 40 || currentMenu.kind == 41 || currentMenu.kind == 44
                        || currentMenu.kind == 45) {
                    count = 0;
                }
                if (currentMenu.kind == 42) {
                    count = 0;
                }
                int drawn = 0;
                int index;
                // drawn counts rows placed on screen; the inner loop skips flagged items without
                // using a row.
                for (index = firstVisibleItem; index < count && drawn < currentMenu.pageSize; index++, drawn++) {
                    for (; index < count && currentMenu.items[index].selected; index++) {
                    }
                    if (index >= count || currentMenu.hideItems) {
                        break;
                    }
                    if (index == currentMenu.selected) {
                        drawSelectionBar(y);
                    }
                    MenuItem item = currentMenu.items[index];
                    int labelId = item.id;
                    // A race item (kind 6) gets sprite 352 at the right edge once its mission in
                    // selectedCup is done.
                    if (item.kind == 6 && game.profile.isMissionDone(selectedCup, index)) {
                        int iconWidth = game.getSpriteWidth(352);
                        int iconOffset = game.getSpriteHeight(352) >> 1;
                        int iconX = GameCanvas.screenWidth - 6 - iconWidth;
                        game.drawSprite(352, iconX, y + iconOffset);
                    }
                    // The selected row is drawn in color 0 on the selection bar, and the font
                    // color is set back after the row.
                    if (currentMenu.selected == index) {
                        game.menuItemFont.setColor(0);
                    }
                    String caption;
                    // Caption rules, in order: the controller item uses its own label; labels 457,
                    // 66 and 62 add the current orientation, sound and vibration state; label 6
                    // adds the unlocked count; any other item uses its text, or its string id when
                    // text is null.
                    if (currentMenu.items[index].kind == 134217728) {
                        caption = ControllerMidlet.getExtraItemLabel();
                        game.menuItemFont.drawString(caption, 0, caption.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                    } else if (labelId == 457) {
                        game.scratchText = "";
                        game.scratchText = game.scratchText + text.strings[labelId];
                        game.scratchText = game.scratchText + " ";
                        if (GameCanvas.landscapeMode) {
                            game.scratchText = game.scratchText + text.strings[455];
                        } else {
                            game.scratchText = game.scratchText + text.strings[456];
                        }
                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                        // Toggle rows show blinking left and right arrows only while selected,
                        // since left and right change their value.
                        if (index == currentMenu.selected && (game.menuClock >> 9 & 1) == 1) {
                            game.drawLeftArrow(10, y + 7);
                            game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, y + 7);
                        }
                    } else if (labelId == 66) {
                        game.scratchText = "";
                        game.scratchText = game.scratchText + text.strings[29];
                        game.scratchText = game.scratchText + " ";
                        if (game.soundSetting == 0) {
                            game.scratchText = game.scratchText + text.strings[30];
                        } else {
                            game.scratchText = game.scratchText + text.strings[31];
                        }
                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                        if (index == currentMenu.selected && (game.menuClock >> 9 & 1) == 1) {
                            game.drawLeftArrow(10, y + 7);
                            game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, y + 7);
                        }
                    } else if (labelId == 62) {
                        game.scratchText = "";
                        game.scratchText = game.scratchText + text.strings[labelId];
                        game.scratchText = game.scratchText + " ";
                        if (game.vibrationOn) {
                            game.scratchText = game.scratchText + text.strings[64];
                        } else {
                            game.scratchText = game.scratchText + text.strings[63];
                        }
                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                        if (index == currentMenu.selected && (game.menuClock >> 9 & 1) == 1) {
                            game.drawLeftArrow(10, y + 7);
                            game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, y + 7);
                        }
                    } else if (labelId == 6) {
                        // Label 6 shows the unlocked car count out of 36.
                        int unlocked = game.profile.countUnlockedCars();
                        game.scratchText = "";
                        game.scratchText = game.scratchText + text.strings[labelId];
                        game.scratchText = game.scratchText + " ";
                        game.scratchText = game.scratchText + unlocked;
                        game.scratchText = game.scratchText + "/";
                        game.scratchText = game.scratchText + 36;
                        game.menuItemFont.drawString(game.scratchText, 0, game.scratchText.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                    } else {
                        if (currentMenu.items[index].text != null) {
                            caption = currentMenu.items[index].text;
                        } else {
                            caption = text.strings[labelId];
                        }
                        game.menuItemFont.drawString(caption, 0, caption.length(), itemX,
                                y + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                    }
                    if (currentMenu.selected == index) {
                        game.menuItemFont.setColor(16777215);
                    }
                    y += game.getHeaderHeight() + 4;
                }
                if (phase != 4 && phase != 5) {
                    // The down arrow appears only when an unflagged item remains after the last
                    // one drawn.
                    boolean more = false;
                    for (int n = index; n < currentMenu.count; n++) {
                        if (!currentMenu.items[n].selected) {
                            more = true;
                            break;
                        }
                    }
                    if (more && index < currentMenu.count && count > 0 && (game.menuClock >> 9 & 1) == 1
                            && !currentMenu.hideItems) {
                        game.drawDownArrow(GameCanvas.screenWidth / 2, y);
                    }
                }
            } else {
                // The phase 4 dialog fills the screen with its text and two rows near the bottom:
                // row 0 (string 1) runs the action and row 1 (string 2) cancels, the selected row
                // drawn in color 0 on the bar.
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                text.drawFooter();
                text.drawCaption(0, 0);
                text.drawCaption(1, 1);
                game.textFont.drawWrapped(scrollText, 0, scrollText.length(), GameCanvas.screenWidth - 24,
                        GameCanvas.screenWidth >> 1, game.getHeaderHeight() + 4, 1, 0, -1, -1);
                int arrowHeight = game.getSpriteHeight(392);
                // The two rows sit above the 15-pixel bottom margin and the arrow space, each
                // header height + 4 tall.
                int top = GameCanvas.screenHeight - 15 - arrowHeight - (game.getHeaderHeight() + 4)
                        - (game.getHeaderHeight() + 4);
                drawSelectionBar(top + (game.getHeaderHeight() + 4) * dialogSelection);
                if (dialogSelection == 0) {
                    game.menuItemFont.setColor(0);
                } else {
                    game.menuItemFont.setColor(16777215);
                }
                game.menuItemFont.drawString(text.strings[1], 0, text.strings[1].length(), GameCanvas.screenWidth >> 1,
                        top + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                int y2 = top + (game.getHeaderHeight() + 4);
                if (dialogSelection == 1) {
                    game.menuItemFont.setColor(0);
                } else {
                    game.menuItemFont.setColor(16777215);
                }
                game.menuItemFont.drawString(text.strings[2], 0, text.strings[2].length(), GameCanvas.screenWidth >> 1,
                        y2 + (game.menuItemFont.getHeight() >> 1) + 3, 5);
                game.menuItemFont.setColor(16777215);
            }
        }
        if (phase == 5) {
            // Nested rectangles form the panel frame, the text area and two strips; the text shows
            // lines scrollPosition to scrollPosition + scrollVisible.
            game.fillRect(panelLeft - 2, panelTop - 2, panelWidth + 4, panelHeight + rowHeight + 4 + 5, 0);
            game.fillRect(panelLeft - 1, panelTop - 1, panelWidth + 2, panelHeight + rowHeight + 2 + 5, 16777215);
            game.fillRect(panelLeft, panelTop, panelWidth, panelHeight + 5, 0);
            game.fillRect(panelLeft, panelTop + panelHeight + 5, panelWidth, rowHeight, 5592405);
            game.fillRect(panelLeft, panelTop, panelWidth, 5, 5592405);
            game.textFont.drawWrapped(scrollText, 0, scrollText.length(), GameCanvas.screenWidth - margin * 3,
                    GameCanvas.screenWidth / 2, panelTop + 3 + 2, 1, 0, scrollPosition, scrollPosition + scrollVisible);
            // A pending online prompt adds string 345 followed by 0, one line past the text's last
            // line.
            if (game.scoreService.promptPending) {
                String label = new String(text.strings[345]);
                game.scratchText = "" + 0;
                String line = label + " " + game.scratchText;
                int y = panelTop + game.menuItemFont.getHeight() * (scrollTotal + 1);
                game.textFont.drawString(line, 0, line.length(), GameCanvas.screenWidth >> 1, y, 5);
            }
            if (phase == 4) {
                int[] positions = new int[]{0, 0};
                positions[1] = GameCanvas.screenWidth / 3;
                positions[0] = positions[1] << 1;
                int buttonY = panelTop + panelHeight + 3 + 5;
                game.fillRect(positions[dialogSelection] - 20, buttonY, 40, 13, 0);
                game.textFont.drawString(text.strings[2], 0, text.strings[2].length(), positions[0], buttonY - 3, 5);
                game.textFont.drawString(text.strings[1], 0, text.strings[1].length(), positions[1], buttonY - 3, 5);
            } else {
                // In phase 5 a single button with string 17 sits under the panel; any confirm or
                // back key closes it.
                int buttonX = GameCanvas.screenWidth >> 1;
                int buttonY = panelTop + panelHeight + 3 + 5;
                game.fillRect(buttonX - 20, buttonY, 40, 13, 0);
                game.textFont.drawString(text.strings[17], 0, text.strings[17].length(), buttonX,
                        buttonY - 3 + (game.menuItemFont.getHeight() >> 1), 5);
            }
            // Arrows blink on bit 9 of menuClock when lines remain below or above the shown
            // window.
            if (scrollPosition + scrollVisible < scrollTotal - 1 && (game.menuClock >> 9 & 1) == 1) {
                game.drawDownArrow(panelLeft + (panelWidth >> 1), panelTop + panelHeight + 3);
            }
            if (scrollPosition > 0 && (game.menuClock >> 9 & 1) == 1) {
                game.drawUpArrow(panelLeft + (panelWidth >> 1), panelTop + 2);
            }
        }
        // Draws the loading sprite once the deadline has passed. Setting loadingSpriteShown here
        // releases the model load in the next update(), so the sprite is always visible before
        // that load blocks.
        if (needsRefresh && currentMenu.kind == 4 && idleDeadline < elapsedTime) {
            game.drawSprite(600, GameCanvas.screenWidth - game.getSpriteWidth(600) >> 1,
                    GameCanvas.screenHeight - game.getSpriteHeight(600) >> 1);
            loadingSpriteShown = true;
        }
    }

    /**
     * Draws the highlight bar for a row at y, one pixel lower and inset 3 pixels from each side,
     * passing menuClock along; nothing is drawn while a popup is active.
     */
    final void drawSelectionBar(int y) {
        if (game.popupQueue.isActive()) {
            return;
        }
        y++;
        game.drawHighlightBar(3, y, GameCanvas.screenWidth - 6, game.menuClock);
    }
}
