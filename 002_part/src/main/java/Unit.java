/**
 * Holds the stats and live state of one unit and takes its hits. setType fills fireInterval and
 * hitChance from a fixed table, and createEffect creates a Renderer seeded from startX, startY,
 * priority, variant and startState. reset restores hitPoints, counters, finished and health before reuse.
 * tick lowers hitPoints, and when it reaches zero it marks the unit finished and updates shared
 * GameScreen counters, scores, sound and effects.
 */
public final class Unit {
    public byte typeId;
    public int x;
    public int y;
    public byte startState;
    public byte subKind;
    public byte kind;
    public short fireRate;
    public byte hitChance;
    public byte fireInterval;
    public byte fireTicks;
    public byte finished;
    public short targetCount;
    public short startY;
    public Renderer effect;
    public byte variant;
    public short aimAngle;
    public short attackPower;
    public byte attackCount;
    public byte comboCount;
    public short hitPoints;
    public short maxHitPoints;
    public short startX;
    public byte hitCount;
    public short cost;
    public short animId;
    public byte priority;
    public byte health;
    public short sellValue;
    public short shakeOffset;
    public short shakeTimer;
    public byte selected;

    /**
     * health starts at 100, the same value reset restores.
     */
    public Unit() {
        this.variant = 0;
        this.health = 100;
    }

    /**
     * Returns a new Renderer on every call for animation animId; it is not stored in effect, so
     * reset and tick act on it only once a caller assigns it there.
     */
    public final Renderer createEffect() {
        Renderer effect;
        (effect = new Renderer(this.animId)).x = this.startX;
        effect.y = this.startY;
        effect.flags = this.priority;
        effect.variant = this.variant;
        effect.setState(this.startState);
        return effect;
    }

    /**
     * Types outside 0 to 5 only set typeId and keep the earlier fireInterval and hitChance; types 4
     * and 5 share the same numbers.
     */
    public final void setType(int type) {
        this.typeId = (byte)type;
        switch (type) {
            case 0:
                this.fireInterval = 30;
                this.hitChance = 21;
                break;
            case 1:
                this.fireInterval = 80;
                this.hitChance = 33;
                break;
            case 2:
                this.fireInterval = 12;
                this.hitChance = 30;
                break;
            case 3:
                this.fireInterval = 40;
                this.hitChance = 42;
                break;
            case 4:
                this.fireInterval = 100;
                this.hitChance = 48;
                break;
            case 5:
                this.fireInterval = 100;
                this.hitChance = 48;
                break;
        }
    }

    /**
     * Returns effect to state 0 at the origin with the unit's variant and restores hitPoints
     * from maxHitPoints, so tick can take hits again.
     */
    public final void reset() {
        if (this.effect != null) {
            this.effect.setState(0);
            this.effect.x = 0;
            this.effect.y = 0;
            this.effect.variant = this.variant;
        }
        this.attackCount = 0;
        this.hitCount = 0;
        this.finished = 0;
        this.hitPoints = this.maxHitPoints;
        this.health = 100;
    }

    public final void tick(int damage) {
        // Bit 2 of BattleLevel.powerFlags makes each hit count 30-fold; for example, damage 2
        // removes 60 from hitPoints.
        if ((BattleLevel.powerFlags >> 2 & 1) == 1) {
            damage *= 30;
        }
        if (this.hitPoints > 0) {
            this.hitPoints -= damage;
            if (this.hitPoints <= 0) {
                int reward = 0;
                if (GameScreen.chapter != -1) {
                    // Reward is 5 × maxHitPoints × killStreak before difficulty scaling; for
                    // example, maxHitPoints 20 at killStreak 3 passes 300. killStreak then rises
                    // by one, capped at 10, and no reward is given while chapter is -1.
                    reward = BattleLevel.scaleByDifficulty(5 * this.maxHitPoints * GameScreen.killStreak);
                    GameScreen.statistics[0] += reward;
                    GameScreen.killStreak++;
                    if (GameScreen.killStreak > 10) GameScreen.killStreak = 10;
                }
                this.hitPoints = 0;
                this.finished = 1;
                if (Drawing.chance(50)) SoundPlayer.playSound(4);
                GameScreen.enemyKills[1]++;
                GameScreen.statistics[1]++;
                if (this.typeId == 4) {
                    GameScreen.statistics[10]++;
                    GameScreen.levelScores[2]++;
                }
                // Rewards above 1000 show a floating effect 120 and 160 pixels from the camera
                // origin, but only while no message is displayed.
                if (reward > 1000 && BattleLevel.messageLines == null)
                    BattleLevel.spawnEffect(5, GameScreen.cameraX + 120,
                    GameScreen.cameraY + 160, GameScreen.cameraX + 120,
                    GameScreen.cameraY + 160 - 72, 4, reward, 36, 6);
                return;
            }
            // While it has hit points left and the unit is not finished, the effect's frame is capped
            // at 6.
            if (this.finished == 0) {
                if (this.effect != null) {
                    int curAnim = this.effect.getFrame();
                    if (curAnim > 6) {
                        this.effect.setFrame(6);
                    }
                }
            }
        }
    }
}
