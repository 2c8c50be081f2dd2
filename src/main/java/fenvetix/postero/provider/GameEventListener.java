/*
 * Callback interface through which the game reports events such as firing, damage, fuel,
 * targeting, turn ends, ship loss and game over. TurnEndReason names why a turn ended and is
 * passed to onTurnEndingCause.
 */
package fenvetix.postero.provider;

public interface GameEventListener {

     public enum TurnEndReason
    {
        ShipLost,
        EnemyShipDestroyed,
        FriendlyShipDestroyed,
        EnemyShipCrashed,
        FriendlyShipCrashed,
        EnemyShipDestroyedByRamming,
        ShipHit,
        ShipDestroyedByWreck

    }

    public void onWeaponsAllExpired();

    public void onActiveHealthChanged(float newVal);

    public void onActiveFuelChanged(float newVal);

    public void onFuelUsedUp(String name);

    public void onShootTimeOver(GamePlayer currentPlayer);

    public void onShotOver(GamePlayer currentPlayer);

    public void onTurnEndingCause(TurnEndReason reason);

    public void onMoveTimeOver(String playerName);

    public void onTargetSet(boolean isValid);

    public void onTargetDestroyed();

    public void shotSetupChanged(float powerPC, float angle, float spread);

    public void onTurnOver(GamePlayer aggressor, boolean lastHitSuccessfull);

    public void onAimStarted();

    public void onThrustStarted();

    public void onShipTapped(int shipID, int offlinePlayerIndex);

    public void onConsoleMessage(String message);

    public void onShipDestroyed(String name);

    public void onSecondaryFire(WeaponType type);

    public void onFire(WeaponType type);

    public void onActiveShipStatusChanged();

    public void playerStatusChanged();

    public void onTouchStarted();

    public void onIntroFinished();

    public void onDampenStart();

    public void onDampenComplete();

    public void onFlightDampenComplete();

    public void creditsPickedUp(int amount);

    public void onMessage(int resId);

    public void onShipOB(boolean inOb);

    /**
     * blnWon and blnDraw are passed separately, so a draw is reported as its own flag rather than
     * through the won flag.
     */
    public void onGameOver(GamePlayer player, boolean blnWon, boolean blnDraw);

    public void onFirstTouchComplete();

    public void onWeaponSpawned(WeaponType type);

    public void onGameInitialised();

}
