/*
 * Draws a racing heads-up display entirely from static state. initLayout derives every on-screen
 * position from GameState's screen size, and paint redraws the display each frame from fields that
 * startRace, setCounters, setSpeed, setBannerIcon, showBanner and hideBanner write. paint keeps
 * last-drawn copies such as lastTimer and lastBrakeOn so it repaints only pieces that changed,
 * while firstDraw forces a full repaint and is cleared at the end of paint. initLayout must run
 * before paint, because paint indexes the cellX, tickX and gridX arrays that it allocates.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
    /**
     * cellX is sized from cellCount in initLayout, so cellCount must not change later unless
     * initLayout runs again.
     */
    public static int markerX, markerY, cellCount = 3;
    public static int[] cellX = null;
    public static int cellY, lampX, lampY, tickCount;
    public static int[] tickX = null;
    public static int tickY, labelY, valueY, gridCount;
    public static int[] gridX = null;
    public static int gridY, gearX, gearY, panelX, dialX, dialY, centerX, posY, speedY, timeY;
    public static int lapX, lapY, speedBoxX, speedBoxY, lapCountX, lapCountY;
    public static int brakeX, brakeY, throttleX, throttleY, boostX, boostY;
    public static int mapX, mapY, mapWidth, mapHeight, barY, barCount, barMinX, barMaxX, barScale, barPos, posX, wheelX, wheelY;
    /**
     * paint draws a prefix of this array in order, one more entry for each step of the speed
     * fraction, so the order of the entries sets the fill order.
     */
    public static final int[] dialSprites = {110, 112, 113, 114, 115, 116, 117, 118, 119, 111};
    /**
     * While true, paint redraws the static sprites and every change-tracked element; paint sets it
     * back to false at its end, and resetState and setCounters set it again.
     */
    public static boolean firstDraw = true;
    public static boolean brakeOn = false, throttleOn = false, boostOn = false;
    public static boolean lastBrakeOn = false, lastThrottleOn = false, lastBoostOn = false;
    public static int lastDriveState, timerValue;
    /**
     * formatTime reuses this one buffer, so each call clears it and hands back a fresh String from
     * toString.
     */
    private static StringBuffer timeBuffer = new StringBuffer();
    private static int lastTimer, lapIndex = 0;
    /**
     * When above 1, paint decrements it and returns right after the banner unless firstDraw is
     * set; each frame that gets past that check sets it to 1.
     */
    private static int dirtyFrames = 0;
    public static int leftCounter = GameState.defaultCounter, lastLeftCounter = GameState.defaultCounter;
    public static int rightCounter = GameState.defaultCounter;
    private static int iconId = -1;
    private static int speedValue = 0;
    private static int bannerTimer = 0;
    private static int bannerValue = 0;

    public static void initLayout() {
        markerX = 0;
        markerY = 0;

        cellX = new int[cellCount];
        // Cells are 18 pixels apart from x = 45, so three cells sit at 45, 63 and 81.
        for (int i = 0; i < cellCount; i++) cellX[i] = 45 + i * 18;
        cellY = 0;

        // The lamp follows the last cell, which is x = 99 for three cells.
        lampX = 45 + 18 * cellCount;
        lampY = 0;

        // Ceiling division so the ticks reach the right edge: a 240-wide screen gives span 125,
        // which is 9 remainder 8, so 10 ticks, the last at 232.
        int span = GameState.screenWidth - lampX - 16;
        tickCount = span / 13;
        if (span % 13 != 0) tickCount++;

        tickX = new int[tickCount];
        for (int i = 0; i < tickCount; i++) tickX[i] = lampX + 16 + i * 13;
        tickY = 0;
        labelY = 1;
        // With labelY = 1, valueY = 10.
        valueY = labelY + 8 + labelY;

        // The same ceiling division over the width left of the 35-pixel gear column: 240 gives 205
        // / 47 = 4 remainder 17, so 5 tiles at x = 0 to 188.
        gridCount = (GameState.screenWidth - 35) / 47;
        if ((GameState.screenWidth - 35) % 47 != 0) gridCount++;

        gridX = new int[gridCount];
        for (int i = 0; i < gridCount; i++) gridX[i] = i * 47;
        gridY = GameState.screenHeight - 45;

        gearX = GameState.screenWidth - 35;
        gearY = GameState.screenHeight - 45;

        // Centres a 127-wide panel in that column-free width: 240 gives panelX 39 and dialX 88.
        panelX = (GameState.screenWidth - 35 - 127) / 2;
        dialX = panelX + 49;
        dialY = GameState.screenHeight - 43;

        GameState.hudWidth = GameState.screenWidth;
        // The HUD area is the screen minus a 27-pixel top strip and a 45-pixel bottom strip, so a
        // 320-high screen leaves 248.
        GameState.hudHeight = GameState.screenHeight - 27 - 45;
        GameState.hudTop = 27;

        // Racing outside garageMode 2 reserves 8 more rows at the top for the tilt bar, which
        // paint draws at barY = 27.
        if (GameState.isRacing() && GameCanvas.garageMode != 2) {
            GameState.hudTop += 8;
            GameState.hudHeight -= 8;
        }

        // The float cast keeps the ratio from being truncated by integer division.
        GameState.hudAspect = (float) GameState.hudWidth / GameState.hudHeight;
        centerX = GameState.hudWidth / 2;
        speedY = GameState.hudTop + GameState.hudHeight / 5;
        timeY = GameState.hudTop + (GameState.hudHeight / 7) * 2;

        lapX = 2;
        lapY = 2;
        // Needs at least one tick. On screens up to 320 wide, it centres the 59-pixel run of three
        // indicators to the right of the first tick: width 240 gives 115 + (240 - 115 - 59) / 2 =
        // 148.
        brakeX = GameState.hudWidth <= 320 ? tickX[0] + (GameState.hudWidth - tickX[0] - 59) / 2 : tickX[0];
        brakeY = 24;
        throttleX = brakeX + 20;
        throttleY = brakeY;
        boostX = throttleX + 20;
        boostY = brakeY;

        // The fractional offsets are added and then truncated, so 88 + 3.9936 gives 91.
        speedBoxX = (int) (dialX + 3.9936f);
        speedBoxY = (int) (dialY + 20.812f);
        lapCountX = (int) (dialX + 45.239998f);
        lapCountY = (int) (dialY + 27.047f);

        mapX = panelX + 13;
        mapY = dialY + 15;
        mapWidth = 35;
        mapHeight = 20;

        barY = 27;
        // There is one 10-pixel tile per column plus one, so width 240 gives 25 tiles covering x =
        // 0 to 240.
        barCount = GameState.hudWidth / 10 + 1;
        // paint clamps the tilt marker to barMinX through barMaxX + 78, which is 41 to 198 for
        // width 240.
        barMinX = GameState.hudWidth / 2 - 79;
        barMaxX = GameState.hudWidth / 2;
        barScale = 51;
        posX = GameState.hudWidth / 2 - 7;
        posY = GameState.hudTop + GameState.hudHeight / 2;

        wheelX = GameState.screenWidth - 6 - 2;
        wheelY = GameState.screenHeight - 2;
    }

    /**
     * Produces m:ss.t with minutes unbounded: 83456 ms gives tenths 4, seconds 23 and minutes 1,
     * so "1:23.4".
     */
    private static String formatTime(int millis) {
        int tenths = millis / 100 % 10;
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000;
        timeBuffer.setLength(0);
        timeBuffer.append(minutes);
        timeBuffer.append(':');
        if (seconds < 10) timeBuffer.append('0');
        timeBuffer.append(seconds);
        timeBuffer.append('.');
        timeBuffer.append(tenths);
        return timeBuffer.toString();
    }

    /**
     * The banner scroll uses this value as its clock.
     */
    public static int getElapsedTime() {
        return GameState.elapsedMillis;
    }

    public static void startRace() {
        resetState();
        leftCounter = GameState.defaultCounter + 1;
        lastLeftCounter = GameState.defaultCounter + 1;
        // In garageMode 2 the right counter becomes 2 or 1 depending on twoPlayer; otherwise both
        // counters start one above defaultCounter.
        if (GameCanvas.garageMode == 2) rightCounter = GameState.twoPlayer ? 2 : 1;
        else rightCounter = GameState.defaultCounter + 1;
        lapIndex = 0;
        dirtyFrames = 0;
        // resetState leaves iconId alone, so only this line and setBannerIcon(0) clear it.
        iconId = -1;
        speedValue = 0;
        if (GameState.twoPlayer) {
            // The time reference is the first player's time in two-player mode, otherwise the best
            // time stored for the current level.
            timerValue = GameCanvas.playerTimes[0];
        } else {
            timerValue = GameCanvas.bestTimes[GameState.levelIndex];
        }
    }

    public static void showBanner() {
        // Records when the banner started, and paint measures the scroll from it; a start time of
        // 0 counts as no banner, since paint tests bannerTimer > 0.
        bannerTimer = getElapsedTime();
    }

    public static void hideBanner() {
        // -1 marks the banner as inactive for paint.
        bannerTimer = -1;
        bannerValue = 0;
    }

    // Draws the track around the player, rotated to the car's heading and scaled down by 29.
    private static void drawMinimap(Graphics graphics) {
        int segIdx = GameState.car.segment;
        graphics.setClip(mapX, mapY, mapWidth, mapHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(mapX, mapY, mapWidth, mapHeight);
        int centerMX = mapX + mapWidth / 2;
        // The car marker sits below the middle: 20 / 1.45 is 13.79, so it is drawn 13 rows down.
        int centerMY = (int) (mapY + mapHeight / 1.45f);
        Track track = GameState.car.track;
        float[] playerPos = GameState.car.position();
        float angle = 180.0f + GameState.car.heading;
        float cosA = Geom.cos(angle);
        float sinA = Geom.sin(angle);
        int numPoints = track.points.length;
        // Only a window of 8 points on each side of the car's segment is drawn.
        int start = segIdx - 8;
        int end = segIdx + 8;
        if (start < 0) start = 0;
        // A closed track caps the window at numPoints - 2. An open track caps it at numPoints, and
        // once the car is wrapped with progress past its segment, it shows the last 8 points
        // instead.
        if (track.closed == 1) {
            if (end > numPoints - 2) end = numPoints - 2;
        } else {
            if (end > numPoints) end = numPoints;
            if (GameState.car.progress > segIdx && GameState.car.wrapped) {
                end = numPoints;
                start = numPoints - 8;
            }
        }
        short[] pt = track.points[Geom.wrapIndex(start, numPoints)];
        // The difference is truncated before the integer division by 29, so an offset of 100.7
        // becomes 100 and then 3 map pixels.
        int dx = (int) (pt[0] - playerPos[0]) / 29;
        int dy = (int) (pt[1] - playerPos[1]) / 29;
        // This rotation, x = -dx·sin - dy·cos and y = -dx·cos + dy·sin, is reused for every
        // projected point below so the track, rivals and start line share one frame.
        int prevX = centerMX + (int) (-dx * sinA - dy * cosA);
        int prevY = centerMY + (int) (-dx * cosA + dy * sinA);
        graphics.setColor(0x577BBF);
        // Each pass draws from the previous endpoint to the next point, so the window is drawn as
        // one connected polyline.
        for (int i = start; i < end; i++) {
            pt = track.points[Geom.wrapIndex(i + 1, numPoints)];
            dx = (int) (pt[0] - playerPos[0]) / 29;
            dy = (int) (pt[1] - playerPos[1]) / 29;
            int curX = centerMX + (int) (-dx * sinA - dy * cosA);
            int curY = centerMY + (int) (-dx * cosA + dy * sinA);
            graphics.drawLine(prevX, prevY, curX, curY);
            prevX = curX;
            prevY = curY;
        }
        // Start/finish line across the track at the start point.
        if (GameState.car.lapCount == 1 && GameState.car.wrapped || GameState.car.lapCount > 1) {
            // The direction runs from the point before the start to the start point. Both
            // perpendiculars are taken and pushed 150 units out, so the line spans 300 units,
            // about 10 map pixels, centred on the start. These steps overwrite the shared
            // Geom.tangent and Geom.normal arrays.
            short[] p0 = track.points[track.startIndex];
            short[] pm = track.points[Geom.wrapIndex(track.startIndex - 1, track.points.length)];
            Geom.tangent[0] = -(p0[1] - pm[1]);
            Geom.tangent[1] = p0[0] - pm[0];
            Geom.normalize(Geom.tangent);
            Geom.normal[0] = p0[1] - pm[1];
            Geom.normal[1] = -(p0[0] - pm[0]);
            Geom.normalize(Geom.normal);
            int t0x = (int) (p0[0] + Geom.tangent[0] * 150.0f - playerPos[0]) / 29;
            int t0y = (int) (p0[1] + Geom.tangent[1] * 150.0f - playerPos[1]) / 29;
            int tX = centerMX + (int) (-t0x * sinA - t0y * cosA);
            int tY = centerMY + (int) (-t0x * cosA + t0y * sinA);
            int n0x = (int) (p0[0] + Geom.normal[0] * 150.0f - playerPos[0]) / 29;
            int n0y = (int) (p0[1] + Geom.normal[1] * 150.0f - playerPos[1]) / 29;
            int nX = centerMX + (int) (-n0x * sinA - n0y * cosA);
            int nY = centerMY + (int) (-n0x * cosA + n0y * sinA);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(tX, tY, nX, nY);
        }
        // Opponents and the rival are drawn as red 3×3 squares centred on their projected
        // positions, and the player as a yellow square at the marker point.
        graphics.setColor(0xFF0000);
        for (int i = 0; i < GameState.opponents.length; i++) {
            float[] oppPos = GameState.opponents[i].position();
            dx = (int) (oppPos[0] - playerPos[0]) / 29;
            dy = (int) (oppPos[1] - playerPos[1]) / 29;
            int screenX = centerMX + (int) (-dx * sinA - dy * cosA);
            int screenY = centerMY + (int) (-dx * cosA + dy * sinA);
            graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
        }
        if (GameState.hasRival) {
            float[] rivalPos = GameState.rival.position();
            dx = (int) (rivalPos[0] - playerPos[0]) / 29;
            dy = (int) (rivalPos[1] - playerPos[1]) / 29;
            int screenX = centerMX + (int) (-dx * sinA - dy * cosA);
            int screenY = centerMY + (int) (-dx * cosA + dy * sinA);
            graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
        }
        graphics.setColor(0xFFFF00);
        graphics.fillRect(centerMX - 1, centerMY - 1, 3, 3);
        // Restoring the full-screen clip keeps the rest of paint from being cut down to the map
        // rectangle.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    public static void paint(Graphics graphics) {
        if (iconId != -1) Resources.drawSprite(centerX, speedY, iconId, graphics);
        int countdown;
        // The countdown is rounded to the nearest second, so 2400 ms shows 2 and 2600 ms shows 3.
        // The assignment runs only if the earlier tests pass, and the number appears only while
        // positive and while tilt is below -1.
        if (GameState.isRacing() && GameCanvas.garageMode != 2 && GameState.tilt < -1.0f &&
                (countdown = (int) (GameState.countdownMillis / 1000.0f + 0.5f)) > 0) {
            GameState.bigFont.drawText(posX, posY, Integer.toString(countdown), 0, graphics);
        }
        if (GameState.car.finished || bannerTimer > 0) {
            int score;
            // A positive pending score replaces the shown value; otherwise the last value stays.
            if ((score = GameState.pendingScore()) > 0) bannerValue = score;
            String bannerText = "$" + Integer.toString(bannerValue);
            int bannerX = (GameState.hudWidth - GameState.smallFont.measure(bannerText, 0)) / 2;
            int bannerY = timeY;
            // The banner scrolls upwards as time passes and is dropped once it leaves the view.
            if (bannerTimer > 0) bannerY -= getElapsedTime() - bannerTimer >> 3;
            if (bannerY < GameState.hudTop) {
                bannerTimer = -1;
            } else {
                // A positive hideTimer suppresses only the drawing, so the banner keeps rising and
                // can still expire.
                if (GameState.hideTimer <= 0)
                    GameState.smallFont.drawText(bannerX, bannerY, bannerText, 0, graphics);
            }
        } else bannerValue = 0;
        // Everything below is skipped on such frames, but the icon, countdown and banner above are
        // still drawn.
        if (dirtyFrames > 1) {
            dirtyFrames--;
            if (!firstDraw) return;
        }
        dirtyFrames = 1;
        // Static parts are only redrawn when the whole HUD is invalidated.
        if (firstDraw) {
            for (int i = 0; i < gridCount; i++)
                Resources.drawSprite(gridX[i], gridY, 39, graphics);
            Resources.drawSprite(gearX, gearY, 40, graphics);
            Resources.drawSprite(markerX, markerY, 43, graphics);
            for (int i = 0; i < cellCount; i++)
                Resources.drawSprite(cellX[i], cellY, 44, graphics);
            Resources.drawSprite(lampX, lampY, 45, graphics);
            for (int i = 0; i < tickCount; i++)
                Resources.drawSprite(tickX[i], tickY, 46, graphics);
            Resources.drawSprite(dialX, dialY, 42, graphics);
            // rightCounter is drawn only here in full repaints, which is why setCounters forces
            // firstDraw when it changes.
            GameState.lapFont.drawText(lapX + 15, lapY, Integer.toString(rightCounter), 0, graphics);
            Resources.drawSprite(lapX + 15, lapY + 8, 106, graphics);
        }
        if (leftCounter != lastLeftCounter || firstDraw) {
            graphics.setColor(0, 0, 0);
            // The 15×16 area is blacked out first so that a shorter number leaves no old digits
            // behind.
            graphics.fillRect(lapX, lapY, 15, 16);
            GameState.bigFont.drawText(lapX, lapY, Integer.toString(leftCounter), 0, graphics);
            lastLeftCounter = leftCounter;
        }
        // Sprite 19 goes over the cells every frame. Only when the reference time changes are they
        // redrawn with sprite 44 and the time text.
        for (int i = 0; i < cellCount; i++)
            Resources.drawSprite(cellX[i], cellY, 19, graphics);
        if (timerValue != lastTimer || firstDraw) {
            for (int i = 0; i < cellCount; i++)
                Resources.drawSprite(cellX[i], cellY, 44, graphics);
            GameState.lapFont.drawText(cellX[0], valueY, formatTime(timerValue), 0, graphics);
            lastTimer = timerValue;
        }
        // The running clock is redrawn every frame on the label row.
        GameState.digitFont.drawText(cellX[0], labelY, formatTime(GameState.elapsedMillis), 0, graphics);
        if (GameState.car.driveState != lastDriveState || firstDraw) {
            // Sprites are layered on the lamp: state 2 draws one, state 1 two and state 0 three.
            // Any other value draws nothing but is still recorded.
            if (GameState.car.driveState == 2) Resources.drawSprite(lampX, lampY, 107, graphics);
            else if (GameState.car.driveState == 1) {
                Resources.drawSprite(lampX, lampY, 107, graphics);
                Resources.drawSprite(lampX, lampY, 108, graphics);
            } else if (GameState.car.driveState == 0) {
                Resources.drawSprite(lampX, lampY, 107, graphics);
                Resources.drawSprite(lampX, lampY, 108, graphics);
                Resources.drawSprite(lampX, lampY, 109, graphics);
            }
            lastDriveState = GameState.car.driveState;
        }
        // Each indicator draws its on or off sprite only when its state differs from the last
        // drawn one.
        if (brakeOn != lastBrakeOn || firstDraw) {
            if (brakeOn) Resources.drawSprite(brakeX, brakeY, 128, graphics);
            else Resources.drawSprite(brakeX, brakeY, 129, graphics);
            lastBrakeOn = brakeOn;
        }
        if (throttleOn != lastThrottleOn || firstDraw) {
            if (throttleOn) Resources.drawSprite(throttleX, throttleY, 130, graphics);
            else Resources.drawSprite(throttleX, throttleY, 131, graphics);
            lastThrottleOn = throttleOn;
        }
        if (boostOn != lastBoostOn || firstDraw) {
            if (boostOn) Resources.drawSprite(boostX, boostY, 122, graphics);
            else Resources.drawSprite(boostX, boostY, 123, graphics);
            lastBoostOn = boostOn;
        }
        if (GameState.isRacing() && GameCanvas.garageMode != 2) {
            if (firstDraw) {
                for (int i = 0; i < barCount; i++)
                    Resources.drawSprite(i * 10, barY, 16, graphics);
            }
            Resources.drawSprite(barMinX, barY, 17, graphics);
            Resources.drawSprite(barMaxX, barY, 18, graphics);
            // The marker moves 51 pixels per unit of tilt: width 240 with tilt 0.5 gives 145, and
            // tilt -2 gives 18, which is clamped to 41.
            barPos = GameState.hudWidth / 2 + (int) (barScale * GameState.tilt);
            if (barPos < barMinX) barPos = barMinX;
            else if (barPos > barMaxX + 78) barPos = barMaxX + 78;
            Resources.drawSprite(barPos, barY, 15, graphics);
        }
        drawMinimap(graphics);
        // The panel sprite goes on after the minimap, so it is drawn over it.
        Resources.drawSprite(panelX, dialY, 41, graphics);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(speedBoxX, speedBoxY, 27, 8);
        // The speed is scaled by 2.09 and made positive: 50 gives 104, which becomes 64 in miles
        // and shows as "064".
        int speed = (int) (speedValue * 2.09f);
        int displaySpeed = speed < 0 ? -speed : speed;
        // The mile factor applies when useMph is true; the result is padded to three digits, and
        // values of 1000 or more grow wider than the 27-pixel box.
        if (GameState.useMph) displaySpeed = (int) (displaySpeed * 0.6213712f);
        String speedText;
        if (displaySpeed < 10) speedText = "00" + displaySpeed;
        else if (displaySpeed < 100) speedText = "0" + displaySpeed;
        else speedText = "" + displaySpeed;
        GameState.digitFont.drawText(speedBoxX, speedBoxY, speedText, 0, graphics);
        Resources.drawSprite(dialX, dialY, 120, graphics);
        // The lap is shown counting from 1.
        GameState.digitFont.drawText(lapCountX, lapCountY, Integer.toString(lapIndex + 1), 0, graphics);
        // Speed is measured against the scale for lapIndex, so setSpeed must pass a valid index
        // into car.segmentScales.
        float speedFraction = speedValue / GameState.car.segmentScales[lapIndex];
        // The count of dial sprites to draw is the truncated (10 / 9) × fraction, clamped to 0
        // through 10, so a fraction of 3 draws 3 sprites.
        float dialProgress = (int) (dialSprites.length / 9.0f * speedFraction);
        if (dialProgress >= dialSprites.length) dialProgress = dialSprites.length;
        if (dialProgress < 0.0f) dialProgress = 0.0f;
        for (int i = 0; i < (int) dialProgress; i++)
            Resources.drawSprite(dialX, dialY, dialSprites[i], graphics);
        if (firstDraw)
            Resources.drawSprite(wheelX, wheelY, 47, graphics);
        firstDraw = false;
    }

    /**
     * Returns the HUD to a blank race state and forces a full repaint; iconId and lastDriveState
     * are left as they are.
     */
    private static void resetState() {
        leftCounter = GameState.defaultCounter;
        lastLeftCounter = GameState.defaultCounter;
        timerValue = 0;
        lastTimer = 0;
        bannerTimer = -1;
        bannerValue = 0;
        speedValue = 0;
        lapIndex = 0;
        dirtyFrames = 0;
        brakeOn = false;
        throttleOn = false;
        boostOn = false;
        lastBrakeOn = false;
        lastThrottleOn = false;
        lastBoostOn = false;
        firstDraw = true;
    }

    public static void setCounters(int left, int right) {
        leftCounter = left;
        // Only a change to the right counter forces a full repaint, since paint draws it only in
        // that pass; left changes are caught through lastLeftCounter.
        if (rightCounter != right) firstDraw = true;
        rightCounter = right;
    }

    public static void setSpeed(int speed, int lap) {
        // Both values are read only by paint, where lap indexes segmentScales.
        speedValue = speed;
        lapIndex = lap;
    }

    public static void setBannerIcon(int icon) {
        // Codes 0 to 4 choose the icon, with 0 clearing it; any other code leaves iconId
        // unchanged.
        switch (icon) {
            case 0:
                iconId = -1;
                break;
            case 1:
                iconId = 126;
                break;
            case 2:
                iconId = 124;
                break;
            case 3:
                iconId = 125;
                break;
            case 4:
                iconId = 127;
                break;
        }
    }
}
