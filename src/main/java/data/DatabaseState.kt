package data

object DatabaseState {
    /** True while insertInitialDataFromAssetsJson runs. */
    @Volatile
    var isDatabaseInitializing = false
}
