package games.my.mrgs.billing;

/** A backend that hears the game's activity start and stop. */
interface OnLifecycleListener {
    void onStart();

    void onStop();
}
