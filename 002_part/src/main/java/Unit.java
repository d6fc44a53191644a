/**
 * Holds the stats and live state of one unit and runs its countdown. setType fills maxCharge and
 * tension from a fixed table, and buildLink creates a Renderer seeded from damage, range,
 * priority, gold and level. reset restores cooldown, counters, finished and health before reuse.
 * tick lowers cooldown, and when it reaches zero it marks the unit finished and updates shared
 * GameScreen counters, scores, sound and effects.
 */
public final class Unit {
    public byte typeId;
    public int x;
    public int y;
    public byte level;
    public byte subKind;
    public byte kind;
    public short fireRate;
    public byte tension;
    public byte maxCharge;
    public byte chargeRate;
    public byte finished;
    public short targetCount;
    public short range;
    public Renderer effect;
    public byte gold;
    public short aimAngle;
    public short attackPower;
    public byte attackCount;
    public byte comboCount;
    public short cooldown;
    public short cooldownMax;
    public short damage;
    public byte hitCount;
    public short cost;
    public short reloadMax;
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
        this.gold = 0;
        this.health = 100;
    }

    /**
     * Returns a new Renderer on every call sized by reloadMax; it is not stored in effect, so
     * reset and tick act on it only once a caller assigns it there.
     */
    public final Renderer buildLink() {
        Renderer effect;
        (effect = new Renderer(this.reloadMax)).x = this.damage;
        effect.y = this.range;
        effect.flags = this.priority;
        effect.variant = this.gold;
        effect.setState(this.level);
        return effect;
    }

    /**
     * Types outside 0 to 5 only set typeId and keep the earlier charge values; types 4 and 5 share
     * the same numbers.
     */
    public final void setType(int type) {
        this.typeId = (byte)type;
        switch (type) {
            case 0:
                this.maxCharge = 30;
                this.tension = 21;
                break;
            case 1:
                this.maxCharge = 80;
                this.tension = 33;
                break;
            case 2:
                this.maxCharge = 12;
                this.tension = 30;
                break;
            case 3:
                this.maxCharge = 40;
                this.tension = 42;
                break;
            case 4:
                this.maxCharge = 100;
                this.tension = 48;
                break;
            case 5:
                this.maxCharge = 100;
                this.tension = 48;
                break;
        }
    }

    /**
     * Returns effect to state 0 at the origin with the unit's gold variant and reloads cooldown
     * from cooldownMax, so tick counts down again.
     */
    public final void reset() {
        if (this.effect != null) {
            this.effect.setState(0);
            this.effect.x = 0;
            this.effect.y = 0;
            this.effect.variant = this.gold;
        }
        this.attackCount = 0;
        this.hitCount = 0;
        this.finished = 0;
        this.cooldown = this.cooldownMax;
        this.health = 100;
    }

    public final void tick(int dt) {
        // Bit 2 of BattleLevel.powerFlags makes time run 30 times faster; for example, dt 2
        // removes 60 from cooldown.
        if ((BattleLevel.powerFlags >> 2 & 1) == 1) {
            dt *= 30;
        }
        if (this.cooldown > 0) {
            this.cooldown -= dt;
            if (this.cooldown <= 0) {
                int reward = 0;
                if (GameScreen.sceneState != -1) {
                    // Reward is 5 × cooldownMax × killStreak before difficulty scaling; for
                    // example, cooldownMax 20 at killStreak 3 passes 300. killStreak then rises
                    // by one, capped at 10, and no reward is given while sceneState is -1.
                    reward = BattleLevel.scaleByDifficulty(5 * this.cooldownMax * GameScreen.killStreak);
                    GameScreen.statistics[0] += reward;
                    GameScreen.killStreak++;
                    if (GameScreen.killStreak > 10) GameScreen.killStreak = 10;
                }
                this.cooldown = 0;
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
            // While the countdown runs and the unit is not finished, the effect's frame is capped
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
