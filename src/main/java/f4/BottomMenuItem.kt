package f4

/** The bottom bar's entries. */
enum class BottomMenuItem { MENU, SALES, HISTORY, BASKET, PROFILE, ADDITIONAL }
